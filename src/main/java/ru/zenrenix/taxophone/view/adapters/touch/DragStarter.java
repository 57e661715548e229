/*
 * Single callback that starts a drag for a given RecyclerView view holder.
 */
package ru.zenrenix.taxophone.view.adapters.touch;

import androidx.recyclerview.widget.RecyclerView;

public interface DragStarter {

    void startDrag(RecyclerView.ViewHolder viewHolder);
}

/*
 * Base RecyclerView adapter that lets subclasses route taps on their rows to one optional
 * item-click listener. A subclass calls bindClickListener while binding a row, and a tap then
 * forwards that row's position to whichever listener was set most recently through
 * setOnItemClickListener.
 */
package ru.zenrenix.taxophone.view.adapters.click;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class ClickableAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    private OnItemClickListener clickListener;

    public interface OnItemClickListener {

        void onItemClick(int position);
    }

    private void onItemClicked(final int position, final View view) {
        if (clickListener != null) {
            clickListener.onItemClick(position);
        }
    }

    protected void bindClickListener(View view, final int position) {
        // The position is captured when the row is bound, so the listener receives the bound
        // position even if items have shifted since, until the row is bound again.
        view.setOnClickListener(view1 -> onItemClicked(position, view1));
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        clickListener = listener;
    }

    /**
     * Redraws every row from the adapter's current items.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}

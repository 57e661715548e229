/*
 * Lists saved addresses as rows with a favorites icon, street, title and subtitle, drawn from the
 * list given to setFavorites. A tap on a row goes through the base ClickableAdapter. The delete
 * button instead reports the address and its position to the OnFavoriteClickListener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class FavoriteAddresseesAdapter extends ClickableAdapter<FavoriteAddresseesAdapter.FavoriteViewHolder> {

    /**
     * Starts empty so getItemCount returns 0 before setFavorites; the list is kept as given and
     * must not be null.
     */
    private List<HistoryAddress> favorites = new ArrayList<>();
    private OnFavoriteClickListener listener;

    public FavoriteAddresseesAdapter() {
    }

    @Override
    public FavoriteViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_favorite_addressees_view, parent, false);
        return new FavoriteViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(FavoriteViewHolder holder, int position) {
        holder.bind(favorites.get(position), position);
    }

    /**
     * No change notification is sent; the caller must refresh the adapter after swapping lists.
     */
    public void setFavorites(List<HistoryAddress> favorites) {
        this.favorites = favorites;
    }

    public void setListener(OnFavoriteClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return favorites.size();
    }

    public interface OnFavoriteClickListener {

        /**
         * Only the delete button calls this; row taps use the ClickableAdapter path instead.
         */
        void onItemClick(HistoryAddress item, int position);
    }

    public class FavoriteViewHolder extends RecyclerView.ViewHolder {

        private ConstraintLayout rootLayout;

        private ImageView iconView;
        private TextView nameView, titleView, subtitleView;
        private ImageButton deleteButton;

        public FavoriteViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.favorite_item_root);
            iconView = itemView.findViewById(R.id.favorite_icon);
            nameView = itemView.findViewById(R.id.favorite_name);
            titleView = itemView.findViewById(R.id.favorite_title);
            subtitleView = itemView.findViewById(R.id.favorite_subtitle);
            deleteButton = itemView.findViewById(R.id.delete_icon);
        }

        /**
         * Does nothing when no listener is set, so delete taps made before setListener are
         * dropped.
         */
        private void notifyClicked(HistoryAddress address, int position, View v) {
            if (listener != null) {
                listener.onItemClick(address, position);
            }
        }

        void bind(HistoryAddress item, int position) {
            // A null entry is skipped, leaving the holder's views as they were.
            if (item != null) {
                // Every row gets the same icon, tinted with the disabled marker color.
                iconView.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.icon_favorites, R.color.disabled_marker_color));

                nameView.setText(item.getStreet());
                titleView.setText(item.getTitle());
                subtitleView.setText(item.getSubtitle());
                // The lambda captures this item and position at bind time; each rebind replaces
                // it.
                deleteButton.setOnClickListener(v -> this.notifyClicked(item, position, v));

                bindClickListener(rootLayout, position);
            }
        }
    }
}

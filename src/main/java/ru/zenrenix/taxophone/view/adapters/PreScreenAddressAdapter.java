/*
 * Shows a horizontal row of buttons: a search button first, then recent or favourite addresses. A
 * HistoryAddress with remote id 0 stands for the search entry; setAddresses inserts one at the
 * front. getItemViewType maps that entry to the search layout and every other entry to the
 * recent-address layout. Views created by onCreateViewHolder are kept in itemViews, and as rows
 * are bound their measured widths add up in usedWidth. Once the last row is bound with room to
 * spare, the leftover width is shared among the item views so the buttons fill the screen.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class PreScreenAddressAdapter extends ClickableAdapter<PreScreenAddressAdapter.PreScreenAddressViewHolder> {

    private List<HistoryAddress> addresses;

    /**
     * List of recycler item views
     */
    private final List<View> itemViews = new ArrayList<>();

    /**
     * Available recycler width
     */
    private int availableWidth;

    /**
     * Used width by recycler items
     */
    private int usedWidth;

    /**
     * Example: a screen 1080 px wide and a small_margin of 16 px give an availableWidth of 1048
     * px.
     */
    public PreScreenAddressAdapter() {
        this.addresses = new ArrayList<>();

        // To ignore start and end recycler margins
        int recyclerMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin);

        this.availableWidth = ScreenUtils.getScreenWidth() - recyclerMargin * 2; // Full screen width without margins
    }

    /**
     * Whether a search entry is already present depends on HistoryAddress.equals. Because
     * setAddresses keeps the caller's list, the entry is inserted into that same list.
     */
    private void addSearchItem() {
        if (addresses == null) {
            addresses = new ArrayList<>();
        }

        HistoryAddress addressSearchItem = new HistoryAddress();
        addressSearchItem.setRemoteId(0);

        if (!addresses.contains(addressSearchItem)) {
            addresses.add(0, addressSearchItem);
        }
    }

    /**
     * Sets recycler item view width
     *
     * @param view       item view
     * @param widthDelta to increase or decrease view width
     */
    private void setItemWidth(View view, int widthDelta) {
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams != null) {
            // The new width is the measured width plus the delta; views without layout params are
            // left unchanged.
            layoutParams.width = ViewAnimations.measureWidth(view) + widthDelta;
            view.setLayoutParams(layoutParams);
            view.requestLayout();
        }
    }

    private void resizeItemViews() {
        // Example: availableWidth 1048, usedWidth 748 and 3 item views give 100, so each view
        // becomes its measured width plus 100. A result of zero or less leaves all widths as they
        // are.
        int newWidth = (availableWidth - usedWidth) / itemViews.size();

        if (newWidth > 0) {
            for (View view : itemViews) {
                if (view != null) {
                    setItemWidth(view, newWidth);
                }
            }
        }
    }

    @Override
    public void onBindViewHolder(PreScreenAddressViewHolder holder, int position) {
        // The guard skips positions past the current list. Holders are marked non-recyclable, so
        // RecyclerView does not reuse their views for other positions.
        if (position < addresses.size()) {
            holder.bind(addresses.get(position), position);
            holder.setIsRecyclable(false);
        }
    }

    @Override
    public PreScreenAddressViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;

        // Type 0 is an address; any other value is the search entry.
        if (viewType == 0) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pre_screen_recent_address, parent, false);
        } else {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_pre_screen_search_address, parent, false);
        }

        // Every created view is kept; bind reads this list by position, so creation order is
        // treated as position order.
        if (!itemViews.contains(view)) {
            itemViews.add(view);
        }

        return new PreScreenAddressViewHolder(view);
    }

    /**
     * Sets address list, but before set adds search item, because it always shows first
     *
     * @param addresses address list
     */
    public void setAddresses(List<HistoryAddress> addresses) {
        this.addresses = addresses;
        addSearchItem();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return addresses == null ? 0 : addresses.size();
    }

    /**
     * Remote id 0 marks the search entry; out-of-range positions default to the address layout.
     */
    @Override
    public int getItemViewType(int position) {
        if (position < addresses.size()) {
            return addresses.get(position).getRemoteId() != 0 ? 0 : 1;
        }
        return 0;
    }

    /**
     * Adds the given spacing dimension to the right of every item and nothing on the other sides.
     */
    public static class ItemSpacingDecoration extends RecyclerView.ItemDecoration {

        private final int spacing;

        public ItemSpacingDecoration(Context context, int spacingRes) {
            spacing = (int) context.getResources().getDimension(spacingRes);
        }

        @Override
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
            super.getItemOffsets(outRect, view, parent, state);
            outRect.set(0, 0, spacing, 0);
        }
    }

    class PreScreenAddressViewHolder extends RecyclerView.ViewHolder {

        private final Button button;

        PreScreenAddressViewHolder(View itemView) {
            super(itemView);

            this.button = (Button) itemView;
        }

        void bind(HistoryAddress address, int position) {
            if (position >= addresses.size()) {
                return;
            }

            // Uses the list entry at this position, not the address argument, to choose between
            // the address display and the search display.
            if (addresses.get(position).getRemoteId() != 0) {
                if (address != null) {
                    if (!TextUtils.isEmpty(address.getStreet())) {
                        // Streets longer than 20 characters are shortened with
                        // StringUtils.truncateWithEllipsis. An entry with a street gets the
                        // favourites icon on the left; one without a street shows its title and no
                        // icon.
                        String buttonTextCurrent = address.getStreet().length() > 20 ? StringUtils.truncateWithEllipsis(address.getStreet(), 20) : address.getStreet();
                        button.setText(buttonTextCurrent);
                        Drawable icon = ResourceUtils.getDrawable(R.drawable.icon_favorites);
                        button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
                    } else {
                        button.setText(address.getTitle());
                        button.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
                    }
                }
            } else {
                ViewGroup.LayoutParams params;

                // When the search entry is the only item it spans the full width; otherwise it
                // wraps its content like the address buttons.
                if (addresses.size() == 1) {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                } else {
                    params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                button.setLayoutParams(params);
                button.setText(R.string.pre_screen_search);

                Drawable icon = ResourceUtils.getDrawable(R.drawable.ic_pre_screen_search);
                button.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            }

            if (position < addresses.size()) {
                bindClickListener(button, position);
            }

            // фикс для расширения элементов списка адресов
            // (кроме добавления адреса), чтобы заполнить доступное место экрана
            if (position < itemViews.size()) {
                // Adds this row's measured width to the running total that is compared with
                // availableWidth below.
                usedWidth += ViewAnimations.measureWidth(itemViews.get(position));
            }

            // когда мы достигли последнего добавленного элемента, то расширяем существующие лейблы
            // если общая ширина на основе замеров меньше доступной ширины
            if (position == addresses.size() - 1 && addresses.size() != 1 && usedWidth < availableWidth) {
                resizeItemViews();
            }
        }
    }
}

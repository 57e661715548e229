/*
 * Shows suggested addresses in AddressViews built in code at full width and wrapped height, fading
 * each row in the first time its position appears. setAddresses replaces the list, resets the fade
 * mark and refreshes all rows, so a new list fades in from the top again.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.AddressView;
import ru.zenrenix.taxophone.view.view.order.model.AddressCategory;
import ru.zenrenix.taxophone.view.view.order.model.AddressItem;

public class SuggestedAddressAdapter extends ClickableAdapter<SuggestedAddressAdapter.SuggestedAddressHolder> {

    private ArrayList<AddressItem> addresses = new ArrayList<>();
    /**
     * Highest position already faded in; -1 lets position 0 pass the first check.
     */
    private int lastAnimatedPosition = -1;

    @Override
    public SuggestedAddressHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        AddressView addressView = new AddressView(parent.getContext());
        addressView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SuggestedAddressHolder(addressView);
    }

    @Override
    public void onBindViewHolder(SuggestedAddressHolder holder, int position) {
        holder.bind(addresses.get(position), position);
        animateItemIn(holder.itemView, position);
    }

    @Override
    public void onViewRecycled(SuggestedAddressHolder holder) {
        holder.reset();
        super.onViewRecycled(holder);
    }

    private void animateItemIn(View view, int position) {
        // Only positions beyond the mark fade, so scrolling back shows rows at once. Example:
        // after rows 0 to 5 appear, rebinding row 3 skips the fade and row 6 fades in.
        if (position > lastAnimatedPosition) {
            lastAnimatedPosition = position;
            view.setAlpha(0.0F);
            // Rises from 0 to 1 over 350 ms, starting slowly and speeding up.
            view.animate().alpha(1.0F).setInterpolator(new AccelerateInterpolator()).setDuration(350).start();
        }
    }

    @Override
    public int getItemCount() {
        return addresses.size();
    }

    public void setAddresses(ArrayList<AddressItem> addresses) {
        this.addresses = addresses;
        this.lastAnimatedPosition = -1;
        notifyDataSetChanged();
    }

    public class SuggestedAddressHolder extends RecyclerView.ViewHolder {

        private AddressView addressView;

        public SuggestedAddressHolder(View itemView) {
            super(itemView);

            addressView = (AddressView) itemView;
        }

        public void bind(AddressItem item, int position) {
            addressView.setSuggestedDisplayingAddress(item);
            addressView.setDisplayingType(AddressCategory.SUGGESTED);

            bindClickListener(addressView, position);
        }

        /**
         * Recycling restores full alpha so a row whose fade was cut short is not reused half
         * transparent.
         */
        void reset() {
            addressView.clearAnimation();
            itemView.setAlpha(1f);
        }
    }
}

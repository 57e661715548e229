/*
 * Shows choice items, each an icon and a text label, both tinted with the accent color when the
 * item is selected and with another color otherwise. The Context comes from the application's
 * dependency component during construction. setItems stores the list and recomputes one right
 * margin that every bound holder reads. Binding gives that margin to every row but the last, so
 * space falls only between items, and row taps go through the base ClickableAdapter's
 * bindClickListener.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import javax.inject.Inject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class ChoiceAdapter extends ClickableAdapter<ChoiceAdapter.ChoiceViewHolder> {

    /**
     * Package-visible so AdapterContextInjector can also set it; computeMargins and bind both use
     * it, so it must be non-null before setItems is called.
     */
    @Inject
    Context context;

    private List<ChoiceItem> items;
    /**
     * Zero until computeMargins handles a 4- or 8-item list; applyRightMargin ignores zero and
     * negative values.
     */
    private int itemRightMargin;

    public ChoiceAdapter() {
        injectDependencies();
    }

    private void injectDependencies() {
        TaxophoneApplication.getApplication().getInjector().getComponent().inject(this);
    }

    /**
     * With exactly 4 items, the width left over inside the screen minus a small margin on each
     * side is split across the 3 gaps. Example: screen 1080, small_margin 16 and item width 200
     * give (1048 - 800) / 3 = 82 px. With 8 items the fixed normal margin is used; a null list or
     * any other count keeps the previous value.
     */
    private void computeMargins() {
        int horizontalMargin = (int) context.getResources().getDimension(R.dimen.small_margin);
        int screenWidth = ScreenUtils.getScreenWidth() - horizontalMargin * 2;
        int itemWidth = (int) context.getResources().getDimension(R.dimen.answer_item_width);
        int normalMargin = (int) context.getResources().getDimension(R.dimen.normal_margin);

        if (items != null && items.size() == 4) {
            int betweenMargins = 3;
            itemRightMargin = (screenWidth - itemWidth * 4) / betweenMargins;
        } else if (items != null && items.size() == 8) {
            itemRightMargin = normalMargin;
        }
    }

    public List<ChoiceItem> getItems() {
        return items;
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_choice, parent, false);
        return new ChoiceViewHolder(layout);
    }

    @Override
    public void onBindViewHolder(ChoiceAdapter.ChoiceViewHolder holder, int position) {
        if (items != null) {
            holder.bind(items.get(position), position);
        }
    }

    /**
     * Stores the list as given and recomputes the margin but sends no change notification, so rows
     * refresh only when the caller notifies the adapter.
     */
    public void setItems(List<ChoiceItem> items) {
        this.items = items;
        computeMargins();
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    public static class ChoiceItem {

        private int iconResId;
        /**
         * A string resource id, handed to TextView.setText(int).
         */
        private int text;
        private boolean selected;

        public ChoiceItem(int iconResId, int text) {
            this.iconResId = iconResId;
            this.text = text;
        }

        public int getText() {
            return text;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout rootLayout;
        private ImageView iconView;
        private TextView textView;

        public ChoiceViewHolder(View itemView) {
            super(itemView);

            rootLayout = itemView.findViewById(R.id.root);
            iconView = itemView.findViewById(R.id.icon);
            textView = itemView.findViewById(R.id.choice);
        }

        /**
         * Returns a color resource id, which ContextCompat resolves for the text and ResourceUtils
         * uses as the icon tint.
         */
        private int resolveColor(ChoiceItem item) {
            return item.selected ? R.color.accent : R.color.finish_order_choice_icon_color;
        }

        private void resetMargin(View view) {
            if (view != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.rightMargin = 0;
                view.setLayoutParams(layoutParams);
            }
        }

        private void applyRightMargin(View view) {
            if (view != null && itemRightMargin > 0) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.rightMargin = itemRightMargin;
                view.setLayoutParams(layoutParams);
            }
        }

        void bind(ChoiceItem item, int position) {
            textView.setText(item.text);
            textView.setTextColor(ContextCompat.getColor(context, resolveColor(item)));

            Drawable tintedDrawable = ResourceUtils.getTintedDrawable(item.iconResId, resolveColor(item));
            iconView.setImageDrawable(tintedDrawable);

            bindClickListener(rootLayout, position);

            // Holders are reused, so the last row must reset a margin it may carry from an earlier
            // position. Example: with 4 items, positions 0 to 2 get the margin and position 3 gets
            // 0.
            if (items != null) {
                if (position < items.size() - 1) {
                    applyRightMargin(rootLayout);
                } else {
                    resetMargin(rootLayout);
                }
            }
        }
    }
}

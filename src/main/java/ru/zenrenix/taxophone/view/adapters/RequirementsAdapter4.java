/*
 * Lists OrderCancelReason entries as radio-style rows inflated from list_item_requirements. A
 * reason whose isCustom flag is true is drawn as selected, with the active radio icon and the
 * primary text colour. Any other reason gets the inactive icon and the secondary colour. Each
 * row's container is bound to the click handling from ClickableAdapter with its position.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.cancelreason.model.OrderCancelReason;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class RequirementsAdapter4 extends ClickableAdapter<RequirementsAdapter4.RequirementsViewHolder> {

    private Context context;

    /**
     * Null until setRequirements is first called; getItemCount reports zero in that state.
     */
    private List<OrderCancelReason> requirements;

    public RequirementsAdapter4(Context context) {
        this.context = context;
    }

    @Override
    public RequirementsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);

        return new RequirementsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RequirementsViewHolder holder, int position) {
        holder.bind(requirements.get(position), position);
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    /**
     * Swaps the list reference without notifying, so the caller must refresh the adapter for
     * changes to appear.
     */
    public void setRequirements(List<OrderCancelReason> requirements) {
        this.requirements = requirements;
    }

    class RequirementsViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView titleView;
        private ImageView iconView;

        RequirementsViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_requirements_view);
            titleView = itemView.findViewById(R.id.item_requirements_title);
            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        /**
         * isCustom serves as the selection flag here. Both branches set both the icon and the
         * colour, so a reused row never keeps the previous reason's state.
         */
        void bind(OrderCancelReason requirement, int position) {
            boolean isSelected = requirement.isCustom();

            titleView.setText(requirement.getName());

            if (isSelected) {
                iconView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_radio_button_active));
                titleView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
            } else {
                iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                titleView.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
            }

            bindClickListener(container, position);
        }
    }
}

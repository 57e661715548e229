/*
 * Feeds a RecyclerView with requirement rows, each a title and a radio-button icon. A set boolean
 * value gets the active icon and the primary text color; an unset one gets the inactive icon and
 * the secondary color. The caller supplies the list with setRequirements. onCreateViewHolder
 * inflates one row layout per holder, and onBindViewHolder passes the item and its position to the
 * holder. The holder also wires the row's click through the click handling inherited from
 * ClickableAdapter.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class AccelerationsAdapter extends ClickableAdapter<AccelerationsAdapter.RequirementHolder> {

    /**
     * Used to resolve text colors; the inner holder class reads it from its enclosing adapter.
     */
    protected Context context;
    private List<Requirement> requirements = new ArrayList<>();

    public AccelerationsAdapter(Context context) {
        this.context = context;
    }

    @Override
    public void onBindViewHolder(@NonNull RequirementHolder holder, int position) {
        holder.bind(requirements.get(position), position);
    }

    @NonNull
    @Override
    public RequirementHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View root = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.list_item_requirements, parent, false);

        RequirementHolder holder = new RequirementHolder(root);

        return holder;
    }

    /**
     * Keeps the given list itself and sends no change notification, so rows redraw only after the
     * caller notifies the adapter. A null list is accepted, and getItemCount then reports zero
     * rows.
     */
    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    @Override
    public int getItemCount() {
        // The null check lets the adapter report an empty list before any requirements are set, or
        // after null was passed in.
        return requirements != null ? requirements.size() : 0;
    }

    class RequirementHolder extends RecyclerView.ViewHolder {

        private ViewGroup requirementsView;
        private TextView titleView;
        private ImageView iconView;

        RequirementHolder(View itemView) {
            super(itemView);
            this.requirementsView = itemView.findViewById(R.id.item_requirements_view);
            this.titleView = itemView.findViewById(R.id.item_requirements_title);
            this.iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        /**
         * Only a non-null requirement whose value is non-null and of BOOL type gets its title,
         * icon, color and click listener set; for any other item nothing on the row is touched.
         * The position passed here is the one the click handling reports.
         */
        void bind(Requirement requirement, int position) {
            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                if (value != null){
                    if (value.getValueType() == Requirement.ValueType.BOOL){
                        this.titleView.setText(requirement.getName());
                        if (value.getBooleanValue()){
                            this.iconView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_radio_button_active));
                            this.titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.primary_text_color));
                        } else {
                            this.iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                            this.titleView.setTextColor(androidx.core.content.ContextCompat.getColor(context, R.color.secondary_text_color));
                        }

                        bindClickListener(requirementsView, position);
                    }
                }
            }
        }

    }
}

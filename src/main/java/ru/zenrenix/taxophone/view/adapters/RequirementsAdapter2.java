/*
 * Lists work types as rows with a name and a radio-style icon, marking the one that equals the
 * bundle currently selected in SpecialTransportManager. Each row's container gets a click listener
 * for its position through the ClickableAdapter base. The selection is read on every bind and is
 * not kept here.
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
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class RequirementsAdapter2 extends ClickableAdapter<RequirementsAdapter2.RequirementViewHolder> {

    private List<WorkType> requirements;
    private final Context context;

    public RequirementsAdapter2(Context context) {
        this.context = context;
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_requirements, parent, false);
        return new RequirementViewHolder(view);
    }

    /**
     * Stores the list as given without notifying the RecyclerView, so rows change only when the
     * caller triggers a refresh.
     */
    public void setRequirements(List<WorkType> requirements) {
        this.requirements = requirements;
    }

    @Override
    public void onBindViewHolder(RequirementViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        if (requirements != null) {
            return requirements.size();
        }

        return 0;
    }

    class RequirementViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup container;
        private TextView titleText;
        private ImageView iconView;

        RequirementViewHolder(View itemView) {
            super(itemView);

            container = itemView.findViewById(R.id.item_requirements_view);
            titleText = itemView.findViewById(R.id.item_requirements_title);
            // Titles are capped at four lines in code, whatever the layout file sets.
            titleText.setMaxLines(4);

            iconView = itemView.findViewById(R.id.item_requirements_icon);
        }

        void bind(int position) {
            // Positions outside the current list are ignored, which covers a list swapped without
            // a refresh. Null entries are skipped too and leave the row with its earlier content.
            if (position >= 0 && position < requirements.size()) {
                WorkType data = requirements.get(position);

                if (data != null) {
                    WorkType selectedBundle = SpecialTransportManager.getInstance().getSelectedBundle();
                    titleText.setText(data.getName());

                    // The selected row gets the active icon and primary text colour, and every
                    // other row gets the inactive icon and secondary colour. Because both branches
                    // set both values, a recycled row never keeps its old look.
                    if (data.equals(selectedBundle)) {
                        iconView.setImageDrawable(ResourceUtils.getDrawable(R.drawable.icon_radio_button_active));
                        titleText.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));

                    } else {
                        iconView.setImageResource(R.drawable.icon_radio_button_inactive);
                        titleText.setTextColor(ContextCompat.getColor(context, R.color.secondary_text_color));
                    }

                    // Only a non-null entry inside the list registers a click listener.
                    bindClickListener(container, position);
                }
            }
        }
    }
}

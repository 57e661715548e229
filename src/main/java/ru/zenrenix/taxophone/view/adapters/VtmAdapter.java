/*
 * Shows VtmCompany entries as rows, each with the company name, a selection icon that follows
 * isActive, a comment shown only for active companies, and a logo loaded by Glide from the
 * company's icon URL. setItems replaces the list and calls notifyDataSetChanged, so the whole list
 * is redrawn. The Context passed to the constructor is used both for the Glide request and for the
 * placeholder drawable.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class VtmAdapter extends ClickableAdapter<VtmAdapter.VtmViewHolder> {

    /**
     * Starts empty so the adapter can be shown before setItems. setItems stores whatever it is
     * given, and getItemCount and onBindViewHolder read it with no null check.
     */
    private List<VtmCompany> groups = new ArrayList<>();
    private Context context;

    @Override
    public VtmViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_vtm, parent, false);
        return new VtmViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(VtmViewHolder holder, int position) {
        holder.bind(groups.get(position), position);
    }

    public void setItems(List<VtmCompany> items) {
        this.groups = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    public VtmAdapter(Context context) {
        this.context = context;
    }


    class VtmViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup itemContainer;

        private ImageView checkersIcon;

        private TextView nameView;
        private TextView commentView;

        private ImageView logoView;

        /**
         * Read once per holder from resources and used as both the width and height of the Glide
         * request, so logos are decoded at the round button size.
         */
        private final int buttonSize = (int)TaxophoneApplication.instance().getResources().getDimension(R.dimen.round_button_size);

        VtmViewHolder(View itemView) {
            super(itemView);

            itemContainer = itemView.findViewById(R.id.item_vtm_view);

            checkersIcon = itemView.findViewById(R.id.item_vtm_checkers);

            nameView = itemView.findViewById(R.id.item_vtm_name);
            commentView = itemView.findViewById(R.id.item_vtm_comment);

            logoView = itemView.findViewById(R.id.item_vtm_logo);
        }

        void bind(VtmCompany companyItem, int position) {
            nameView.setText(companyItem.getCompanyName());

            if (companyItem.isActive()) {
                checkersIcon.setImageDrawable(ResourceUtils.getHighlightDrawable(R.drawable.icon_taxi_select));
                commentView.setVisibility(View.VISIBLE);
            } else {
                checkersIcon.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.icon_taxi_select_off, R.color.disabled_marker_color));
                // INVISIBLE rather than GONE keeps the comment's space, so row height stays the
                // same whether or not the company is active.
                commentView.setVisibility(View.INVISIBLE);
            }

            // The logo is cached on disk for both source and transformed images
            // (DiskCacheStrategy.ALL) and scaled with fitCenter inside the override box. The
            // launcher icon shows until the image loads, and then the logo cross-fades in over 250
            // ms.
            Glide.with(context)
                    .load(companyItem.getIconUrl())
                    .override(buttonSize, buttonSize)
                    .diskCacheStrategy(DiskCacheStrategy.ALL)
                    .fitCenter()
                    .placeholder(ContextCompat.getDrawable(context, R.drawable.ic_launcher))
                    .transition(DrawableTransitionOptions.withCrossFade(250))
                    .into(logoView);

            // Clicks are bound on the item container with the position from this bind.
            bindClickListener(itemContainer, position);
        }
    }
}

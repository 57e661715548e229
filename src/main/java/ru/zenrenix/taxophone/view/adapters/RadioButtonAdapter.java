/*
 * Renders ClientInfo entries as radio-button rows with a fixed icon, a type label from
 * ClientManager, an optional subtitle and a check image. The check image is active for the row
 * whose client id matches ClientManager's current client. The Context given to the constructor is
 * used for the inactive drawable, and ResourceUtils supplies the active one. setItems replaces the
 * list without notifying the view, so the caller must refresh it.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class RadioButtonAdapter extends ClickableAdapter<RadioButtonAdapter.RadioButtonViewHolder> {

    /**
     * Starts empty so getItemCount works before setItems. setItems stores the given reference as
     * is, and getItemCount and onBindViewHolder use it without a null check, so callers must pass
     * a non-null list.
     */
    private List<ClientInfo> items = new ArrayList<>();
    private Context context;

    @Override
    public RadioButtonAdapter.RadioButtonViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_radio_button_view, parent, false);
        return new RadioButtonViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RadioButtonAdapter.RadioButtonViewHolder holder, int position) {
        holder.bind(items.get(position), position);
    }

    public void setItems(List<ClientInfo> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public RadioButtonAdapter(Context context) {
        this.context = context;
    }

    class RadioButtonViewHolder extends RecyclerView.ViewHolder {

        private ViewGroup rootView;

        private ImageView iconView;

        private TextView titleView;
        private TextView subtitleView;

        private ImageView checkImage;


        RadioButtonViewHolder(View itemView) {
            super(itemView);

            rootView = itemView.findViewById(R.id.item_radio_button_view);

            iconView = itemView.findViewById(R.id.item_radio_button_icon);

            titleView = itemView.findViewById(R.id.item_radio_button_title);
            subtitleView = itemView.findViewById(R.id.item_radio_button_subtitle);

            checkImage = itemView.findViewById(R.id.tem_radio_button_image);
        }

        void bind(ClientInfo clientInfo, int position) {

            // The icon is rebuilt on every bind and is the same for every row.
            final Drawable beznalColorDrawable = ResourceUtils.getColoredDrawable(R.drawable.ic_beznal);
            iconView.setImageDrawable(beznalColorDrawable);

            titleView.setText(ClientManager.getInstance().getClientTypeLabelRes(clientInfo));

            // INDIVIDUAL clears and hides the subtitle, and ENTITY shows the client name. Any
            // other value leaves the subtitle as the recycled view last had it.
            switch (clientInfo.getClientType()) {
                case INDIVIDUAL:
                    subtitleView.setText("");
                    subtitleView.setVisibility(View.GONE);
                    break;
                case ENTITY:
                    subtitleView.setText(clientInfo.getName());
                    subtitleView.setVisibility(View.VISIBLE);
                    break;
            }

            ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
            // Selection is decided by client id rather than by ClientInfo equality. With no
            // current client, every row shows the inactive image.
            if (currentClient != null && currentClient.getClientId() == clientInfo.getClientId()) {
                checkImage.setImageDrawable(ResourceUtils.getHighlightDrawable(R.drawable.icon_radio_button_active));
            } else {
                checkImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.icon_radio_button_inactive));
            }

            // Clicks are bound on the row's root view with the adapter position from this bind.
            bindClickListener(rootView, position);
        }
    }
}

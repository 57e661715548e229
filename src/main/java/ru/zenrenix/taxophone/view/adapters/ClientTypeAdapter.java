/*
 * Shows a list of ClientInfo entries as rows with a name and a client-type description, and
 * highlights the row that matches the current client held by ClientManager. setItems stores the
 * list, and getItemCount and onBindViewHolder read it. Each bind looks up the current client at
 * that moment, so a change of current client only shows once rows are bound again. setItems does
 * not notify the view, so the caller must request a refresh after changing the list.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class ClientTypeAdapter extends ClickableAdapter<ClientTypeAdapter.ClientTypeViewHolder> {

    /**
     * Null until setItems is first called; getItemCount and bind both treat null as an empty list.
     */
    private List<ClientInfo> clientTypes;

    @Override
    public ClientTypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_client_type_horizontal_adapter_view, parent, false);

        return new ClientTypeViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(ClientTypeViewHolder holder, int position) {
        holder.bind(position);
    }

    public void setItems(List<ClientInfo> items) {
        // A null argument is replaced by an empty list, so after any setItems call the field is
        // non-null.
        clientTypes = items != null ? items : new ArrayList<>();
    }

    @Override
    public int getItemCount() {
        return clientTypes != null ? clientTypes.size() : 0;
    }

    public class ClientTypeViewHolder extends RecyclerView.ViewHolder {

        private LinearLayout rootView;
        private TextView nameView;
        private TextView descView;

        public ClientTypeViewHolder(View view) {
            super(view);

            rootView = (LinearLayout) view.findViewById(R.id.root_view);
            nameView = view.findViewById(R.id.client_type_name);
            descView = view.findViewById(R.id.client_type_desc);
        }

        private void bindType(ClientInfo clientInfo) {
            nameView.setText(clientInfo.getName());

            // Only ENTITY gets the entity label; every other value of the client type falls
            // through to the individual label.
            switch (clientInfo.getClientType()) {
                case ENTITY:
                    descView.setText(R.string.activity_balance_item_client_type_entity);
                    break;
                default:
                    descView.setText(R.string.activity_balance_item_client_type_individual);
                    break;
            }
        }

        /**
         * The selected row gets the rounded background and accent text, and every other row gets a
         * transparent background and secondary colour. When selectedClient is null nothing is set,
         * so the row keeps the styling from its previous bind.
         */
        private void highlightSelection(ClientInfo itemClient, ClientInfo selectedClient) {
            Context context = TaxophoneApplication.instance();

            if (selectedClient != null){
                // A match depends on how ClientInfo defines equals, not on which list holds the
                // objects.
                if (selectedClient.equals(itemClient)){
                    rootView.setBackgroundResource(R.drawable.rounded_corners_background);

                    nameView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                    descView.setTextColor(ContextCompat.getColor(context, R.color.accent));
                } else {
                    rootView.setBackgroundResource(android.R.color.transparent);

                    nameView.setTextColor(ContextCompat.getColor(context, R.color.secondary_accent_color));
                    descView.setTextColor(ContextCompat.getColor(context, R.color.secondary_accent_color));
                }
            }
        }

        void bind(int position) {
            // Guards against a list that was never set and against stale positions; an
            // out-of-range position leaves the view untouched and without a click listener.
            if (clientTypes == null || position < 0 || position >= clientTypes.size()) {
                return;
            }

            ClientInfo clientInfo = clientTypes.get(position);

            ClientInfo selectedClient = ClientManager.getInstance().getCurrentClient();

            // Null entries are skipped the same way, with no text, highlight or click binding.
            if (clientInfo == null) {
                return;
            }

            bindType(clientInfo);
            highlightSelection(clientInfo, selectedClient);

            // The position is captured at bind time, so a click reports the position this row had
            // when it was last bound.
            bindClickListener(rootView, position);
        }
    }
}

/*
 * Lists special-transport orders, one OrderDetails per row. Each row shows an id header, a finish
 * date-time header, the work type name, the departure address with its group name, the start
 * date-time and the duration. bind checks the position and then calls one small binder per field.
 * Each binder reads one part of the order and leaves its view unchanged when that part is null.
 * Strings come from application resources through TaxophoneApplication.instance(), and dates are
 * formatted in the locale held by LocaleManager. setItems stores the list without notifying the
 * view.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.order.OrderDetails;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class SpecialTransportHistoryAdapter extends ClickableAdapter<SpecialTransportHistoryAdapter.SpecialTransportHistoryViewHolder> {

    /**
     * Null until setItems is called; getItemCount reports zero rows while it is null.
     */
    private List<OrderDetails> orders;

    @Override
    public SpecialTransportHistoryAdapter.SpecialTransportHistoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_history_spec_transport, parent, false);
        return new SpecialTransportHistoryViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SpecialTransportHistoryAdapter.SpecialTransportHistoryViewHolder holder, int position) {
        holder.bind(position);
    }

    public void setItems(List<OrderDetails> items) {
        orders = items;
    }

    @Override
    public int getItemCount() {
        return orders != null ? orders.size() : 0;
    }

    public class SpecialTransportHistoryViewHolder extends RecyclerView.ViewHolder {

        private TextView idHeader;
        private TextView dateTimeHeader;

        private TextView workName;
        private TextView addressTitle;
        private TextView addressSubTitle;
        private TextView workTime;
        private TextView durationView;

        private ViewGroup rootView;

        public SpecialTransportHistoryViewHolder(View itemView) {
            super(itemView);

            rootView = (ViewGroup) itemView.findViewById(R.id.root_view);

            idHeader = itemView.findViewById(R.id.id_header);
            dateTimeHeader = itemView.findViewById(R.id.date_time_header);

            workName = itemView.findViewById(R.id.work_name);
            addressTitle = itemView.findViewById(R.id.work_address_title);
            addressSubTitle = itemView.findViewById(R.id.work_address_sub_title);

            workTime = itemView.findViewById(R.id.work_time);
            durationView = itemView.findViewById(R.id.work_duration);
        }

        private void bindAddress(OrderDetails orderDetails) {
            // Only the first item of the order is shown, formatted for its departure side with ",
            // " between parts. Without a first item, both address views keep their previous text.
            AddressAfterCreating addressAfterCreating = orderDetails.getFirstItem();
            if (addressAfterCreating != null) {
                addressTitle.setText(addressAfterCreating.formatForDirection(AddressAfterCreating.Direction.DEPARTURE, ", "));
                addressSubTitle.setText(addressAfterCreating.findGroupName());
            }
        }

        private void bindId(OrderDetails orderDetails) {
            String idHeaderFormat = TaxophoneApplication.instance().getResources().getString(R.string.special_transport_state_view_header_id);
            // The id is converted to a string before formatting, so the resource format receives
            // it as text.
            String idText = String.valueOf(orderDetails.getId());

            idHeader.setText(String.format(idHeaderFormat, idText));
        }

        private void bindDuration(OrderDetails orderDetails) {
            String durationFormat = TaxophoneApplication.instance().getResources().getString(R.string.special_transport_state_duration);
            // getDuration is passed straight to the format, so its type must match the placeholder
            // in the resource string.
            durationView.setText(String.format(durationFormat, orderDetails.getDuration()));
        }

        private void bindDateHeader(OrderDetails orderDetails) {
            Context context = TaxophoneApplication.instance();

            // The header uses the finish time while bindTime uses the start time. Both split the
            // Calendar into separate date and time strings.
            Calendar calendar = orderDetails.getFinishTime();
            if (calendar != null) {
                Locale locale = LocaleManager.getInstance().getCurrentLocale();
                // New formatters are built on each bind in the current app locale. "dd.MM.yyyy"
                // gives a day.month.four-digit-year string and "HH:mm" gives a 24-hour time, and
                // the two are passed in that order to the header format.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
                String dateTimeFormat = context.getResources().getString(R.string.special_transport_history_view_header);

                dateTimeHeader.setText(String.format(dateTimeFormat, dateFormat.format(calendar.getTime()), timeFormat.format(calendar.getTime())));
            }
        }

        private void bindWorkName(OrderDetails orderDetails) {
            WorkType workType = orderDetails.getWorkType();
            if (workType != null) {
                workName.setText(workType.getName());
            }
        }

        private void bindTime(OrderDetails orderDetails) {
            Context context = TaxophoneApplication.instance();

            // The start time uses the same two patterns as the header but fills a different
            // resource string. A null start time leaves the previous text.
            Calendar calendar = orderDetails.getStartTime();
            if (calendar != null) {
                Locale locale = LocaleManager.getInstance().getCurrentLocale();
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
                SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
                String dateTimeFormat = context.getResources().getString(R.string.special_transport_state_view_header);

                workTime.setText(String.format(dateTimeFormat, dateFormat.format(calendar.getTime()), timeFormat.format(calendar.getTime())));
            }
        }

        void bind(int position) {
            // A failed position check or a null item skips every field binder, but the click
            // listener below is still attached.
            if (orders.size() > 0 && !(position < 0) && !(position >= orders.size())) {
                OrderDetails item = orders.get(position);
                if (item != null) {
                    bindId(item);
                    bindDateHeader(item);

                    bindWorkName(item);
                    bindAddress(item);

                    bindTime(item);
                    bindDuration(item);
                }
            }

            // Runs for every bound position, outside the checks above.
            bindClickListener(rootView, position);
        }
    }
}

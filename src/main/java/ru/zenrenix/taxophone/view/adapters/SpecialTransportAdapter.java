/*
 * Shows the vehicle slots of a special transport order. Each row has the vehicle type's name and
 * icon, an available or unavailable status, a start and finish time line and a remove button.
 * Order state comes from singletons at bind time. SpecialTransportManager's current order decides
 * whether removing and time editing are offered, and OrderManager's draft gives the tariff for
 * time zone conversion and the order time used to fill a missing end of a slot. Clicks on remove
 * and on the time line reach a SpecialTransportListener only when the order allows manual
 * selection.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;

public class SpecialTransportAdapter extends ClickableAdapter<SpecialTransportAdapter.SpecialTransportViewHolder> {

    /**
     * Built once when the class loads from two localized labels, so the application instance must
     * exist by then. %1$s takes the start and %2$s the finish, on separate lines.
     */
    private static final String timeRangeFormat;

    static {
        Context context = TaxophoneApplication.instance();

        timeRangeFormat = context.getString(R.string.sp_trans_time_group_start_time) + " %1$s\n" +
                context.getString(R.string.sp_trans_time_group_finish_time) + " %2$s";
    }

    /**
     * Never null. setItems copies entries into it, so the caller's list can change afterwards
     * without affecting the rows.
     */
    private List<CrewSlot> items = new ArrayList<>();

    /**
     * May be null; clicks then do nothing beyond the time line highlight.
     */
    private SpecialTransportListener listener;

    public interface SpecialTransportListener {
        void onRemoveClick(CrewSlot item);
        void onSetTimeClick(CrewSlot item);
    }

    @Override
    public SpecialTransportViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_spec_transport, parent, false);
        return new SpecialTransportViewHolder(view);
    }

    /**
     * Null and empty input both leave an empty list, and every call redraws all rows.
     */
    public void setItems(List<CrewSlot> items) {
        if (items == null || items.isEmpty()) {
            this.items.clear();
        } else {
            this.items.clear();
            this.items.addAll(items);
        }
        notifyDataSetChanged();
    }

    public void setListener(SpecialTransportListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SpecialTransportViewHolder holder, int position) {
        holder.bind(position);
    }

    @Override
    public int getItemCount() {
        if (items != null) {
            return items.size();
        }

        return 0;
    }

    public class SpecialTransportViewHolder extends RecyclerView.ViewHolder {

        private ImageView techIcon;
        private ProgressBar loadProgress;
        private ImageView statusIcon;
        private TextView statusText;
        private ImageButton removeButton;
        private TextView nameText;
        private View divider;
        private TextView timeStatusText;
        private View timeStatusClickable;
        private ImageView setTimeIcon;

        SpecialTransportViewHolder(View itemView) {
            super(itemView);
            loadProgress = itemView.findViewById(R.id.tech_icon_load_wait_bar);
            techIcon = itemView.findViewById(R.id.tech_icon);
            statusIcon = itemView.findViewById(R.id.tech_status_icon);
            statusText = itemView.findViewById(R.id.tech_status);
            removeButton = itemView.findViewById(R.id.remove_tech);
            nameText = itemView.findViewById(R.id.tech_name);
            divider = itemView.findViewById(R.id.divider);
            timeStatusText = itemView.findViewById(R.id.time_status);
            timeStatusClickable = itemView.findViewById(R.id.time_status_clickable);
            setTimeIcon = itemView.findViewById(R.id.set_time_icon);
        }

        void bind(int position) {
            // The position must be inside items. A null slot, or one without a crew type, binds
            // nothing and leaves the row's previous content.
            if (items.get(position) != null) {
                Context context = TaxophoneApplication.instance();
                CrewSlot item = items.get(position);
                CrewType type = item.crewType;

                if (type != null) {
                    bindName(type);
                    bindIcon(context, type);
                    bindStatus(item);
                    bindTimeStatus(item);
                    bindRemoveButton(position);
                    updateDivider(position);
                    setSetTimeIcon();
                    bindSetTimeClick(item, context);
                }
            }
        }

        /**
         * Converts a time to the time zone of the draft's tariff through PreOrderTime. Without an
         * order draft the date is returned unchanged.
         */
        private Date toLocalTime(Date date) {
            OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();

            return orderDraft != null
                    ? PreOrderTime.getInstance().getCalendarForTimeZone(date, orderDraft.getTariff()).getTime()
                    : date;
        }

        /**
         * Checks the order captured at bind time, not a fresh one. The slot is looked up again by
         * position when the click happens.
         */
        private void onRemoveClick(CarsForOrderBundleResult currentOrder, int position, View view) {
            if (listener != null && currentOrder != null && currentOrder.isManualSelectAllowed()) {
                CrewSlot slot = items.get(position);

                listener.onRemoveClick(slot);
            }
        }

        private void onSetTimeClick(CarsForOrderBundleResult orderBundle, Context context, CrewSlot item, View v) {
            if (orderBundle != null && orderBundle.isManualSelectAllowed()) {
                // The time line flashes before the listener is told, and both happen only when
                // manual selection is allowed.
                highlightTimeStatus(context);

                if (listener != null) {
                    listener.onSetTimeClick(item);
                }
            }
        }

        private void setTimeColor(int color) {
            timeStatusText.setTextColor(color);
        }

        private void setSetTimeIcon() {
            setTimeIcon.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_options_more, R.color.accent));
        }

        private void bindName(CrewType type) {
            if (!TextUtils.isEmpty(type.getName())) {
                nameText.setText(type.getName());
            }
        }

        private void bindStatus(CrewSlot item) {
            if (item.enabled) {
                statusIcon.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_tech_available,
                        R.color.spec_tech_btn_pressed));
                statusText.setText(R.string.special_transport_create_order_tech_available);
            } else {
                statusIcon.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.ic_tech_unavailable,
                        R.color.enabled_heart_color));
                statusText.setText(R.string.special_transport_create_order_tech_unavailable);
            }
        }

        private void bindIcon(Context context, CrewType type) {
            techIcon.setImageDrawable(null);

            // With an image path, Glide loads it as a bitmap cached on disk and shows the type's
            // built-in icon as a placeholder. Without a path, any pending load is cleared and the
            // built-in icon is shown directly.
            if (!TextUtils.isEmpty(type.getImgPath())) {
                loadProgress.setVisibility(View.VISIBLE);

                RequestBuilder<Bitmap> requestBuilder = Glide.with(context)
                        .asBitmap()
                        .signature(new CrewTypeCacheKey(type));
                requestBuilder.load(type.getImgPath());
                requestBuilder = requestBuilder
                        .diskCacheStrategy(DiskCacheStrategy.ALL)
                        .placeholder(Crew.getIconForType(type));
                requestBuilder.listener(createLoadListener(loadProgress));
                requestBuilder.into(techIcon);
            } else {
                loadProgress.setVisibility(View.GONE);
                Glide.with(context).clear(techIcon);
                techIcon.setImageDrawable(Crew.getIconForType(type));
            }
        }

        private void bindRemoveButton(int position) {
            CarsForOrderBundleResult currentOrder = SpecialTransportManager.getInstance().getCurrentOrder();
            // The remove button shows only when a current order exists and allows manual
            // selection.
            removeButton.setVisibility(currentOrder != null && currentOrder.isManualSelectAllowed() ? View.VISIBLE : View.GONE);
            removeButton.setOnClickListener(view -> onRemoveClick(currentOrder, position, view));
        }

        private void bindSetTimeClick(CrewSlot item, Context context) {
            CarsForOrderBundleResult orderBundle = SpecialTransportManager.getInstance().getCurrentOrder();
            timeStatusClickable.setOnClickListener(view -> onSetTimeClick(orderBundle, context, item, view));
        }

        private void bindTimeStatus(CrewSlot item) {
            CarsForOrderBundleResult currentOrder = SpecialTransportManager.getInstance().getCurrentOrder();
            // When the order forbids manual selection, the time line and its icon are hidden and
            // the text is cleared. With no current order at all they are still shown.
            if (currentOrder != null && !currentOrder.isManualSelectAllowed()) {
                timeStatusText.setVisibility(View.GONE);
                setTimeIcon.setVisibility(View.GONE);
                timeStatusText.setText(null);
            } else {
                setTimeIcon.setVisibility(View.VISIBLE);
                timeStatusText.setVisibility(View.VISIBLE);

                // When both ends are known, both are converted to local time and put into the
                // range template.
                if (item.startDate != null && item.endDate != null) {
                    String timeStart = DateUtils.formatDateTimeSlash(toLocalTime(item.startDate));
                    String timeEnd = DateUtils.formatDateTimeSlash(toLocalTime(item.endDate));
                    timeStatusText.setText(String.format(timeRangeFormat, timeStart, timeEnd));
                } else if (item.startDate == null && item.endDate == null) {
                    timeStatusText.setText(R.string.sp_trans_time_group_status_hint);
                } else {
                    //get order & bundle data
                    OrderManager orderManager = OrderManager.getInstance();
                    OrderDraft orderDraft = orderManager.getOrderDraft();

                    SpecialTransportManager specialTransportManager = SpecialTransportManager.getInstance();
                    WorkType bundle = specialTransportManager.getSelectedBundle();

                    // With one end missing, the other is derived from the order. Without a draft,
                    // a bundle or an order time, the method returns and the text keeps what it
                    // had.
                    if (orderDraft == null || bundle == null) {
                        return;
                    }

                    Date orderTime = orderDraft.getTime();
                    if (orderTime == null) {
                        return;
                    }

                    // Example: an order at 10:00 with a 3-hour bundle gives a finish of 13:00,
                    // shown after the slot's own start.
                    if (item.startDate != null) {
                        //finish time is the order time plus the bundle duration in hours
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(orderTime);
                        calendar.add(Calendar.HOUR, bundle.getDuration());
                        Date finishTimeOrder = calendar.getTime();

                        String timeStart = DateUtils.formatDateTimeSlash(toLocalTime(item.startDate));
                        String timeEnd = DateUtils.formatDateTimeSlash(toLocalTime(finishTimeOrder));
                        timeStatusText.setText(String.format(timeRangeFormat, timeStart, timeEnd));
                    } else if (item.endDate != null) {
                        String timeStart = DateUtils.formatDateTimeSlash(toLocalTime(orderTime));
                        String timeEnd = DateUtils.formatDateTimeSlash(toLocalTime(item.endDate));
                        timeStatusText.setText(String.format(timeRangeFormat, timeStart, timeEnd));
                    }
                }
            }
        }

        private void highlightTimeStatus(Context context) {
            int primaryTextColor = ContextCompat.getColor(context, R.color.primary_text_color);
            int secondaryTextColor = ContextCompat.getColor(context, R.color.secondary_text_color);

            timeStatusText.setTextColor(primaryTextColor);
            // The text shows the primary colour for 100 ms and then returns to the secondary
            // colour as click feedback.
            timeStatusText.postDelayed(() -> setTimeColor(secondaryTextColor), 100);
        }

        private void updateDivider(int position) {
            if (items != null && items.size() > 0) {
                // Every row except the last shows its divider. The last row keeps the divider's
                // space but hides it.
                if (position != items.size() - 1) {
                    divider.setVisibility(View.VISIBLE);
                } else {
                    divider.setVisibility(View.INVISIBLE);
                }
            }
        }

        /**
         * Both outcomes only hide the spinner and return false, so Glide still delivers the bitmap
         * or its fallback to the image view.
         */
        private RequestListener<Bitmap> createLoadListener(ProgressBar progressBar) {
            return new RequestListener<Bitmap>() {
                @Override
                public boolean onLoadFailed(GlideException e, Object model, Target<Bitmap> target, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }

                @Override
                public boolean onResourceReady(Bitmap resource, Object model, Target<Bitmap> target, DataSource dataSource, boolean isFirstResource) {
                    progressBar.setVisibility(View.GONE);
                    return false;
                }
            };
        }
    }

    /**
     * Glide signature built from a crew type's image path.
     */
    static class CrewTypeCacheKey implements Key {

        private final int hash;

        CrewTypeCacheKey(CrewType crewType) {
            // With no type or no image path a random UUID is hashed, so no two such keys are equal
            // and their cache entries are not shared.
            String key = (crewType == null || TextUtils.isEmpty(crewType.getImgPath())) ? UUID.randomUUID().toString(): crewType.getImgPath();
            hash = key.hashCode();
        }

        @Override
        public void updateDiskCacheKey(MessageDigest messageDigest) {
            // The 4-byte hash is written at the start of a 32-byte buffer whose remaining bytes
            // stay zero, and the whole buffer feeds the disk cache key.
            messageDigest.update(ByteBuffer.allocate(32).putInt(hash).array());
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode use only the hash, so two paths whose String hashes collide
            // produce equal keys.
            return obj instanceof CrewTypeCacheKey && this.hash == ((CrewTypeCacheKey) obj).hash;
        }

        @Override
        public int hashCode() {
            return hash;
        }
    }
}

/*
 * Shows one special-transport bundle as a collapsible card with its id, start date and time, work
 * name, first address, duration and an optional requirements row. The host passes in the bundle,
 * the optional order and a listener through the setters, then calls refreshContent, which rebuilds
 * every text from that state. Touching the drag handle does not resize the card itself: it asks
 * the listener to expand or collapse. The host is then expected to call expand() or collapse(),
 * which swap the icon and re-enable the handle. The height getters give the host the sizes it
 * needs to animate the card.
 */
package ru.zenrenix.taxophone.view.view.special_transport_state;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.constraintlayout.widget.Group;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.SpecialTransportOrder;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class SpecialTransportBundleInfoView extends BaseView {

    /**
     * Tracks which state expand() or collapse() last set. onDragTouch reads it to decide which
     * request to send.
     */
    private boolean expanded;
    private BundleListener listener;

    /**
     * Card height measured by ViewAnimations, first in setupLayoutListener and again once the
     * attribute row is hidden. getViewInitialHeight reports it.
     */
    private int initialHeight;
    /**
     * Set only by updateAttrsVisibility: 0 when the bundle has requirements, otherwise the larger
     * of the row's measured height and the icon size.
     */
    private int attrViewHeight;

    private OrderBundle orderBundle;
    private SpecialTransportOrder specialOrder;

    private Group attrsGroup;
    private ImageView dragHandle;
    private TextView headerView;
    private TextView nameView;
    private TextView dateTimeView;
    private TextView addressView;
    private TextView durationView;
    private TextView attrView;

    public SpecialTransportBundleInfoView(Context context) {
        super(context);
        init();
    }

    public SpecialTransportBundleInfoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SpecialTransportBundleInfoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void showAttrs() {
        attrsGroup.setVisibility(VISIBLE);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) attrView.getLayoutParams();
        params.bottomMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        attrView.setLayoutParams(params);
        attrView.requestLayout();

        ConstraintSet set = new ConstraintSet();
        ConstraintLayout constraintLayout = findViewById(R.id.root_view);
        set.clone(constraintLayout);
        // Clears one of work_duration's constraints on the side given by a numeric index. The rest
        // of the cloned set is applied back unchanged.
        set.clear(R.id.work_duration, 4);
        set.applyTo(constraintLayout);
    }

    private void setupLayoutListener() {
        // Measured at construction, before any bundle text is set. updateAttrsVisibility may later
        // replace it.
        initialHeight = ViewAnimations.measureHeight(this);

        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself before notifying, so the expand request fires on the
                // first layout pass only and not on every later relayout.
                getViewTreeObserver().removeOnGlobalLayoutListener(this);
                // The host may not have set a listener by the first layout. In that case the
                // request is simply dropped.
                if (listener != null) {
                    listener.onExpandRequested(false);
                }
            }
        });
    }

    private void hideAttrs() {
        attrsGroup.setVisibility(GONE);

        ConstraintSet set = new ConstraintSet();
        ConstraintLayout constraintLayout = findViewById(R.id.root_view);
        set.clone(constraintLayout);
        // Anchors the duration text to the root's bottom with a medium margin, so the card ends
        // there once the attribute group is gone.
        set.connect(R.id.work_duration, ConstraintSet.BOTTOM, R.id.root_view, ConstraintSet.BOTTOM, (int) getResources().getDimension(R.dimen.medium_margin));
        set.applyTo(constraintLayout);
    }

    private void init() {
        // The layout is inflated into this view. The later setup steps rely on bindViews having
        // run first, because they use the bound fields.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.layout_special_transport_info_view, this, true);
        bindViews(view);
        setupDragHandle();
        setupLayoutListener();
        setupAttrsClick();
    }

    private int getDurationTextCorrection() {
        // The height a hidden duration row frees: the row's measured height plus the small margin
        // that separates it from the view above.
        return ViewAnimations.measureHeight(durationView) + (int) getResources().getDimension(R.dimen.small_margin);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupDragHandle() {
        dragHandle.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.collapse_icon, android.R.color.darker_gray));
        // The touch listener replaces a click listener, so the request is sent when the finger
        // lifts, via onDragTouch.
        dragHandle.setOnTouchListener((v, event) -> onDragTouch(v, event));
    }

    private void setupAttrsClick() {
        attrView.setText(R.string.special_transport_request_attrs_hint);
        ImageView arrowIcon = findViewById(R.id.work_type_attr_icon);
        arrowIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_arrow));
        View view = findViewById(R.id.work_type_attrs_clickable);
        view.setOnClickListener(v -> onAttrsClick(v));
    }

    /**
     * Called last in refreshContent, so the height measured here already includes the filled
     * texts. A null or empty requirement list counts the same as no requirements.
     */
    private void updateAttrsVisibility() {
        if (orderBundle != null) {
            List<Requirement> requirementList = orderBundle.getRequirements();
            boolean isAttrsVisible = requirementList != null && !requirementList.isEmpty();
            attrsGroup.setVisibility(isAttrsVisible ? VISIBLE : GONE);
            if (isAttrsVisible) {
                attrViewHeight = 0;
                showAttrs();
            } else {
                int requiredHeight = (int) getResources().getDimension(R.dimen.icon_size);
                attrViewHeight = Math.max(ViewAnimations.measureHeight(attrView), requiredHeight);
                hideAttrs();
                // Re-measured after hideAttrs so the stored height matches the card without the
                // attribute row.
                initialHeight = ViewAnimations.measureHeight(this);
            }
        }
    }

    private void bindViews(View view) {
        headerView = view.findViewById(R.id.id_header);
        dragHandle = view.findViewById(R.id.draggable_element_view);
        dateTimeView = view.findViewById(R.id.date_time_header);
        nameView = view.findViewById(R.id.work_name);
        addressView = view.findViewById(R.id.work_address);
        durationView = view.findViewById(R.id.work_duration);
        attrView = view.findViewById(R.id.work_type_attr);
        attrsGroup = view.findViewById(R.id.attrs_group);
    }

    private boolean isBundleOverdue() {
        if (orderBundle != null) {
            Calendar current = Calendar.getInstance();
            // The ISO start string is parsed and shifted into the bundle's own time zone before it
            // is compared with the device's current time.
            Calendar time = PreOrderTime.getInstance().getCalendarForTimeZone(DateUtils.parseIsoCalendar(orderBundle.getStartTime()).getTime(), orderBundle.getTimeZone());
            // Calendar.compareTo compares instants, so the bundle is overdue only when the current
            // moment is strictly after its start.
            return current.compareTo(time) > 0;
        }

        return false;
    }

    private boolean isOrderTimeChanged() {
        if (specialOrder != null && orderBundle != null) {
            // A missing or empty time on either side counts as unchanged, so the caller keeps
            // using the bundle's own start time.
            if (orderBundle.getStartTime() == null || orderBundle.getStartTime().isEmpty()) {
                return false;
            }
            if (specialOrder.getSourceTime() == null || specialOrder.getSourceTime().isEmpty()) {
                return false;
            }

            // Either may differ: the start strings, compared ignoring case, or the durations, with
            // the bundle's hours converted to minutes (2 h gives 120). A new time with the same
            // length counts as changed.
            if (!orderBundle.getStartTime().equalsIgnoreCase(specialOrder.getSourceTime())
                    || (specialOrder.hasDuration() && orderBundle.getDuration() * 60 != specialOrder.getDurationMinutes())) {
                return true;
            }
        }

        return false;
    }

    private boolean isCrewEmpty() {
        // Looks the bundle up in the manager's shared map of bundles to their orders.
        ConcurrentHashMap<OrderBundle, List<SpecialTransportOrder>> bundleMap = SpecialTransportManager.getInstance().getBundleMap();
        if (orderBundle != null) {
            List<SpecialTransportOrder> specialOrders = bundleMap.get(orderBundle);
            // True only if the map holds an empty order list for this bundle and its start has
            // passed. A bundle with no map entry at all returns false.
            return specialOrders != null && specialOrders.isEmpty() && isBundleOverdue();
        }

        return false;
    }

    private boolean onDragTouch(View view, MotionEvent event) {
        // Every touch is consumed, but only ACTION_UP acts. The handle stays unclickable until
        // expand() or collapse() re-enable it, which stops repeat requests while one is pending.
        if (event.getAction() == MotionEvent.ACTION_UP && listener != null) {
            dragHandle.setClickable(false);
            if (expanded) {
                listener.onCollapseRequested();
            } else {
                listener.onExpandRequested(true);
            }
        }

        return true;
    }

    private void onAttrsClick(View view) {
        if (listener != null) {
            listener.onAttrsClicked();
        }
    }

    /**
     * A bundle counts as new only if the current work type forbids duration changes and the
     * bundle's state is NEW. It returns false when either is missing.
     */
    private boolean isNewOrderState() {
        WorkType workType = SpecialTransportManager.getInstance().findCurrentBundle();
        if (workType != null && orderBundle != null) {
            boolean isCanChangeDuration = workType.isCanChangeDuration();
            boolean isNewBundleState = orderBundle.getState() == OrderBundle.State.NEW;

            return !isCanChangeDuration && isNewBundleState;
        }

        return false;
    }

    private void updateAddressText() {
        if (orderBundle != null) {
            List<AddressAfterCreating> addresses = orderBundle.getAddresses();
            if (addresses != null && !addresses.isEmpty()) {
                // Only the first address is shown, formatted as "departure text, group name". A
                // null first entry leaves the old text in place.
                AddressAfterCreating addressAfter = addresses.get(0);
                if (addressAfter != null) {
                    String filled = String.format("%1$s, %2$s", addressAfter.formatForDirection(AddressAfterCreating.Direction.DEPARTURE, ", "), addressAfter.findGroupName());
                    addressView.setText(filled);
                }
            }

            // Padding changes only in the new-order state, where the duration row is hidden.
            // Without a requirements row the address gets a normal bottom margin, and with one its
            // bottom padding is 0.
            if (isNewOrderState()) {
                List<Requirement> requirements = orderBundle.getRequirements();
                if (requirements == null || requirements.isEmpty()) {
                    Context context = TaxophoneApplication.instance();
                    addressView.setPadding(addressView.getPaddingLeft(),
                            addressView.getCompoundPaddingTop(),
                            addressView.getCompoundPaddingRight(),
                            (int) context.getResources().getDimension(R.dimen.normal_margin));
                } else {
                    addressView.setPadding(addressView.getPaddingLeft(),
                            addressView.getCompoundPaddingTop(),
                            addressView.getCompoundPaddingRight(),
                            0);
                }
            }
        }
    }

    private void updateHeaderText() {
        String templateString = getResources().getString(R.string.special_transport_state_view_header_id);
        if (orderBundle != null) {
            headerView.setText(String.format(templateString, String.valueOf(orderBundle.getBundleId())));
        }
    }

    private void updateDurationText() {
        // The duration row is hidden in the new-order state. getViewInitialHeight subtracts its
        // height for that case.
        if (isNewOrderState()) {
            durationView.setVisibility(GONE);
        } else {
            durationView.setVisibility(VISIBLE);

            String time = "";
            // isOrderTimeChanged returns true only when specialOrder is non-null, so the order's
            // source time is used only when that order exists.
            if (isOrderTimeChanged()) {
                if (specialOrder != null) {
                    time = specialOrder.getSourceTime();
                }
            } else {
                if (orderBundle != null) {
                    time = orderBundle.getStartTime();
                }
            }

            Calendar startTimeCalendar = DateUtils.parseIsoCalendar(time);
            startTimeCalendar = PreOrderTime.getInstance().getCalendarForTimeZone(startTimeCalendar.getTime(), orderBundle != null ? orderBundle.getTimeZone() : TimeZoneInfo.LOCAL);
            Calendar endTimeCalendar = Calendar.getInstance();
            endTimeCalendar.setTimeInMillis(startTimeCalendar.getTimeInMillis());

            // The order's own duration is counted in minutes, the bundle's in hours
            int duration = specialOrder != null && specialOrder.hasDuration() ? specialOrder.getDurationMinutes() : orderBundle.getDuration();
            // The unit follows the same test as the value above. For example, an order of 90
            // minutes adds 90 MINUTE, while a bundle of 2 adds 2 HOUR.
            endTimeCalendar.add(specialOrder != null && specialOrder.hasDuration() ? Calendar.MINUTE : Calendar.HOUR, duration);

            // The span is recomputed from the two instants and split into hours and minutes. For
            // example, 90 minutes gives 1 and 30 and the long format, 120 gives 2 and 0 and the
            // hours format, and 45 gives 0 and 45 and the minutes format.
            long calendarDifference = endTimeCalendar.getTimeInMillis() - startTimeCalendar.getTimeInMillis();
            long millis = calendarDifference / 1000;
            long totalMinutes = millis / 60;
            long hours = Math.max(totalMinutes / 60, 0L);
            long minutes = Math.max(totalMinutes % 60, 0L);

            String hourHeader = getResources().getString(R.string.special_transport_state_duration);
            String fullHeader = getResources().getString(R.string.special_transport_state_duration_long);
            String minutesHeader = getResources().getString(R.string.special_transport_state_duration_short);

            // If both parts are 0, no branch matches and the previous text stays.
            if (hours > 0 && minutes > 0) {
                durationView.setText(String.format(fullHeader, hours, minutes));
            } else if (hours > 0 && minutes == 0) {
                durationView.setText(String.format(hourHeader, hours));
            } else if (hours == 0 && minutes > 0) {
                durationView.setText(String.format(minutesHeader, minutes));
            }
        }
    }

    private void updateTimeText() {
        // INVISIBLE rather than GONE keeps the row's space, so the card height does not change
        // when an overdue bundle has no crew.
        if (isCrewEmpty()) {
            dateTimeView.setText(null);
            dateTimeView.setVisibility(View.INVISIBLE);
        } else {
            String time = "";
            if (isOrderTimeChanged()) {
                if (specialOrder != null) {
                    time = specialOrder.getSourceTime();
                }
            } else {
                if (orderBundle != null) {
                    time = orderBundle.getStartTime();
                }
            }

            Calendar startTimeCalendar = DateUtils.parseIsoCalendar(time);
            startTimeCalendar = PreOrderTime.getInstance().getCalendarForTimeZone(startTimeCalendar.getTime(), orderBundle != null ? orderBundle.getTimeZone() : TimeZoneInfo.LOCAL);

            Locale locale = LocaleManager.getInstance().getCurrentLocale();
            // Both formatters use the app's current locale. The template receives the
            // day.month.year date first, then the 24-hour time.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
            String templateString = getResources().getString(R.string.special_transport_state_view_header);
            dateTimeView.setText(String.format(templateString, dateFormat.format(startTimeCalendar.getTime()), timeFormat.format(startTimeCalendar.getTime())));
            dateTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void updateNameText() {
        if (orderBundle != null) {
            List<WorkType> workTypes = SpecialTransportManager.getInstance().getBundles();
            if (workTypes != null && !workTypes.isEmpty()) {
                WorkType workType = null;
                for (WorkType type : workTypes) {
                    // A linear search for the first work type whose id equals the bundle's work
                    // type id. If none matches, the previous name stays.
                    if (type.getId() == orderBundle.getWorkTypeId()) {
                        workType = type;
                        break;
                    }
                }

                if (workType != null) {
                    nameView.setText(workType.getName());
                }
            }
        }
    }

    public void expand() {
        dragHandle.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.expande_icon, android.R.color.darker_gray));
        expanded = true;
        dragHandle.setClickable(true);
    }

    public void collapse() {
        dragHandle.setImageDrawable(ResourceUtils.getTintedDrawable(R.drawable.collapse_icon, android.R.color.darker_gray));
        expanded = false;
        dragHandle.setClickable(true);
        // Only collapse resets the height to wrap content. expand leaves whatever height the host
        // set.
        ViewAnimations.setWrapContentHeight(this);
    }

    /**
     * Does nothing until a bundle is set. The setters do not refresh, so call this after changing
     * the bundle or order.
     */
    @Override
    public void refreshContent() {
        if (orderBundle != null) {
            updateHeaderText();
            updateTimeText();
            updateNameText();
            updateAddressText();
            updateDurationText();
            updateAttrsVisibility();
        }
    }

    /**
     * Returns 0 without a bundle and 1 when the bundle has no requirements. Otherwise it returns
     * the value updateAttrsVisibility stored.
     */
    public int getAttrViewHeight() {
        if (orderBundle == null) {
            return 0;
        }

        List<Requirement> requirementList = orderBundle.getRequirements();
        boolean isAttrsVisible = requirementList != null && !requirementList.isEmpty();
        if (!isAttrsVisible) {
            return 1;
        } else {
            return attrViewHeight;
        }
    }

    /**
     * The five content views, without the header and the drag handle.
     */
    public View[] getInnerViews() {
        return new View[]{dateTimeView, nameView, addressView, durationView, attrView};
    }

    public int getViewInitialHeight() {
        // In the new-order state the duration row is gone, so its height and margin are taken off
        // the stored height.
        return isNewOrderState() ? initialHeight - getDurationTextCorrection() : initialHeight;
    }

    public void setCurrentBundle(OrderBundle orderBundle) {
        this.orderBundle = orderBundle;
    }

    public void setListener(BundleListener listener) {
        this.listener = listener;
    }

    public void setSpecialTransportOrder(SpecialTransportOrder order) {
        specialOrder = order;
    }

    /**
     * Callbacks for the host. onExpandRequested's flag is false on the first layout and true when
     * the handle is tapped.
     */
    public interface BundleListener {
        void onAttrsClicked();
        void onExpandRequested(boolean animated);
        void onCollapseRequested();
    }

    public interface ActionListener {
        void onAction();
    }
}

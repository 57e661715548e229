/*
 * Lets the user mark an order as a pre-order, pick its date and time on a wheel picker and enter a
 * flight number. The constructors inflate the layout and bind the fields. `reloadOrder` then
 * branches on `workMode`. It either shows the picker at once or shows a spinner while time-zone
 * info loads off the main thread. `showPickerLoaded` configures the picker bounds, the switch and
 * the warning. Picker, switch and text edits write into the `OrderManager` draft or into
 * `updatedOrder` and notify `changeListener`. Callers set the mode and `updatedOrder` before
 * `reloadOrder`, because construction already ran `setupViews` with the default mode.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;

public class MenuSelectPreOrderView extends DestroyableView implements SingleDateAndTimePicker.OnDateChangedListener {

    /**
     * Called after the pre-order flag, the chosen time or the flight number changes, so the owner
     * can refresh dependent UI.
     */
    public interface PreOrderChangeListener {
        void onPreOrderChanged();
    }

    /**
     * Used only in `CREATED_ORDER` mode. Its `getPayment()` value is the `TimeZoneInfo` that time
     * edits are formatted with; while it is null, created-mode time edits are not stored.
     */
    private Order2 updatedOrder;
    /**
     * Read by `setupViews` inside the constructors before any setter can run, so that first pass
     * always sees `UNCREATED_ORDER`.
     */
    private MenuCommentView.CommentMode workMode = MenuCommentView.CommentMode.UNCREATED_ORDER;
    public static final Class pickerClass = SingleDateAndTimePicker.class;

    /**
     * Holds the time-zone load subscriptions and is cleared on detach, so their callbacks stop
     * reaching these views.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private PreOrderChangeListener changeListener;
    private ViewGroup requirementsRoot;
    private SingleDateAndTimePicker datePicker;
    private SwitchCompat requirementsSwitch;
    private EditText flightNumberEdit;
    /**
     * Layout height of the flight-number row, captured before the row may be collapsed to 0, so
     * `revealFlightNumber` can animate back to it.
     */
    private int flightNumberHeight;
    /**
     * Keeps the first non-zero measurement; later passes leave it unchanged so every reveal
     * animates to the same height.
     */
    private int measuredPickerHeight;
    private TextView warningView;
    private LinearLayout flightNumberLayout;
    private ProgressBar progressBar;

    public MenuSelectPreOrderView(Context context) {
        super(context);
        initViews();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSelectPreOrderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Public entry point; a mode other than the two handled in `loadOrderState` loads nothing.
     */
    @Override
    public void reloadOrder() {
        loadOrderState();
    }

    @Override
    public void destroy() {
        // no op
    }

    private void loadOrderState() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            loadUncreatedOrderState();
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            loadCreatedOrderState();
        }
    }

    private void loadUncreatedOrderState() {
        OrderDraft order = OrderManager.getInstance().getOrderDraft();

        // With no draft there is nothing to configure. A draft with a tariff skips the time zone
        // request and shows the picker at once.
        if (order == null) {
            return;
        }
        if (order.getTariff() != null) {
            showPickerLoaded();
        } else {
            showLoading();
            // The time-zone value itself is unused. Both success and error lead to
            // `showPickerLoaded`, which replaces the spinner.
            disposables.add(PreOrderTime.getInstance()
                    .observeTimeForCurrentOrder()
                    .toMaybe()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onZoneInfoLoaded, this::handleLoadError));
        }
    }

    private void loadCreatedOrderState() {
        // A missing order, or one that already carries its time-zone info, needs no request.
        if (updatedOrder == null || updatedOrder.getPayment() != null) {
            showPickerLoaded();
        } else {
            showLoading();
            disposables.add(PreOrderTime.getInstance()
                    .loadCreatedOrderTimeZoneInfo()
                    .toMaybe()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onCreatedOrderZoneLoaded, this::handleLoadError));
        }
    }

    private void onZoneInfoLoaded(TimeZoneInfo timeZoneInfo) throws Exception {
        showPickerLoaded();
    }

    /**
     * `configureSwitch` has just installed its listener, so `setChecked(true)` calls
     * `onSwitchChanged` when the switch was off. The switch and divider are then hidden, leaving
     * the order in pre-order state.
     */
    private void onCreatedOrderZoneLoaded(TimeZoneInfo timeZoneInfo) throws Exception {
        showPickerLoaded();
        requirementsSwitch.setChecked(true);

        requirementsSwitch.setVisibility(GONE);
        findViewById(R.id.divider).setVisibility(GONE);
    }

    /**
     * The picker is still shown so the screen does not stay on the spinner.
     */
    private void handleLoadError(Throwable error) {
        showPickerLoaded();

        Logger.getInstance().logException(error);
    }

    /**
     * `INVISIBLE` keeps the picker's space in the layout, unlike `GONE`.
     */
    private void showLoading() {
        datePicker.setVisibility(INVISIBLE);
        datePicker.setEnabled(false);
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Reconfigures everything on each call, because the bounds depend on the draft's tariff and
     * the current time.
     */
    private void showPickerLoaded() {
        progressBar.setVisibility(GONE);
        datePicker.setVisibility(VISIBLE);
        datePicker.setEnabled(true);

        configurePicker();
        configureSwitch();
        showWarningText();

        datePicker.invalidate();
    }

    private void initViews() {
        // With `attachToRoot` true the layout's children belong to this view, so `findViewById` on
        // `this` and on `root` find the same views.
        View root = LayoutInflater.from(getContext()).inflate(R.layout.layout_requirements_pre_order, this, true);
        progressBar = root.findViewById(R.id.time_zone_load_progress);
        requirementsRoot = root.findViewById(R.id.requirements_pre_order_root);
        datePicker = root.findViewById(R.id.requirements_datetime);
        requirementsSwitch = root.findViewById(R.id.requirements_switch);
        requirementsSwitch.setText(R.string.requirements_views_pre_order_title);
        flightNumberEdit = findViewById(R.id.flight_number);
        warningView = root.findViewById(R.id.requirements_warning);
        flightNumberLayout = findViewById(R.id.flight_number_layout);
        setupViews();

        TrackingFacade.getInstance().trackScreenOpened();
    }

    /**
     * Public and also run by every constructor. Each call adds another `TextWatcher` to the
     * flight-number field.
     */
    public void setupViews() {
        if (ScreenUtils.isTabletLayout() && isPreOrderAllowed()) {
            applyCompactLayout();
        }
        // Must run before anything sets the row height, since it reads the height declared in the
        // layout.
        captureFlightNumberHeight();
        bindFlightNumberField();
        bindFlightNumberTitle();
    }

    /**
     * Decides whether the flight-number row is shown. For a draft it needs the bonus in use, a
     * draft, and a time that is not "now". For a created order it needs `updatedOrder`, the bonus
     * in use and a non-null `getSourceTimeIsNow()`, and the result is that flag's own value.
     */
    private boolean isPreOrderAllowed() {
        OrderManager orderManager = OrderManager.getInstance();
        boolean result = false;

        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            OrderDraft order = orderManager.getOrderDraft();
            result = orderManager.isBonusUsed() && order != null && !order.isSourceTimeIsNow();
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER && updatedOrder != null && orderManager.isBonusUsed() && updatedOrder.getSourceTimeIsNow() != null) {
            result = updatedOrder.getSourceTimeIsNow();
        }

        return result;
    }

    private void bindFlightNumberField() {
        flightNumberEdit.setText(getFlightNumberText());
        flightNumberEdit.addTextChangedListener(getFlightNumberTextWatcher());
    }

    private void bindFlightNumberTitle() {
        ((TextView) findViewById(R.id.flight_number_title)).setText(R.string.menu_select_flight_number_title);
    }

    private void captureFlightNumberHeight() {
        // Collapsing by height 0 instead of visibility lets `setHeightWithTransition` animate the
        // row back open later.
        flightNumberHeight = flightNumberLayout.getLayoutParams().height;

        if (!isPreOrderAllowed()) {
            flightNumberLayout.getLayoutParams().height = 0;
            flightNumberLayout.setLayoutParams(flightNumberLayout.getLayoutParams());
        }
    }

    private void applyCompactLayout() {
        // `getDimension` returns pixels, which are truncated to int for the text size and
        // paddings.
        datePicker.setPadding(0, 0, 0, 0);
        float fontSize = getResources().getDimension(R.dimen.primary_text_size);
        datePicker.setTextSize((int) fontSize);

        int margin = (int) getResources().getDimension(R.dimen.smallest_margin);
        int switchMargin = (int) getResources().getDimension(R.dimen.medium_margin);
        requirementsSwitch.setPadding(switchMargin, margin, switchMargin, margin);
    }

    private void showWarningText() {
        if (warningView != null) {
            warningView.setText(R.string.requirements_views_pre_order_warning_text);
        }
    }

    private String getFlightNumberText() {
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        // With no draft the field starts empty.
        return order != null ? order.getFlightNumber() : null;
    }

    private TextWatcher getFlightNumberTextWatcher() {
        return new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // no op
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // no op
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Writes a cleaned copy into the draft only; e.g. `" su 100 "` is stored as `"SU
                // 100"` while the field still shows the typed text.
                setFlightNumberText(s.toString().trim().toUpperCase());

                if (changeListener != null) {
                    changeListener.onPreOrderChanged();
                }
            }
        };
    }

    /**
     * Every mode other than `UNCREATED_ORDER`, `CREATED_ORDER` included, takes the created-order
     * path.
     */
    private Calendar getPreOrderDate() {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            return getPreOrderDateForUncreatedOrder();
        } else {
            return getPreOrderDateForCreatedOrder();
        }
    }

    private Calendar getPreOrderDateForCreatedOrder() {
        PreOrderTime preOrderTime = PreOrderTime.getInstance();
        // Default is the offset-adjusted current time rounded to five minutes.
        Calendar calendar = preOrderTime.getCalendarWithOffset(isCreatedMode());
        preOrderTime.roundToFiveMinutes(calendar);

        if (updatedOrder != null && updatedOrder.getSourceTimeIsNow() != null && !updatedOrder.getSourceTimeIsNow()) {
            // An order with a fixed time (source-time-is-now false) uses its stored source date
            // instead.
            calendar.setTime(updatedOrder.getSourceDate());

            return calendar;
        } else {
            // Otherwise the draft rules apply, and that method builds its own calendar; the one
            // made here is discarded.
            return getPreOrderDateForUncreatedOrder();
        }
    }

    private Calendar getPreOrderDateForUncreatedOrder() {
        PreOrderTime preOrderTime = PreOrderTime.getInstance();
        Calendar calendar = preOrderTime.getCalendarWithOffset(isCreatedMode());
        preOrderTime.roundToFiveMinutes(calendar);
        OrderDraft order = OrderManager.getInstance().getOrderDraft();

        // The draft time replaces the rounded default only when the draft is not "now" and has a
        // time.
        if (order != null && !order.isSourceTimeIsNow()) {
            Date date = order.getTime();
            if (date != null) {
                calendar.setTime(date);
            }
        }

        DateLogger.logOrderDate(calendar);

        return calendar;
    }

    private void configurePicker() {
        OrderManager orderManager = OrderManager.getInstance();

        datePicker.setSelectorColor(ContextCompat.getColor(getContext(), R.color.accent));
        // A five-minute step matches `roundToFiveMinutes`, so defaults land on a wheel position.
        datePicker.setStepMinutes(5);
        datePicker.setDisplayDays(true);
        datePicker.setVisibleItemCount(5);
        datePicker.setMinDate(PickerDateBounds.getMinDate().getTime());
        // The maximum is the day after the minimum's day, plus `getRequirementCount()` days; see
        // `PickerDateBounds`.
        datePicker.setMaxDate(PickerDateBounds.getMaxDate(true).getTime());
        // Removing first keeps repeated `showPickerLoaded` calls from registering this listener
        // twice.
        datePicker.removeOnDateChangedListener(this);

        datePicker.addOnDateChangedListener(this);
        // Posted so the picker has been laid out before `onPickerMeasured` measures it.
        datePicker.post(() -> onPickerMeasured(orderManager));
    }

    private void configureSwitch() {
        OrderDraft order = OrderManager.getInstance().getOrderDraft();
        // Cleared before `setChecked` so restoring the state does not call `onSwitchChanged`. The
        // new listener keeps the draft instance read here.
        requirementsSwitch.setOnCheckedChangeListener(null);
        requirementsSwitch.setChecked(!order.isSourceTimeIsNow());
        requirementsSwitch.setVisibility(workMode == MenuCommentView.CommentMode.UNCREATED_ORDER ? VISIBLE : GONE);
        requirementsSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onSwitchChanged(order, buttonView, isChecked));
    }

    private void onSwitchChanged(OrderDraft order, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            setPreOrdersAllowed(order);
        } else {
            setPreOrdersNotAllowed(order);
        }

        if (changeListener != null) {
            changeListener.onPreOrderChanged();
        }
    }

    private void onPickerMeasured(OrderManager orderManager) {
        // A spec of 0 is `UNSPECIFIED` with size 0, so the picker reports its natural height
        // whatever its current collapsed height is.
        datePicker.measure(0, 0);

        if (measuredPickerHeight == 0) {
            measuredPickerHeight = datePicker.getMeasuredHeight();
        }

        // A draft set to "now" collapses the picker area in draft mode. Any other case opens it to
        // the stored height.
        if (orderManager.getOrderDraft().isSourceTimeIsNow() && workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            datePicker.setVisibility(GONE);
            setRequirementsVisible(false);
            datePicker.setVisibility(VISIBLE);
        } else {
            revealWarning();
        }

        // The date is applied one more message-loop pass later, after the height change above.
        schedulePickerDate();
    }

    private void revealWarning() {
        OrderManager manager = OrderManager.getInstance();

        // The warning is shown only in night mode; `setRequirementsVisible` hides it again under
        // the same condition.
        if (manager.isNightMode()) {
            warningView.setVisibility(VISIBLE);
        }

        ViewAnimations.setHeightWithTransition(requirementsRoot, datePicker, measuredPickerHeight, true);
    }

    private void revealFlightNumber() {
        if (isPreOrderAllowed()) {
            ViewAnimations.setHeightWithTransition(requirementsRoot, flightNumberLayout, flightNumberHeight, true);
        }
    }

    private void schedulePickerDate() {
        datePicker.post(()-> applyPreOrderDate());
    }

    private void applyPreOrderDate() {
        setCurrentPickerDate(getPreOrderDate());
    }

    private void setPreOrdersAllowed(OrderDraft order) {
        // The draft time is reset to the rounded offset "now". `applyPreOrderDate` later clamps
        // that into the picker bounds and stores it back.
        order.setPreOrderDisabled(false);

        PreOrderTime preOrderTime = PreOrderTime.getInstance();
        Calendar calendar = PreOrderTime.getInstance().getCalendarWithOffset(isCreatedMode());
        preOrderTime.roundToFiveMinutes(calendar);
        order.setTime(calendar.getTime());
        schedulePickerDate();

        revealWarning();
        if (isPreOrderAllowed()) {
            revealFlightNumber();
        }

        // The edited draft is stored back into `OrderManager`.
        OrderManager.getInstance().setOrderDraft(order);
    }

    private void setPreOrdersNotAllowed(OrderDraft order) {
        order.setPreOrderDisabled(true);

        PreOrderTime preOrderTime = PreOrderTime.getInstance();
        Calendar calendar = PreOrderTime.getInstance().getCalendarWithOffset(isCreatedMode());
        preOrderTime.roundToFiveMinutes(calendar);
        // The time is reset here too, so a later switch-on starts from "now".
        order.setTime(calendar.getTime());

        setRequirementsVisible(true);

        // This fires the `TextWatcher`, which stores `""` and notifies. `hideFlightNumber` then
        // stores null and notifies again, and the last line sets null once more.
        flightNumberEdit.setText(null);

        hideFlightNumber();
        order.setFlightNumber(null);

        OrderManager.getInstance().setOrderDraft(order);
    }

    /**
     * In night mode this hides the warning. It animates the picker height to 0 and passes
     * `visible` unchanged to the animation.
     */
    private void setRequirementsVisible(boolean visible) {
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isNightMode()) {
            warningView.setVisibility(GONE);
        }

        ViewAnimations.setHeightWithTransition(requirementsRoot, datePicker, 0, visible);
    }

    private void hideFlightNumber() {
        ViewAnimations.setHeightWithTransition(requirementsRoot, flightNumberLayout, 0, true);
        setFlightNumberText(null);

        if (changeListener != null) {
            changeListener.onPreOrderChanged();
        }
    }

    private boolean isCreatedMode() {
        // A null mode gives false.
        return workMode != null && workMode == MenuCommentView.CommentMode.CREATED_ORDER;
    }

    public void setUpdatedOrder(Order2 updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    /**
     * Only stores the mode; it takes effect on the next `reloadOrder`.
     */
    public void setWorkMode(MenuCommentView.CommentMode workMode) {
        this.workMode = workMode;
    }

    public void setListener(PreOrderChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private void setFlightNumberText(String flightNumber) {
        OrderDraft order = OrderManager.getInstance().getOrderDraft();

        if (order != null) {
            order.setFlightNumber(flightNumber);
        }
    }

    private void checkRequirementsSwitch() {
        if (!requirementsSwitch.isChecked()) {
            requirementsSwitch.setChecked(true);
        }
    }

    /**
     * After 500 ms the switch is turned on if it is off. That fires whatever listener
     * `configureSwitch` installed, which runs `setPreOrdersAllowed`.
     */
    public void scheduleSwitchCheck() {
        requirementsSwitch.postDelayed(() -> checkRequirementsSwitch(), 500);
    }

    private void setUncreatedOrderDateTime(Date date) {
        // Without a draft nothing is stored and the listener is not notified.
        OrderDraft order = OrderManager.getInstance().getOrderDraft();

        if (order != null) {
            order.setTime(date);

            DateLogger.logSetOrderDate(date);

            if (changeListener != null) {
                changeListener.onPreOrderChanged();
            }
        }
    }

    private void setCreatedOrderDateTime(Date time) {
        // A null order, null time, missing time-zone info or empty formatted string each leave the
        // order unchanged and send no notification.
        if (updatedOrder != null) {
            TimeZoneInfo timeZoneInfo = updatedOrder.getPayment();

            if (time != null && timeZoneInfo != null) {
                String isoTime = DateUtils.formatIsoWithOffset(time, timeZoneInfo);
                if (!isoTime.isEmpty()) {
                    updatedOrder.setSourceTimeIso8601(isoTime);

                    if (changeListener != null) {
                        changeListener.onPreOrderChanged();
                    }
                }
            }
        }
    }

    /**
     * Clamps into the current bounds before selecting. For example, with a minimum of 14:35, a
     * request for 14:20 selects and stores 14:35.
     */
    private void setCurrentPickerDate(Calendar date) {
        if (datePicker != null && date != null) {
            Calendar minDate = PickerDateBounds.getMinDate();
            Calendar maxDate = PickerDateBounds.getMaxDate(true);

            if (date.compareTo(minDate) < 0) {
                date = minDate;
            } else if (date.compareTo(maxDate) > 0) {
                date = maxDate;
            }

            datePicker.selectDate(date);
            // The clamped value is stored as well as shown, so the order never keeps an
            // out-of-range default.
            setDepartureTime(date.getTime());
        }
    }

    private void setDepartureTime(Date date) {
        if (workMode == MenuCommentView.CommentMode.UNCREATED_ORDER) {
            setUncreatedOrderDateTime(date);
        } else if (workMode == MenuCommentView.CommentMode.CREATED_ORDER) {
            setCreatedOrderDateTime(date);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Selects the device's current time on each attach; the order itself is not written here.
        datePicker.selectDate(Calendar.getInstance());
    }

    @Override
    protected void onDetachedFromWindow() {
        // Cleared before the superclass detaches so pending loads stop calling into this view.
        disposables.clear();

        super.onDetachedFromWindow();
    }

    @Override
    public void onDateChanged(String displayed, Date date) {
        // The bounds are recomputed on every change, so they follow the clock and the draft's
        // tariff.
        Date minDate = PickerDateBounds.getMinDate().getTime();
        Date maxDate = PickerDateBounds.getMaxDate(true).getTime();

        // Only dates within [min, max] are stored; dates outside the range are ignored here.
        if (date.compareTo(minDate) >= 0 && date.compareTo(maxDate) <= 0) {
            setDepartureTime(date);
        }
    }

    /**
     * Debug lines tagged with `pickerClass`; `PickerDateBounds` calls the min/max loggers on every
     * bounds computation.
     */
    static class DateLogger {
        static void logOrderDate(Calendar orderDate) {
            Logger.getInstance().debug(pickerClass, String.format("Get order date: %s", orderDate.getTime()));
        }

        static void logMaxDate(Calendar maxDate) {
            Logger.getInstance().debug(pickerClass, String.format("Max date: %s", maxDate.getTime()));
        }

        static void logMinDate(Calendar minDate, int offsetDifference) {
            Logger.getInstance().debug(pickerClass, String.format(Locale.US, "Min date: %1$s offset: %2$d mins", minDate.getTime(), offsetDifference));
        }

        static void logSetOrderDate(Date date) {
            Logger.getInstance().debug(pickerClass, String.format("Set order date: %s", date));
        }
    }

    /**
     * Reads the `OrderManager` singleton on each call. `getMinDate` calls `getTariff` on the draft
     * without a null check, so it needs a draft.
     */
    public static class PickerDateBounds {
        public static Calendar getMinDate() {
            OrderManager orderManager = OrderManager.getInstance();
            OrderDraft order = orderManager.getOrderDraft();

            TimeZoneInfo tariff = order.getTariff();
            PreOrderTime preOrderTime = PreOrderTime.getInstance();

            Calendar now = Calendar.getInstance();
            // "Now" is rounded to five minutes first, then copied into the calendar that gets
            // shifted.
            preOrderTime.roundToFiveMinutes(now);
            Date nowDate = now.getTime();
            Calendar minDate = Calendar.getInstance();
            minDate.setTime(nowDate);
            int serverOffset = PreOrderTime.getInstance().getOffsetMinutes(minDate);
            int offsetDifference = 0;
            // When the tariff's UTC offset differs from the server offset, the difference is added
            // as minutes; e.g. a tariff offset of 180 and a server offset of 120 add 60 minutes.
            if (tariff != null) {
                int actualOffset = tariff.getUtcOffset();
                if (actualOffset != serverOffset) {
                    offsetDifference = actualOffset - serverOffset;
                    minDate.add(Calendar.MINUTE, offsetDifference);
                }
            }

            // `getMaxCrewCount()` is added as minutes of lead time. With 30, the minimum is 30
            // minutes after the rounded, shifted "now".
            int maxCrewRequirementCount = orderManager.getMaxCrewCount();
            minDate.add(Calendar.MINUTE, maxCrewRequirementCount);
            DateLogger.logMinDate(minDate, offsetDifference);

            return minDate;
        }

        public static Calendar getMaxDate(boolean setEndOfDay) {
            // Starts from a fresh minimum, which logs the minimum again. For example, a minimum at
            // 14:35 on day D with `requirementCount` 7 gives the start of day D+8. Without
            // `setEndOfDay`, it gives 14:35 on day D+7.
            Calendar calendar = getMinDate();
            if (setEndOfDay) {
                // 23:59:60 rolls over to the start of the next day
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 60);
            }

            OrderManager orderManager = OrderManager.getInstance();
            int requirementCount = orderManager.getRequirementCount();
            calendar.add(Calendar.DATE, requirementCount);
            DateLogger.logMaxDate(calendar);

            return calendar;
        }
    }
}

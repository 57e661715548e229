/*
 * Lets the user choose start and finish times for one CrewSlot of a special-transport order. The
 * picks are held in two working fields until commitTimes writes them back to the slot. refreshView
 * fills those fields from the slot; where the slot has none, it uses the order draft's date, and
 * that date plus the selected work type's duration. It shows both in the draft's time zone. A tap
 * on either row records which value is being edited in currentField and opens one shared
 * PreOrderTimePickerDialog, and onTimeSelected reads currentField to decide which value the pick
 * replaces. Picks outside the window spanned by the order date and work type duration are refused
 * with a hint dialog, and text colour tells a value equal to its default apart from one the user
 * changed.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.material.tabs.TabLayout;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CrewSlot;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.dialogs.IncorrectTimeHintDialog;
import ru.zenrenix.taxophone.dialogs.PreOrderTimePickerDialog;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;

public class MenuSpecTransportSetTime extends BaseView implements PreOrderTimePickerDialog.Listener {

    private enum TimeField {
        START,
        FINISH
    }

    protected MenuActionListener listener;

    private TextView startTimeView;
    private TextView endTimeView;

    private TabLayout.Tab headerTab;

    /**
     * The slot being edited, set by setTransportItem. Most handlers do nothing while it is null,
     * but commitTimes and the apply methods dereference it without a check.
     */
    private CrewSlot transportItem;

    /**
     * Working copies of the slot's times in the stored time base; they are shown through
     * toLocalTime, change on each valid pick and reach the slot only through commitTimes.
     */
    private Date startDate;
    private Date finishDate;

    /**
     * Tells onTimeSelected, isValidTime and isDefaultTime which value to use; while it is null,
     * before any tap or refresh, they do nothing or return false.
     */
    private TimeField currentField;

    private PreOrderTimePickerDialog timePicker;
    private IncorrectTimeHintDialog incorrectTimeDialog;

    public MenuSpecTransportSetTime(Context context) {
        super(context);
        initViews();
    }

    public MenuSpecTransportSetTime(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public MenuSpecTransportSetTime(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    /**
     * Runs from every constructor: the layout must be inflated into this view before the lookups,
     * tab, icon, label and dialog setup can find their children.
     */
    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_menu_special_transport_set_time, this, true);

        startTimeView = findViewById(R.id.start_time_value);
        endTimeView = findViewById(R.id.end_time_value);

        initTabs();
        setIcons();
        setLabels();

        bindClickListeners();

        initTimePicker();
        initIncorrectDialog();
    }

    private void bindClickListeners() {
        findViewById(R.id.start_time_clickable).setOnClickListener(this::onStartTimeClick);
        findViewById(R.id.end_time_clickable).setOnClickListener(this::onFinishTimeClick);
    }

    /**
     * Prefers the slot's end time; with none, falls back to the order date plus the work type's
     * duration.
     */
    private void resolveFinishDate() {
        Date finishDate = transportItem.endDate;
        setFinishDate(finishDate == null ? getWorkFinishDate() : finishDate);
    }

    private void resolveStartDate() {
        Date startDate = transportItem.startDate;
        setStartDate(startDate == null ? getWorkStartDate() : startDate);
    }

    /**
     * Reloads both working dates from the slot and redraws their text, dropping any uncommitted
     * pick; colours are left as they were.
     */
    private void refreshTimes() {
        if (transportItem != null) {
            resolveStartDate();
            resolveFinishDate();
            updateTimeTexts();
        }
    }

    /**
     * Builds the picker's initial value in the draft's time zone. It uses the slot's start if set,
     * otherwise the draft's order date, otherwise the current time, so a committed start reopens
     * where it was left.
     */
    private Calendar getStartCalendar() {
        if (transportItem != null) {
            Calendar calendar = Calendar.getInstance();

            Date startDate = transportItem.startDate;
            if (startDate != null)
                calendar.setTime(toLocalTime(startDate));
            else {
                OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
                if (orderDraft != null)
                    calendar.setTime(toLocalTime(orderDraft.getOrderDate()));
                else
                    calendar = Calendar.getInstance();
            }

            return calendar;
        }

        return Calendar.getInstance();
    }

    /**
     * With no slot end, the picker opens at the order date plus the duration, e.g. 10:00 with a
     * 3-hour work type opens at 13:00; without a draft or work type it opens at the current time.
     */
    private Calendar getFinishCalendar() {
        if (transportItem != null) {
            Calendar calendar = Calendar.getInstance();

            Date endDate = transportItem.endDate;
            if (endDate != null)
                calendar.setTime(toLocalTime(endDate));
            else {
                OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
                WorkType currentWorkType = SpecialTransportManager.getInstance().getSelectedWorkType();

                if (orderDraft != null && currentWorkType != null) {
                    calendar.setTime(toLocalTime(orderDraft.getOrderDate()));
                    calendar.add(Calendar.HOUR, currentWorkType.getDurationHours());
                } else
                    calendar = Calendar.getInstance();
            }

            return calendar;
        }

        return Calendar.getInstance();
    }

    /**
     * Needs an AppCompatActivity for its fragment manager. Initial date and mode are set on every
     * call so one dialog serves both rows, and the isAdded/isActive check stops a second tap from
     * showing it twice.
     */
    private void showTimePicker(Calendar calendar) {
        if (getContext() instanceof AppCompatActivity && timePicker != null) {
            AppCompatActivity activity = (AppCompatActivity) getContext();

            timePicker.setInitialDate(calendar);
            timePicker.setSpecialTransportMode(true);

            if (!timePicker.isAdded() && !timePicker.isActive())
                timePicker.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    private void showIncorrectTimeDialog() {
        if (getContext() instanceof AppCompatActivity && incorrectTimeDialog != null) {
            AppCompatActivity activity = (AppCompatActivity) getContext();
            // This check keeps an already shown or active hint from being shown a second time.
            if (incorrectTimeDialog != null && !incorrectTimeDialog.isAdded() && !incorrectTimeDialog.isActive())
                incorrectTimeDialog.show(activity.getSupportFragmentManager(), "INCORRECT_DATE_TIME_DIALOG_DIALOG_TAG");
        }
    }

    /**
     * Writes the end to the slot and, if the slot still has no start, gives it the default start
     * so a slot given an end also has a start.
     */
    private void applyFinishDate(Date finishDate) {
        transportItem.endDate = finishDate;
        if (transportItem.startDate == null)
            transportItem.startDate = getWorkStartDate();
    }

    /**
     * Mirror of applyFinishDate: a slot given a start also gets the default end when it has none.
     */
    private void applyStartDate(Date startDate) {
        transportItem.startDate = startDate;
        if (transportItem.endDate == null)
            transportItem.endDate = getWorkFinishDate();
    }

    private void setTimeColor(TextView timeTextView, @ColorRes int colorResId) {
        timeTextView.setTextColor(ContextCompat.getColor(getContext(), colorResId));
    }

    private void updateTimeTexts() {
        startTimeView.setText(DateUtils.formatDateTime(toLocalTime(startDate)));
        endTimeView.setText(DateUtils.formatDateTime(toLocalTime(finishDate)));
    }

    private void setFinishDate(Date finishDate) {
        this.finishDate = finishDate;
    }

    private void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * Start is applied first. applyStartDate may fill a missing end with the default, but
     * applyFinishDate then overwrites it with finishDate. A slot must be set before this is
     * called.
     */
    public void commitTimes() {
        applyStartDate(startDate);
        applyFinishDate(finishDate);
    }

    /**
     * Only sets the header tab to the crew type's name; the times are loaded by refreshTimes.
     */
    private void syncTransportTimes() {
        if (transportItem != null)
            headerTab.setText(transportItem.crewType.getName());
    }

    /**
     * Default end is the default start plus the selected work type's duration, e.g. an order at
     * 10:00 with 4 hours gives 14:00. Without a work type it equals the start, which leaves
     * isValidTime no value to accept.
     */
    private Date getWorkFinishDate() {
        WorkType currentWorkType = SpecialTransportManager.getInstance().getSelectedWorkType();

        if (currentWorkType != null) {
            Date startDate = getWorkStartDate();

            Calendar c = Calendar.getInstance();
            c.setTime(startDate);
            c.add(Calendar.HOUR, currentWorkType.getDurationHours());

            return c.getTime();
        }

        return getWorkStartDate();
    }

    /**
     * Default start is the draft's order date; with no draft it is the current moment, so it
     * differs between calls.
     */
    private Date getWorkStartDate() {
        Date startDate;

        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null)
            startDate = orderDraft.getOrderDate();
        else
            startDate = new Date();

        return startDate;
    }

    /**
     * Shifts a stored date into the draft's time zone for display and picker setup; with no draft
     * it returns the same instance unchanged.
     */
    private Date toLocalTime(Date time) {
        OrderDraft draft = OrderManager.getInstance().getOrderDraft();

        Date result = time;

        if (draft != null)
            result = PreOrderTime.getInstance().getCalendarForTimeZone(time, draft.getTimeZone()).getTime();

        return result;
    }

    /**
     * Turns a picked value back into the stored time base. It cuts the value to the minute,
     * measures how far toLocalTime would move it, and subtracts that. If toLocalTime adds three
     * hours, a pick of 12:00 is stored as 09:00 and shows again as 12:00 when the shift is the
     * same at both instants. With no draft the shift is zero.
     */
    private Date normalizeDate(Date date) {
        Date local = PreOrderTime.getInstance().truncateToMinute(date);
        long shift = toLocalTime(local).getTime() - local.getTime();
        return new Date(local.getTime() - shift);
    }

    private void initTimePicker() {
        if (timePicker == null) {
            timePicker = new PreOrderTimePickerDialog();
            timePicker.setListener(this);
        }
    }

    private void setLabels() {
        ((TextView) findViewById(R.id.start_time_label)).setText(R.string.sp_trans_time_group_start_time);
        ((TextView) findViewById(R.id.end_time_label)).setText(R.string.sp_trans_time_group_finish_time);
    }

    /**
     * One tinted drawable instance is shared by both icons.
     */
    private void setIcons() {
        int iconResID = R.drawable.ic_options_more;

        Drawable icon = ResourceUtils.getTintedDrawable(iconResID, R.color.accent);
        ((ImageView)findViewById(R.id.start_time_icon)).setImageDrawable(icon);
        ((ImageView)findViewById(R.id.end_time_icon)).setImageDrawable(icon);
    }

    private void initIncorrectDialog() {
        if (incorrectTimeDialog == null) {
            incorrectTimeDialog = new IncorrectTimeHintDialog();
            // Back presses and outside taps do not close the hint.
            incorrectTimeDialog.setCancelable(false);
        }
    }

    @SuppressLint({"ClickableViewAccessibility"})
    private void initTabs() {
        TabLayout tabs = findViewById(R.id.header_tab);

        // Consumes every touch so the header tab ignores user input.
        tabs.setOnTouchListener((View v, MotionEvent event) -> true);

        // The null check keeps a repeated call from adding a second tab.
        if (headerTab == null) {
            headerTab = tabs.newTab();
            tabs.addTab(headerTab);
        }
    }

    private void onStartTimeClick(View startTimeClickableView) {
        if (transportItem != null) {
            // Set before the picker opens because onTimeSelected uses it to route the result.
            currentField = TimeField.START;
            timePicker.setTitleResId(R.string.sp_trans_time_group_start_time);
            showTimePicker(getStartCalendar());
        }
    }

    private void onFinishTimeClick(View finishTimeClickableView) {
        if (transportItem != null) {
            currentField = TimeField.FINISH;
            timePicker.setTitleResId(R.string.sp_trans_time_group_finish_time);
            showTimePicker(getFinishCalendar());
        }
    }

    @Override
    public void onTimeSelected(Date time) {
        // A pick is ignored when there is no slot or no time.
        if (transportItem != null && time != null) {

            int validButNotDefaultColor = R.color.colorPrimaryDark;
            int validAndDefaultColor = R.color.secondary_accent_color;
            // Invalid picks use the same colour resource as valid default ones; only a valid pick
            // that differs from its default gets colorPrimaryDark.
            int invalidColor = R.color.secondary_accent_color;

            Date timeLocal = normalizeDate(time);

            if (currentField == TimeField.START) {
                // A valid pick raises the manager's time-changed flag even when it equals the
                // default. An invalid one leaves the working date as it was and only recolours the
                // text and opens the hint.
                if (isValidTime(timeLocal)) {
                    setStartDate(timeLocal);
                    SpecialTransportManager.getInstance().setTimeChanged(true);
                    setTimeColor(startTimeView, isDefaultTime(timeLocal) ? validAndDefaultColor : validButNotDefaultColor);
                    updateTimeTexts();
                } else {
                    setTimeColor(startTimeView, invalidColor);
                    showIncorrectTimeDialog();
                }
            } else if (currentField == TimeField.FINISH) {
                if (isValidTime(timeLocal)) {
                    setFinishDate(timeLocal);
                    SpecialTransportManager.getInstance().setTimeChanged(true);
                    setTimeColor(endTimeView, isDefaultTime(timeLocal) ? validAndDefaultColor : validButNotDefaultColor);
                    updateTimeTexts();
                } else {
                    setTimeColor(endTimeView, invalidColor);
                    showIncorrectTimeDialog();
                }
            }
        }
    }

    /**
     * Compares with the order-based default for the field named by currentField, not with the
     * slot's value, and needs an exact match to the millisecond.
     */
    private boolean isDefaultTime(Date time) {
        if (transportItem != null) {
            if (currentField == TimeField.START) {
                Date currStartDate = getWorkStartDate();
                return time.compareTo(currStartDate) == 0;
            } else if (currentField == TimeField.FINISH)
                return time.compareTo(getWorkFinishDate()) == 0;
        }

        return false;
    }

    /**
     * Start must lie in [default start, default end) and finish in (default start, default end].
     * For an order at 10:00 with 4 hours, starts 10:00 to 13:59 and finishes 10:01 to 14:00 pass
     * at minute precision. The other field's picked value is not consulted.
     */
    private boolean isValidTime(Date time) {
        if (transportItem != null) {
            if (currentField == TimeField.START)
                return time.compareTo(getWorkStartDate()) >= 0 && time.compareTo(getWorkFinishDate()) < 0;
            else if (currentField == TimeField.FINISH)
                return time.compareTo(getWorkFinishDate()) <= 0 && time.compareTo(getWorkStartDate()) > 0;
        }

        return false;
    }

    //region life cycle

    @Override
    protected void refreshView() {
        // Header and dates come first, then the colours. isDefaultTime reads currentField, so it
        // is set to each field in turn before that field's check and is left at FINISH.
        syncTransportTimes();
        refreshTimes();

        currentField = TimeField.START;
        int greenColor = R.color.colorPrimaryDark;
        int grayColor = R.color.secondary_accent_color;
        setTimeColor(startTimeView, isDefaultTime(startDate) ? grayColor : greenColor);

        currentField = TimeField.FINISH;
        setTimeColor(endTimeView, isDefaultTime(finishDate) ? grayColor : greenColor);
    }

    @Override
    protected void onDetachedFromWindow() {
        // Active dialogs are dismissed before detaching so they do not stay on screen without this
        // view.
        if (timePicker != null && timePicker.isActive())
            timePicker.dismiss();

        if (incorrectTimeDialog != null && incorrectTimeDialog.isActive())
            incorrectTimeDialog.dismiss();

        super.onDetachedFromWindow();
    }//endregion

    //region getters/setters

    public void setListener(MenuActionListener listener) {
        this.listener = listener;
    }

    public void setTransportItem(CrewSlot transportItem) {
        this.transportItem = transportItem;
    }

    public boolean handleBack() {
        // Returns true after asking the listener to go back to the available-transport selection;
        // false lets the caller handle back itself.
        if (listener != null && isMenuVisible()) {
            listener.onMenuAction(OrderEditStep.SELECTING_AVAILABLE_SPECIAL_TRANSPORT);
            return true;
        }

        return false;
    }//endregion

    public interface MenuActionListener {
        void onMenuAction(OrderEditStep nextStep);
    }

    /**
     * Drops times picked but not committed: start and finish are taken from the slot again.
     */
    public void resetTime() {
        refreshTimes();
    }
}

/*
 * Stand-in for com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker (the
 * SingleDateAndTimePicker library is not served to this build): a small working replacement with
 * only the members the app calls. It is a row of three number pickers (day, hour, minute) that
 * holds one date and time; the user can change it in steps of setStepMinutes minutes within the
 * bounds set by setMinDate/setMaxDate, and every change made by the user is reported to the
 * OnDateChangedListeners added with addOnDateChangedListener.
 */
package com.github.florent37.singledateandtimepicker;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SingleDateAndTimePicker extends LinearLayout {

    public interface OnDateChangedListener {
        void onDateChanged(String displayed, Date date);
    }

    private static final int DEFAULT_DAYS_SHOWN = 30;

    private final List<OnDateChangedListener> listeners = new ArrayList<>();
    private final SimpleDateFormat dayFormat = new SimpleDateFormat("EEE d MMM", Locale.getDefault());
    private final SimpleDateFormat displayFormat = new SimpleDateFormat("EEE d MMM HH:mm", Locale.getDefault());

    private final NumberPicker dayPicker;
    private final NumberPicker hourPicker;
    private final NumberPicker minutePicker;

    private final Calendar selected = Calendar.getInstance();
    private Date minDate;
    private Date maxDate;
    private int stepMinutes = 1;
    private boolean displayDays = true;
    private int selectorColor;

    public SingleDateAndTimePicker(Context context) {
        this(context, null);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SingleDateAndTimePicker(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
        dayPicker = addPicker(context, 2f);
        hourPicker = addPicker(context, 1f);
        minutePicker = addPicker(context, 1f);
        hourPicker.setMinValue(0);
        hourPicker.setMaxValue(23);
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        updatePickers();
    }

    private NumberPicker addPicker(Context context, float weight) {
        NumberPicker picker = new NumberPicker(context);
        picker.setDescendantFocusability(FOCUS_BLOCK_DESCENDANTS);
        picker.setWrapSelectorWheel(false);
        picker.setOnValueChangedListener((view, oldValue, newValue) -> onUserChange());
        addView(picker, new LayoutParams(0, LayoutParams.WRAP_CONTENT, weight));
        return picker;
    }

    //region Settings

    public void setStepMinutes(int stepMinutes) {
        this.stepMinutes = stepMinutes > 0 && stepMinutes <= 60 ? stepMinutes : 1;
        updatePickers();
    }

    public void setDisplayDays(boolean displayDays) {
        this.displayDays = displayDays;
        dayPicker.setVisibility(displayDays ? VISIBLE : GONE);
    }

    /**
     * Kept for the app's calls; the platform number pickers always show three rows.
     */
    public void setVisibleItemCount(int visibleItemCount) {
    }

    /**
     * The color is only stored here and never drawn, whereas the library's setSelectorColor colors
     * the selected-item area of its wheels.
     */
    public void setSelectorColor(int selectorColor) {
        this.selectorColor = selectorColor;
    }

    public void setTextSize(int textSize) {
        // Below API level 29 the size is dropped, because NumberPicker.setTextSize exists only
        // from API 29; the library's own wheel views take the text size on every Android version.
        if (android.os.Build.VERSION.SDK_INT >= 29) {
            float size = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, textSize, getResources().getDisplayMetrics());
            dayPicker.setTextSize(size);
            hourPicker.setTextSize(size);
            minutePicker.setTextSize(size);
        }
    }

    public void setMinDate(Date minDate) {
        this.minDate = minDate;
        clamp(selected);
        updatePickers();
    }

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
        clamp(selected);
        updatePickers();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        dayPicker.setEnabled(enabled);
        hourPicker.setEnabled(enabled);
        minutePicker.setEnabled(enabled);
    }

    //endregion

    //region Date

    public void addOnDateChangedListener(OnDateChangedListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeOnDateChangedListener(OnDateChangedListener listener) {
        listeners.remove(listener);
    }

    /**
     * Shows the given date (kept within the bounds and rounded down to the minute step). Listeners
     * are told only about changes the user makes.
     */
    public void selectDate(Calendar calendar) {
        if (calendar == null) return;
        selected.setTimeInMillis(calendar.getTimeInMillis());
        selected.set(Calendar.SECOND, 0);
        selected.set(Calendar.MILLISECOND, 0);
        clamp(selected);
        updatePickers();
    }

    public Date getDate() {
        return selected.getTime();
    }

    //endregion

    private Calendar firstDay() {
        Calendar day = Calendar.getInstance();
        if (minDate != null) day.setTime(minDate);
        else day.setTimeInMillis(selected.getTimeInMillis());
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day;
    }

    private int dayCount() {
        if (maxDate == null) return DEFAULT_DAYS_SHOWN;
        Calendar day = firstDay();
        int count = 0;
        while (!day.getTime().after(maxDate)) {
            count++;
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        return Math.max(count, 1);
    }

    private void clamp(Calendar calendar) {
        int minute = calendar.get(Calendar.MINUTE);
        calendar.set(Calendar.MINUTE, minute - minute % stepMinutes);
        if (minDate != null && calendar.getTime().before(minDate)) {
            calendar.setTime(minDate);
            int minMinute = calendar.get(Calendar.MINUTE);
            if (minMinute % stepMinutes != 0) {
                calendar.add(Calendar.MINUTE, stepMinutes - minMinute % stepMinutes);
            }
        }
        if (maxDate != null && calendar.getTime().after(maxDate)) {
            calendar.setTime(maxDate);
            int maxMinute = calendar.get(Calendar.MINUTE);
            calendar.set(Calendar.MINUTE, maxMinute - maxMinute % stepMinutes);
        }
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Fills the pickers' ranges and labels and moves them to the held date.
     */
    private void updatePickers() {
        int days = dayCount();
        String[] dayLabels = new String[days];
        Calendar day = firstDay();
        int selectedDay = 0;
        for (int i = 0; i < days; i++) {
            dayLabels[i] = dayFormat.format(day.getTime());
            if (day.get(Calendar.YEAR) == selected.get(Calendar.YEAR)
                    && day.get(Calendar.DAY_OF_YEAR) == selected.get(Calendar.DAY_OF_YEAR)) {
                selectedDay = i;
            }
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
        dayPicker.setDisplayedValues(null);
        dayPicker.setMinValue(0);
        dayPicker.setMaxValue(days - 1);
        dayPicker.setDisplayedValues(dayLabels);
        dayPicker.setValue(selectedDay);

        int steps = 60 / stepMinutes + (60 % stepMinutes == 0 ? 0 : 1);
        String[] minuteLabels = new String[steps];
        for (int i = 0; i < steps; i++) {
            minuteLabels[i] = String.format(Locale.US, "%02d", i * stepMinutes);
        }
        minutePicker.setDisplayedValues(null);
        minutePicker.setMinValue(0);
        minutePicker.setMaxValue(steps - 1);
        minutePicker.setDisplayedValues(minuteLabels);
        minutePicker.setValue(selected.get(Calendar.MINUTE) / stepMinutes);

        hourPicker.setValue(selected.get(Calendar.HOUR_OF_DAY));
    }

    private void onUserChange() {
        Calendar changed = firstDay();
        if (displayDays) {
            changed.add(Calendar.DAY_OF_MONTH, dayPicker.getValue());
        } else {
            changed.set(selected.get(Calendar.YEAR), selected.get(Calendar.MONTH), selected.get(Calendar.DAY_OF_MONTH));
        }
        changed.set(Calendar.HOUR_OF_DAY, hourPicker.getValue());
        changed.set(Calendar.MINUTE, minutePicker.getValue() * stepMinutes);
        clamp(changed);
        selected.setTimeInMillis(changed.getTimeInMillis());
        updatePickers();

        Date date = selected.getTime();
        String displayed = displayFormat.format(date);
        for (OnDateChangedListener listener : new ArrayList<>(listeners)) {
            listener.onDateChanged(displayed, date);
        }
    }
}

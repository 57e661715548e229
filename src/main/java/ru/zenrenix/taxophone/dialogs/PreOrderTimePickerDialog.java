/*
 * Dialog that lets the user pick a date and time for a pre-order. onCreateView inflates the layout
 * and configures the picker with the bounds from MenuSelectPreOrderView.PickerDateBounds. The
 * initial date is applied after the picker is laid out. The picked value is kept in selectedDate
 * and handed to the listener when the done button is pressed. The setters for the title, the
 * initial date and the listener take effect only if called before the view is created. setEnabled
 * also works afterwards.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;

import java.util.Calendar;
import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;

public class PreOrderTimePickerDialog extends CancelableDialog {
    private SingleDateAndTimePicker picker;

    private Calendar initialCalendar;

    private Listener listener;

    @Nullable
    private Date selectedDate;

    /**
     * Zero means no custom title, and the header falls back to the special transport label.
     */
    private int titleResId;

    /**
     * Stored separately so setupPicker can apply a value set before the picker existed.
     */
    private boolean enabled;

    private boolean specialTransportMode;

    public void setTitleResId(int resId) {
        this.titleResId = resId;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Dialog dialog = getDialog();
        if (dialog == null) {
            return null;
        }

        Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }

        // The title feature has to be requested before the content view is attached, which happens
        // after onCreateView returns.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        View pickerDialogView = inflater.inflate(R.layout.layout_date_time_picker_dialog, container, false);

        // The minimum width is three quarters of the screen width; for example 1080 px gives 810.
        double dpw = ScreenUtils.getScreenWidth() * 0.75;
        pickerDialogView.setMinimumWidth((int) dpw);
        picker = pickerDialogView.findViewById(R.id.works_datetime);

        setupHeaderAndButtons(pickerDialogView);
        setupPicker();

        dialog.setOnShowListener(dialogInterface -> onShow(dialogInterface));
        dialog.setOnDismissListener(dialogInterface -> onDismiss(dialogInterface));
        dialog.setOnCancelListener(dialogInterface -> onCancel(dialogInterface));

        return pickerDialogView;
    }

    public void setInitialDate(Calendar date) {
        initialCalendar = date;
    }

    /**
     * Marks the dialog as opened for a special transport order.
     */
    public void setSpecialTransportMode(boolean specialTransportMode) {
        this.specialTransportMode = specialTransportMode;
    }

    public boolean isSpecialTransportMode() {
        return specialTransportMode;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Applies to the picker at once if it exists; otherwise setupPicker applies the stored value
     * later.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;

        if (picker != null) {
            picker.setEnabled(enabled);
        }
    }

    private void dismissDialog() {
        Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void setupPicker() {
        Context context = getContext();
        // Without a context the picker keeps its defaults and never reports changes to
        // onDateChanged.
        if (context == null) {
            return;
        }

        picker.addOnDateChangedListener((displayed, date) -> onDateChanged(displayed, date));
        picker.setEnabled(enabled);
        picker.setSelectorColor(ContextCompat.getColor(context, R.color.accent));

        // Five-minute steps, with day names shown and five rows visible at a time.
        picker.setStepMinutes(5);
        picker.setDisplayDays(true);
        picker.setVisibleItemCount(5);

        picker.setMinDate(MenuSelectPreOrderView.PickerDateBounds.getMinDate().getTime());
        picker.setMaxDate(MenuSelectPreOrderView.PickerDateBounds.getMaxDate(false).getTime());

        // Posted so that the date is selected after the picker has been laid out rather than
        // during setup.
        picker.post(() -> applyInitialDate());
        picker.invalidate();
    }

    private void setupHeaderAndButtons(View pickerDialogView) {
        Context context = getContext();
        if (context == null) {
            return;
        }

        TextView headerView = pickerDialogView.findViewById(R.id.header);
        if (titleResId != 0) {
            String title = context.getString(titleResId);
            // replace removes every colon, not only the trailing one; for example "Pickup time:"
            // becomes "Pickup time".
            if (title.endsWith(":")) {
                title = title.replace(":", "");
            }
            headerView.setText(title);
        } else {
            headerView.setText(R.string.special_transport_request_time_label);
        }

        headerView.setClickable(false);
        headerView.setFocusable(false);
        headerView.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        headerView.setTypeface(null, Typeface.BOLD);

        // The view with this id acts as the done button: it is labelled OK and confirms the
        // current selection.
        TextView doneButton = pickerDialogView.findViewById(R.id.cancel_button);
        doneButton.setText(R.string.app_ok);
        doneButton.setTextColor(ContextCompat.getColor(context, R.color.primary_text_color));
        doneButton.setTypeface(null, Typeface.BOLD);
        doneButton.setOnClickListener(v -> onDoneClick(v));
    }

    private void applyInitialDate() {
        Calendar calendar = (initialCalendar == null ? Calendar.getInstance() : initialCalendar);
        setPickerDate(calendar);
    }

    private void onDoneClick(View view) {
        if (listener != null) {
            // May pass null if no date has been recorded yet.
            listener.onTimeSelected(selectedDate);
        }

        active = false;
        dismissDialog();
    }

    private void onShow(DialogInterface dialogInterface) {
        active = true;
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
        active = false;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        super.onCancel(dialogInterface);
        active = false;
    }

    private void onDateChanged(String displayed, Date date) {
        Date minDate = MenuSelectPreOrderView.PickerDateBounds.getMinDate().getTime();
        Date maxDate = MenuSelectPreOrderView.PickerDateBounds.getMaxDate(false).getTime();
        // Both bounds are exclusive. A change exactly at the minimum or maximum is not stored, and
        // the previous selectedDate is kept. Bounds are fetched again on each change, so they can
        // move over time.
        if (date.compareTo(minDate) > 0 && date.compareTo(maxDate) < 0) {
            selectedDate = date;
        }
    }

    private void setPickerDate(Calendar calendar) {
        if (picker == null || calendar == null) {
            return;
        }

        Calendar minDate = MenuSelectPreOrderView.PickerDateBounds.getMinDate();
        Calendar maxDate = MenuSelectPreOrderView.PickerDateBounds.getMaxDate(false);

        // Clamps into the allowed range; for example an initial date earlier than the minimum
        // selects and records the minimum itself.
        if (calendar.compareTo(minDate) < 0) {
            calendar = minDate;
        } else if (calendar.compareTo(maxDate) > 0) {
            calendar = maxDate;
        }

        picker.selectDate(calendar);
        selectedDate = calendar.getTime();
    }

    public interface Listener {
        void onTimeSelected(Date date);
    }
}

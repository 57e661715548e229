/*
 * Shows the details of one road event, passed in through setEvent, in a full-width title-less
 * dialog with a close button. After the views are bound, four show methods each fill one view from
 * the event. Each of them skips its view when the event or the field it needs is missing, so an
 * unset event leaves only the layout's defaults. The event has to be set before the view is
 * created, because the views are filled only once, in onCreateView.
 */
package ru.zenrenix.taxophone.dialogs;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.roadevent.RoadEvent;

/**
 * Диалог, отображающий сведения о дорожном событии
 */
public class EventViewDialog extends BaseDialogs.BaseDialogFragment {
    private ImageView closeButton;

    private ImageView iconView;
    private TextView titleText;
    private TextView timeText;
    private TextView commentText;

    /**
     * Read only in onCreateView; changing it after the view exists does not update the dialog.
     */
    private RoadEvent event;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_road_eventview, container, true);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        bindViews(dialogView);

        setupCloseButton();

        showTitle();

        showIcon();

        showTime();

        showComment();

        return dialogView;
    }

    public void setEvent(RoadEvent event) {
        this.event = event;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = WindowManager.LayoutParams.MATCH_PARENT;
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    private void bindViews(View dialogView) {
        closeButton = dialogView.findViewById(R.id.close_dialog);

        iconView = dialogView.findViewById(R.id.event_icon);

        titleText = dialogView.findViewById(R.id.event_title);

        timeText = dialogView.findViewById(R.id.event_time);

        commentText = dialogView.findViewById(R.id.event_comment);
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void showComment() {
        if (event == null || TextUtils.isEmpty(event.getComment())) {
            return;
        }

        commentText.setText(event.getComment());
    }

    private void showTitle() {
        if (event == null || event.getRoadEventType() == null) {
            return;
        }

        // Both the title and the icon come from the event's road event type.
        titleText.setText(event.getRoadEventType().getName());
    }

    private void showTime() {
        if (event == null || event.getFinishTime() == null || getContext() == null) {
            return;
        }

        final Date finishTime = event.getFinishTime();
        final String direction = getContext().getString(R.string.road_event_finish_time);

        Locale locale = LocaleManager.getInstance().getCurrentLocale();
        // Time and date are formatted separately with the app's current locale and passed to the
        // finish-time string as its first and second arguments; for example, HH:mm renders five
        // past nine in the morning as 09:05.
        SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", locale);
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy", locale);
        String time = timeFormat.format(finishTime);
        String date = dateFormat.format(finishTime);

        String timeString = String.format(direction, time, date);
        timeText.setText(timeString);
    }

    private void showIcon() {
        if (event == null || event.getRoadEventType() == null) {
            return;
        }

        // The type supplies a drawable resource id, which is set directly on the image view.
        int icon = event.getRoadEventType().getIconResId();
        iconView.setImageResource(icon);
    }

    private void onCloseClick(View view) {
        getDialog().dismiss();
    }
}

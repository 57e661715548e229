/*
 * Lets the user create a road event by picking a type from a horizontal list, typing an optional
 * comment and saving it for the point passed through setPoint. All input is gathered in the
 * pending RoadEventRequest held by RoadEventRepository. Each handler reads that request, creates
 * it if absent, updates it and writes it back, so the type, comment and location can be set in any
 * order. Saving checks for a point with coordinates and a chosen type, adds the location, and
 * sends the pending event on an IO thread with the result on the main thread. Dismissal disposes
 * the send, notifies the listener and clears the pending event.
 */
package ru.zenrenix.taxophone.dialogs;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.disposables.Disposable;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.c.b.roadevents.RoadEventRepository;
import ru.zenrenix.taxophone.roadevent.RoadEventRequest;
import ru.zenrenix.taxophone.roadevent.RoadEventTypeItem;
import ru.zenrenix.taxophone.view.adapters.RoadEventTypesAdapter;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

/**
 * Диалог создания дорожного события
 */
public class CreateEventDialog extends BaseDialogs.BaseDialogFragment {
    private CreateEventListener listener;

    /**
     * Subscription of the send request; it is disposed on dismissal if still running.
     */
    private Disposable saveDisposable;

    private EditText commentInput;
    private ImageView closeButton;
    private RecyclerView recyclerView;
    private Button okButton;

    private RoadEventTypesAdapter adapter;
    /**
     * Set through setPoint; saving is refused while it is null or has no coordinates.
     */
    private MapGeoPosition selectedPoint;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View dialogView = LayoutInflater.from(getContext()).inflate(R.layout.dialog_road_create_event_view, container, true);

        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);

        bindViews(dialogView);

        return dialogView;
    }

    private void bindViews(View dialogView) {
        TextView header = dialogView.findViewById(R.id.event_dialog_header);
        header.setText(R.string.road_event_creation_dialog_title);

        closeButton = dialogView.findViewById(R.id.close_dialog);
        recyclerView = dialogView.findViewById(R.id.recycler);
        commentInput = dialogView.findViewById(R.id.comment);
        okButton = dialogView.findViewById(R.id.ok_button);

        // The adapter has to exist before setupRecycler attaches it, so setupAdapter must run
        // first.
        setupCloseButton();
        setupAdapter();
        setupRecycler();
        setupOkButton();
        setupCommentWatcher();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (saveDisposable != null && !saveDisposable.isDisposed()) {
            saveDisposable.dispose();
        }

        // Called on every dismissal, whether after a successful save, from the close button or in
        // any other way.
        if (listener != null) {
            listener.onFinished();
        }

        // Clears the shared pending request so that the next dialog does not start with this one's
        // type or comment.
        RoadEventRepository.getInstance().setPendingEvent(null);

        super.onDismiss(dialog);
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

    public void setPoint(MapGeoPosition point) {
        selectedPoint = point;
    }

    public void setListener(CreateEventListener listener) {
        this.listener = listener;
    }

    private void setupOkButton() {
        okButton.setText(android.R.string.ok);
        okButton.setOnClickListener(this::onSaveClick);
    }

    private void setupCommentWatcher() {
        commentInput.setHint(R.string.finish_order_comment_hint);

        // Each text change writes the trimmed text into the pending request, creating one if
        // needed; for example, typing "  pothole " stores "pothole".
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                RoadEventRequest data = RoadEventRepository.getInstance().getPendingEvent();
                if (data == null) {
                    data = new RoadEventRequest();
                }
                data.setComment(s.toString().trim());
                RoadEventRepository.getInstance().setPendingEvent(data);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener(this::onCloseClick);
    }

    private void setupAdapter() {
        adapter = new RoadEventTypesAdapter();
        // The same repository list is read again in onEventTypeSelected to map a clicked position
        // back to its type.
        adapter.setEvents(RoadEventRepository.getInstance().getEventTypes());
        adapter.refresh();
        adapter.setOnItemClickListener(this::onEventTypeSelected);
    }

    private void setupRecycler() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);
    }

    private void onEventTypeSelected(int position) {
        final List<RoadEventTypeItem> events = RoadEventRepository.getInstance().getEventTypes();
        // Positions outside the current list are ignored, as are clicks on an empty or null list.
        if (events == null || events.isEmpty() || position < 0 || position >= events.size()) {
            return;
        }

        RoadEventRequest data = RoadEventRepository.getInstance().getPendingEvent();
        RoadEventTypeItem event = events.get(position);

        if (event != null) {
            if (data == null) {
                data = new RoadEventRequest();
            }
            // Only the type id is stored, and adapter.refresh() then redraws the list after the
            // pending type has changed.
            data.setRoadEventTypeId(events.get(position).getId());
            RoadEventRepository.getInstance().setPendingEvent(data);
            adapter.refresh();
        }
    }

    private void onCloseClick(View view) {
        getDialog().dismiss();
    }

    private void onSaveClick(View view) {
        if (!validateInput()) {
            return;
        }

        // The location is written only after validation passes, so a refused save leaves the
        // pending request unchanged.
        applyPoint();
        saveEvent();
    }

    private boolean validateInput() {
        if (selectedPoint == null || !selectedPoint.hasCoordinates()) {
            showToast(R.string.road_event_creation_error_coords_not_selected);
            return false;
        }

        RoadEventRequest data = RoadEventRepository.getInstance().getPendingEvent();
        // A comment alone is not enough; the pending request must also carry an event type.
        if (data == null || !data.hasRoadEventType()) {
            showToast(R.string.road_event_creation_error_type_not_selected);
            return false;
        }

        return true;
    }

    private void applyPoint() {
        RoadEventRequest data = RoadEventRepository.getInstance().getPendingEvent();
        if (data == null) {
            data = new RoadEventRequest();
        }
        data.setLocation(selectedPoint);
        RoadEventRepository.getInstance().setPendingEvent(data);
    }

    private void saveEvent() {
        saveDisposable = RoadEventRepository
                .getInstance()
                .sendPendingEvent()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onSaveResult, this::onSaveError);
    }

    private void onSaveError(Throwable throwable) throws Exception {
        showToast(R.string.dialog_about_unable_to_cancel_order_title);
        Logger.getInstance().logException(throwable);
    }

    /**
     * A false result keeps the dialog open and shows an error toast; true hides the keyboard and
     * dismisses, which also clears the pending event through onDismiss.
     */
    private void onSaveResult(Boolean result) throws Exception {
        if (result) {
            hideKeyboard(commentInput);
            getDialog().dismiss();
        } else {
            showToast(R.string.dialog_about_unable_to_cancel_order_title);
        }
    }

    /**
     * Does nothing once the fragment has no context.
     */
    private void hideKeyboard(View v) {
        if (getContext() == null) {
            return;
        }

        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
    }

    private void showToast(@StringRes int message) {
        Toast.makeText(getContext(), message, Toast.LENGTH_SHORT).show();
    }

    public interface CreateEventListener {
        void onFinished();
    }
}

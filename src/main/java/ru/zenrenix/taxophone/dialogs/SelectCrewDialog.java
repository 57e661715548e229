/*
 * Shows the selected crew in an untitled, transparent-backed dialog and lets the user start an
 * order with it or close it. setCrew stores the crew here and in the shared OrderManager and must
 * precede view creation, because onCreateView passes it to the car info view and the create
 * button's state depends on it. Starting an order regenerates the order id, locks the button in
 * progress and marks OrderManager busy before notifying the Listener; closing clears the crew in
 * OrderManager.
 */
package ru.zenrenix.taxophone.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.dialogs.BaseDialogs.BaseDialogFragment;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.CarInfoView;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

public class SelectCrewDialog extends BaseDialogFragment {

    private Listener listener;
    /**
     * True from the window's show event until onDismiss; read through isShown.
     */
    private boolean shown;

    private Crew crew;

    private ImageView closeButton;
    private TextView crewInfoHeader;
    private CarInfoView carInfoView;
    private FooterButtonView createOrderButton;

    /**
     * The click listener is removed before notifying, so repeat taps cannot start a second order;
     * the button stays in progress until onCreateView runs setupCreateButton again.
     */
    private void onCreateOrderClick(View sender) {
        if (crew != null) {
            OrderManager.getInstance().regenerateOrderId();
            createOrderButton.setClickListener(null);
            createOrderButton.setInProgress(true);
            OrderManager.getInstance().setBusy(true);

            if (listener != null) {
                listener.onCreateOrder();
            }
        } else {
            // Reached only if crew became null after the click listener was attached; the user
            // gets a long toast instead of an order.
            Toast.makeText(getContext(), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_LONG).show();
        }
    }

    private void bindViews(View root) {
        crewInfoHeader = root.findViewById(R.id.crew_info_header);
        closeButton = root.findViewById(R.id.close_dialog);
        createOrderButton = root.findViewById(R.id.create_order);
    }


    private void onDialogShown(DialogInterface dlg) {
        shown = true;
    }

    private void onCloseClick(View sender) {

        // Undoes what setCrew stored in OrderManager, so a closed dialog leaves no selection
        // behind; the local crew field is kept.
        OrderManager.getInstance().setCrew(null);

        dismiss();
    }

    private void setupCloseButton() {
        closeButton.setOnClickListener((view) -> {
            onCloseClick(view);
        });
    }

    private void setupCreateButton() {
        createOrderButton.setText(R.string.create_order_btn_text);
        // With a null crew the button shows its text but is disabled and gets no click listener.
        createOrderButton.setEnabled(crew != null);
        createOrderButton.setInProgress(false);
        createOrderButton.setTextColor(R.color.accent_button_text_color);
        if (crew != null) {
            createOrderButton.setClickListener((view) -> {
                onCreateOrderClick(view);
            });
        }
    }

    private void bindCrewTypeTitle() {
        if (crew != null) {
            // The crew type is looked up by the crew's group id; if none is found or it has no
            // name, the header keeps its layout text.
            CrewType crewType = CrewTypeManager.getInstance().findById(crew.getCrewGroupId());

            if (crewType != null && crewType.getName() != null) {
                crewInfoHeader.setText(crewType.getName());
            }
        }
    }

    private void setupViews() {
        bindCrewTypeTitle();
        setupCloseButton();
        setupCreateButton();
    }

    public boolean isShown() {
        return shown;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void setCrew(Crew crew) {
        this.crew = crew;

        OrderManager.getInstance().setCrew(crew);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view;

        Dialog dialog = getDialog();
        if (dialog == null) return null;

        Window window = dialog.getWindow();
        if (window == null) return null;

        dialog.setOnShowListener((d) -> {
            onDialogShown(d);
        });
        // The title feature has to be turned off before content is added, and the transparent
        // background lets the inflated layout draw its own frame.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        view = inflater.inflate(R.layout.layout_select_crew_dialog, container, false);

        carInfoView = view.findViewById(R.id.car_info_view);
        carInfoView.setDisplayType(CarInfoView.DisplayType.SELECT);
        carInfoView.setSelectedCrew(crew);

        bindViews(view);
        setupViews();

        return view;
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

        shown = false;

        if (carInfoView != null) {
            // Cleanup runs before the listener and super call, so the car info view is cleared
            // before the host reacts.
            carInfoView.clearDisposable();
        }

        if (listener != null) {
            listener.onDismissed();
        }

        super.onDismiss(dialog);
    }

    @Override
    public void onResume() {
        super.onResume();

        // 80% of the screen width, height wraps the content
        if (getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // On a 1080 px wide screen, 1080 × 0.8 = 864.0, cast to 864; on 1079 px the cast
            // truncates 863.2 to 863.
            params.width = (int) ((ScreenUtils.getScreenWidth() * 0.8));
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            // Back presses and outside touches then leave the dialog open and onCloseClick
            // dismisses it; without a window this step is skipped and the dialog stays cancelable.
            getDialog().setCancelable(false);
        }

        if (listener != null) {
            listener.onResumed();
        }
    }

    public interface Listener {

        void onResumed();

        void onDismissed();

        void onCreateOrder();

    }

}

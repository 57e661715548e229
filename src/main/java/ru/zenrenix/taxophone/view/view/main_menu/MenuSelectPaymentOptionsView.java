/*
 * Lays out a client type selector, a referral or promo code field and a payment options list, and
 * turns their callbacks into PaymentOptionsListener calls. setupViews wires the three child views
 * to this object once, from each constructor. onViewShown runs when the view is shown, from
 * onResume and after a client type is picked. It refreshes the referral field, the options list
 * and the client type button from the current ClientManager state. destroy calls
 * unsubscribeClients on the client type view.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.view.view.PaymentOptionsListView;
import ru.zenrenix.taxophone.view.view.order.model.DisplayLocation;
import ru.zenrenix.taxophone.view.view.order.model.ScreenType;

/**
 * Payment options screen for the menu; passes events from its child views on to one
 * PaymentOptionsListener, and each call is dropped while no listener is set.
 */
public class MenuSelectPaymentOptionsView extends DestroyableView implements PaymentOptionsListView.PaymentOptionsListener,
        ReferralEditTextView.ReferralListener,
        ClientTypeHorizontalListView.ClientTypeListener {

    private PaymentOptionsListView paymentOptionsList;
    private ReferralEditTextView referralEdit;
    private PaymentOptionsListener listener;
    private ClientTypeHorizontalListView clientTypeButton;

    public MenuSelectPaymentOptionsView(Context context) {
        super(context);
        setupViews();
    }

    public MenuSelectPaymentOptionsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public MenuSelectPaymentOptionsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    /**
     * Fixes each child's mode: the client type view is selectable, the referral field uses its
     * IN_MENU state and the list uses MAIN_SCREEN; all three report back to this view.
     */
    private void setupViews() {
        final View container = LayoutInflater
                .from(getContext())
                .inflate(R.layout.layout_main_activity_menu_payment_options_view, this, true);

        clientTypeButton = container.findViewById(R.id.client_type_button);
        clientTypeButton.setSelectable(true);
        clientTypeButton.setListener(this);

        referralEdit = container.findViewById(R.id.payment_options_referral_edit);
        referralEdit.setListener(this);
        referralEdit.setState(DisplayLocation.IN_MENU);

        paymentOptionsList = container.findViewById(R.id.payment_options_list);
        paymentOptionsList.setViewState(ScreenType.MAIN_SCREEN);
        paymentOptionsList.setListener(this);
    }

    private void setClientTypeButtonVisibility(boolean visible) {
        clientTypeButton.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * A touch-down reported by a child is forwarded as onBackRequested.
     */
    @Override
    public void onTouchDown() {
        if (listener == null) {
            return;
        }

        listener.onBackRequested();
    }

    /**
     * A touch-up is forwarded as onReferralRequested.
     */
    @Override
    public void onTouchUp() {
        if (listener == null) {
            return;
        }

        listener.onReferralRequested();
    }

    /**
     * Skipping payment is ignored, so nothing reaches the listener.
     */
    @Override
    public void onPaymentSkipped() { }

    /**
     * An options change and an applied referral code both reach the listener as
     * onPaymentOptionSelected.
     */
    @Override
    public void onOptionsChanged() {
        if (listener == null) {
            return;
        }

        listener.onPaymentOptionSelected();
    }

    /**
     * A declined agreement is forwarded as onClientTypeChanged.
     */
    @Override
    public void onAgreementDeclined() {
        if (listener == null) {
            return;
        }

        listener.onClientTypeChanged();
    }

    /**
     * The client type button is shown only when ClientManager.hasMultipleClients() is true, and it
     * is hidden with GONE otherwise.
     */
    @Override
    public void onViewShown() {
        updateReferralVisibility();
        paymentOptionsList.refreshItems();
        setClientTypeButtonVisibility(ClientManager.getInstance().hasMultipleClients());
    }

    /**
     * Calls unsubscribeClients only if the client type view was found.
     */
    @Override
    public void destroy() {
        if (clientTypeButton != null) {
            clientTypeButton.unsubscribeClients();
        }
    }

    @Override
    public void onItemSelected() {
        // A client type change refreshes the whole screen, referral field and options included,
        // before onPaymentOptionsReady fires.
        onViewShown();
        // Unlike the other callbacks, the refresh above runs even with no listener set; only this
        // notification is skipped.
        if (listener != null) {
            listener.onPaymentOptionsReady();
        }
    }

    @Override
    public void onReferralApplied() {
        if (listener == null) {
            return;
        }

        listener.onPaymentOptionSelected();
    }

    /**
     * onPaymentOptionsReady follows a client type pick after the screen has been refreshed; the
     * other calls mirror child events.
     */
    public interface PaymentOptionsListener {
        void onClientTypeChanged();
        void onPaymentOptionSelected();
        void onBackRequested();
        void onReferralRequested();
        void onPaymentOptionsReady();
    }

    /**
     * Delegates to startAddingCard on the options list and refreshes nothing else.
     */
    public void refreshPaymentOptions() {
        paymentOptionsList.startAddingCard();
    }

    /**
     * The field is hidden when the client cannot use promo codes and either cannot use referral
     * codes or the build is a debug build; a null client counts as neither. Example: promo false,
     * referral true, debug false shows it; the same with debug true hides it; promo true shows it
     * in every case.
     */
    public void updateReferralVisibility() {
        ClientInfo client = ClientManager.getInstance().getCurrentClient();
        boolean canUsePromoCodes = client != null && client.isCanUsePromoCodes();
        boolean canUseReferrals = client != null && client.isCanUseReferralCodes();
        boolean isDebugBuild = IntegrationManager.getInstance().isDebugBuild();

        if (!canUsePromoCodes && (!canUseReferrals || isDebugBuild)) {
            referralEdit.setVisibility(GONE);
        } else {
            // onBind runs before the field becomes visible, so the field is bound each time it is
            // shown.
            referralEdit.onBind();
            referralEdit.setVisibility(VISIBLE);
        }
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    /**
     * Called when the page resumes: it is set up again as when it is shown.
     */
    public void onResume() {
        onViewShown();
    }
}

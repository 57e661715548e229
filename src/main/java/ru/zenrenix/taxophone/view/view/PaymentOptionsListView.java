/*
 * Builds a vertical list of payment choices inside one LinearLayout: bonus, cashless, cash,
 * add-card, one row per saved card, and Google Pay. The rows both show and change the shared
 * PaymentOptions held by the PaymentManager singleton. A click changes the selection there, then
 * refreshPaymentOptions redraws the row icons and notifies the PaymentOptionsListener. Attaching
 * starts a delayed card load behind a progress dialog, and its result rebuilds the whole list.
 * Adding and deleting cards show a placeholder row while PaymentManager subjects report progress.
 * Every RxJava subscription goes into one CompositeDisposable, cleared on detach, and setViewState
 * must be called before any rows are built.
 */
package ru.zenrenix.taxophone.view.view;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import io.reactivex.disposables.CompositeDisposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.dialogs.CardAgreementDialog;
import ru.zenrenix.taxophone.dialogs.DeleteCardDialog;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentModel;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.FinishOrderActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.ScreenType;

public class PaymentOptionsListView extends BaseView implements DeleteCardDialog.DeleteCardListener {

    /**
     * Handle of the delayed card load; kept apart from the composite so dismissing the progress
     * dialog can cancel just this load.
     */
    private io.reactivex.disposables.Disposable timerDisposable;

    /**
     * Receives selection changes; refreshPaymentOptions calls it without a null check, so it must
     * be set before the user can pick a row.
     */
    private PaymentOptionsListener listener;

    // Guards against re-entrant rebuilding of the card items
    private boolean updatingCards = false;
    private final CompositeDisposable disposables = new CompositeDisposable();
    /**
     * Rows for saved cards only, in the same order as cards, so bindCardItems can pair them by
     * index.
     */
    private final List<PaymentOptionsItemView> cardItemViews = new ArrayList<>();
    /**
     * Rows whose dividers updateDividers manages, in display order; the card-updating placeholder
     * is never added here.
     */
    private final List<PaymentOptionsItemView> allItemViews = new ArrayList<>();
    private LinearLayout container;

    private PaymentOptionsItemView bonusItem;
    private PaymentOptionsItemView cashItem;
    private PaymentOptionsItemView addCardItem;
    private PaymentOptionsItemView updatingCardsItem;
    private PaymentOptionsItemView googlePayItem;
    private PaymentOptionsItemView cashlessItem;

    /**
     * Cards last read from PaymentManager.getPaymentResults in reloadCards.
     */
    private List<SavedCard> cards = new ArrayList<>();
    /**
     * Card picked for removal, held until the delete dialog reports confirmation.
     */
    private SavedCard cardToDelete;
    private ProgressDialog progressDialog;
    /**
     * Payment type at construction time, compared on detach to decide whether tracking is enabled.
     */
    private String initialSelection;

    /**
     * Screen this list is shown on; rows are built and redrawn differently for the main and
     * finish-order screens.
     */
    private ScreenType viewState;

    /**
     * Both constructors run initView, so every instance reads PaymentManager and reports a
     * tracking event as soon as it is created.
     */
    public PaymentOptionsListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    public PaymentOptionsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public void setListener(PaymentOptionsListener listener) {
        this.listener = listener;
    }

    public void setViewState(ScreenType viewState) {
        this.viewState = viewState;
    }

    @Override
    public void onCardDeleteConfirmed() {
        // Hands the card chosen in onRemoveCardClicked to PaymentManager, swaps the card rows for
        // a progress row and waits for the binding subject to report the result.
        PaymentManager.getInstance().bindCardAsync(cardToDelete);
        showUpdatingCardsItem();
        getDeletingCardUpdates();
    }

    @Override
    protected void onDetachedFromWindow() {
        // The current type is read before the subscriptions are cleared; tracking is enabled only
        // if the user ended on a different payment type than the one captured in initView.
        PaymentManager paymentManager = PaymentManager.getInstance();
        String selectedPaymentType = paymentManager.getPaymentOptions().getPaymentType();
        TrackingFacade.getInstance().setEnabled(!selectedPaymentType.equals(initialSelection));
        // Drops every pending load and subject subscription so no callback touches this view after
        // it leaves the window.
        disposables.clear();
        dismissProgressDialog();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Card loading starts only once the view is attached, and the matching clear happens in
        // onDetachedFromWindow.
        loadCardsWithTimeout();
    }

    @Override
    public void refreshItems() {
        // Rebuilds from scratch: the container and allItemViews are emptied first so rows from an
        // earlier pass are not doubled. In this class it runs after card loading succeeds or
        // fails.
        container.removeAllViews();
        allItemViews.clear();

        // The add order is the display order. Card rows come from updateCardsStatus, so they land
        // after the add-card row and before Google Pay.
        addBonusItem();
        addCashlessItem();
        addCashItem();
        addAddCardItem();
        updateCardsStatus();
        addGooglePayItem();

        // Redraw runs after all rows exist, because dividers depend on the final allItemViews
        // size.
        updateAllItems();
        loadBonusBalance();
    }

    /**
     * Public entry point for adding a card: marks loading in PaymentManager, shows the
     * placeholder, listens for the result and scrolls so the placeholder is visible.
     */
    public void startAddingCard() {
        PaymentManager.getInstance().startCardsLoading();
        showUpdatingCardsItem();
        getAddingCardUpdates();
        scrollToBottom();
    }

    /**
     * Every emission of the cards subject rebuilds the card rows. Only a true result shows the
     * success toast and re-enables the add-card row; false just reloads.
     */
    private void onAddCardResult(final boolean result) {
        reloadCards();
        if (result) {
            Toast.makeText(getContext(), R.string.activity_add_card_success, Toast.LENGTH_SHORT).show();
            setAddCardItemState(true);
        }
    }

    /**
     * Inactive means a grey icon, a grey plus sign and no clicks. This blocks repeat taps while a
     * request is running. Does nothing when the add-card row was not built, which happens when
     * cards are not required or the payment is by entity card.
     */
    private void setAddCardItemState(final boolean active) {
        if (addCardItem != null) {
            addCardItem.setTitle(R.string.select_payment_options_add_card);
            if (active) {
                addCardItem.setIcon(ResourceUtils.getDrawable(R.drawable.ic_add_card), false, false);
                addCardItem.setActiveTitle(true);
                addCardItem.setCheckIcon(ResourceUtils.getActiveCheckIcon(R.drawable.icon_plus_button_active));
                addCardItem.setClickable(true);
            } else {
                addCardItem.setIcon(ResourceUtils.getDisabledDrawable(R.drawable.ic_add_card,
                        R.color.icon_disabled_color), false, false);
                addCardItem.setActiveTitle(false);
                addCardItem.setCheckIcon(ResourceUtils.getDisabledCheckIcon(R.drawable.icon_plus_button_active,
                        R.color.footer_button_view_disabled_color));
                addCardItem.setClickable(false);
            }
        }
    }

    /**
     * On failure the card rows are still rebuilt from PaymentManager, so the list matches whatever
     * state it holds. The add-card row is then made clickable again.
     */
    private void onAddCardError(Throwable error) {
        reloadCards();

        Toast.makeText(getContext(), R.string.activity_add_card_error, Toast.LENGTH_SHORT).show();

        Logger.getInstance().logException(error);

        setAddCardItemState(true);
    }

    /**
     * Unlike the add-card path, no row state changes here; only the list is reloaded and the error
     * reported.
     */
    private void onDeleteCardError(Throwable error) {
        reloadCards();

        Toast.makeText(getContext(), R.string.activity_delete_card_error, Toast.LENGTH_SHORT).show();

        Logger.getInstance().logException(error);
    }

    private void requestAddCard() {
        // Requests card data from PaymentManager with a CardForGate built from four empty strings;
        // the reply is routed by onPaymentResponse.
        CardForGate paymentModel = new CardForGate("", "", "", "");
        io.reactivex.disposables.Disposable paymentDisposable = PaymentManager.getInstance().requestCardInfo(paymentModel)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(response -> onPaymentResponse(response), error -> onPaymentError(error));

        disposables.add(paymentDisposable);
    }

    /**
     * In production mode a CardForGate or SavedCard reply opens the agreement dialog. Outside
     * production, a CardForGate calls onAgreementDeclined and a SavedCard does nothing. Any other
     * model type is ignored in both modes.
     */
    private void onPaymentResponse(PaymentModel paymentModel) throws Exception {
        if (paymentModel instanceof CardForGate) {
            if (!PaymentManager.getInstance().isProductionMode()) {
                listener.onAgreementDeclined();
                return;
            }
        } else if (paymentModel instanceof SavedCard) {
            if (!PaymentManager.getInstance().isProductionMode()) {
                return;
            }
        } else {
            return;
        }

        showCardAgreementDialog();
    }

    /**
     * Errors take the same split as a CardForGate reply: dialog in production, onAgreementDeclined
     * otherwise. The error is logged in both cases.
     */
    private void onPaymentError(Throwable error) throws Exception {
        if (PaymentManager.getInstance().isProductionMode()) {
            showCardAgreementDialog();
        } else {
            listener.onAgreementDeclined();
        }

        Logger.getInstance().logException(error);
    }

    /**
     * The dialog is cancelable, so backing out of it disposes the delayed load. The list is then
     * not rebuilt by this load.
     */
    private void onProgressDismissed(DialogInterface dialog) {
        dismissProgressDialog();
        disposeTimer();
    }

    private void getAddingCardUpdates() {
        // Subscribes to the cards subject, which may emit several times; each emission reloads the
        // card rows.
        io.reactivex.disposables.Disposable updateDisposable = PaymentManager.getInstance().getCardsSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(isSuccess -> onAddCardResult(isSuccess), error -> onAddCardError(error));

        disposables.add(updateDisposable);
    }

    /**
     * Any value from the binding subject is treated as a successful deletion; the Boolean itself
     * is not read.
     */
    private void onCardDeleted(Boolean deleted) throws Exception {
        onCardDeleteSuccess();
    }

    private void getDeletingCardUpdates() {
        io.reactivex.disposables.Disposable updateDisposable = PaymentManager.getInstance().getBindingSubject()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(boundCard -> onCardDeleted(boundCard), error -> onDeleteCardError(error));

        disposables.add(updateDisposable);
    }

    /**
     * After deletion the selection falls back to cash, then the full refresh path runs so icons
     * and the listener both see the change.
     */
    private void onCardDeleteSuccess() {
        reloadCards();
        PaymentManager.getInstance().getPaymentOptions().selectCash();
        refreshPaymentOptions();
        Toast.makeText(getContext(), R.string.activity_delete_card_success, Toast.LENGTH_SHORT).show();
    }

    private void initView() {
        // Inflates into this view (attachToRoot true), so the returned root is this view and the
        // container is looked up inside it.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_payment_options_list_view,
                this, true);
        container = rootView.findViewById(R.id.payment_options_list_layout);
        initialSelection = PaymentManager.getInstance().getPaymentOptions().getPaymentType();
        TrackingFacade.getInstance().trackPaymentMethodShown();
        createProgressDialog();
    }

    /**
     * Card rows are not redrawn here; callers that need them redrawn also call bindCardItems.
     */
    private void updateAllItems() {
        updateBonusItem();
        updateCashlessItem();
        updateCashItem();
        updateGooglePayItem();
        updateDividers();
    }

    // Every item except the last one gets a divider
    private void updateDividers() {
        // Example: with four rows, indices 0 to 2 show a divider and index 3 does not.
        if (!allItemViews.isEmpty()) {
            int size = allItemViews.size();
            for (int i = 0; i < size; i++) {
                PaymentOptionsItemView view = allItemViews.get(i);
                if (view != null) {
                    view.setDividerVisible(i < size - 1);
                }
            }
        }
    }

    private void updateCashItem() {
        // Skipped for entity card payments because addCashItem builds no cash row then, so
        // cashItem would be missing or stale.
        if (!PaymentManager.getInstance().isEntityCardPayment()) {
            boolean cashSelected = PaymentManager.getInstance().getPaymentOptions().isCashPayment();
            cashItem.setIcon(cashSelected ? ResourceUtils.getDrawable(R.drawable.ic_cash) :
                    ResourceUtils.getDisabledDrawable(R.drawable.ic_cash, R.color.icon_disabled_color), false, false);
            cashItem.setActiveTitle(cashSelected);
            cashItem.setCheckIcon(cashSelected ? ResourceUtils.getActiveCheckIcon(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));
        }
    }

    private void updateBonusItem() {
        // The row is hidden whenever payment is not allowed, whatever the screen.
        boolean paymentAllowedForOrder = PaymentManager.getInstance().isPaymentAllowed();
        bonusItem.setVisibility(paymentAllowedForOrder ? View.VISIBLE : View.GONE);

        if (paymentAllowedForOrder) {
            // viewState must be set by now, since equals is called on it. On the main screen the
            // row acts as a checkbox driven by isCardSaveEnabled. On the finish-order screen it is
            // hidden. Any other screen leaves it visible with its previous look.
            if (viewState.equals(ScreenType.MAIN_SCREEN)) {
                boolean isChecked = PaymentManager.getInstance().getPaymentOptions().isCardSaveEnabled();
                bonusItem.setIcon(isChecked ? ResourceUtils.getDrawable(R.drawable.ic_bonus)
                                : ResourceUtils.getDisabledDrawable(R.drawable.ic_bonus, R.color.icon_disabled_color),
                        false, false);
                bonusItem.setCheckIcon(isChecked ? ResourceUtils.getActiveCheckIcon(R.drawable.icon_chek_active) : ContextCompat.getDrawable(getContext(), R.drawable.icon_chek_inactive));
                bonusItem.setActiveTitle(isChecked);
                bonusItem.setActiveAmount(isChecked);
            } else if (viewState.equals(ScreenType.FINISH_ORDER_SCREEN)) {
                bonusItem.setVisibility(View.GONE);
            }
        }
    }

    private void updateCashlessItem() {
        // Visibility comes from isCashlessCardAvailable. The row counts as selected for both plain
        // cashless and the cashless-plus-cash mode.
        boolean cashlessAllowed = PaymentManager.getInstance().isCashlessCardAvailable();

        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        boolean cashlessSelected = paymentOptions.isCashless() || paymentOptions.isCashlessNCash();

        cashlessItem.setVisibility(cashlessAllowed ? View.VISIBLE : View.GONE);
        cashlessItem.setIcon(cashlessSelected ? ResourceUtils.getDrawable(R.drawable.ic_beznal) :
                ResourceUtils.getDisabledDrawable(R.drawable.ic_beznal, R.color.icon_disabled_color), false, true);
        cashlessItem.setActiveTitle(cashlessSelected);
        cashlessItem.setCheckIcon(cashlessSelected ? ResourceUtils.getActiveCheckIcon(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));
    }

    private void updateGooglePayItem() {
        // googlePayItem is checked for null because addGooglePayItem builds it only after cards
        // are loaded.
        if (PaymentManager.getInstance().isPaymentAllowedForOrder() && googlePayItem != null) {
            boolean gpayPaymentSelected = PaymentManager.getInstance().getPaymentOptions().isGPayPayment();
            googlePayItem.setActiveTitle(gpayPaymentSelected);
            googlePayItem.setCheckIcon(gpayPaymentSelected ? ResourceUtils.getActiveCheckIcon(R.drawable.icon_radio_button_active) :
                    ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));

            googlePayItem.setIcon(gpayPaymentSelected ? ContextCompat.getDrawable(getContext(), R.drawable.ic_google_pay_mark_800_gray)
                            : ResourceUtils.getColoredDrawable(R.drawable.ic_google_pay_mark_800_gray, R.color.icon_disabled_color, Color.parseColor("#FFFFFF")),
                    true, false);
        }
    }

    private void refreshPaymentOptions() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        // Change is recalculated only when the options are not yet ready to pay.
        if (!paymentOptions.isReadyToPay()) {
            paymentOptions.recalculateChange();
        }

        // On the finish-order screen with the payment flow enabled, the listener is told to skip
        // instead of redrawing rows. onOptionsChanged fires in both branches.
        if (viewState.equals(ScreenType.FINISH_ORDER_SCREEN) && paymentManager.isPaymentFlowEnabled()) {
            listener.onPaymentSkipped();
        } else {
            updateAllItems();
            bindCardItems();
        }

        listener.onOptionsChanged();
    }

    private void addGooglePayItem() {
        // Google Pay is offered only when payment is allowed for the order and cards have finished
        // loading.
        if (PaymentManager.getInstance().isPaymentAllowedForOrder() && PaymentManager.getInstance().isCardsLoaded()) {
            googlePayItem = new PaymentOptionsItemView(getContext());
            googlePayItem.setTitle("Google Pay");
            googlePayItem.setRemoveCardImageVisibility(false);

            googlePayItem.setClickListener(PaymentOptionsListView.this::onGooglePayClicked);
            container.addView(googlePayItem);

            boolean googlePaySelected = PaymentManager.getInstance().getPaymentOptions().isGPayPayment();
            googlePayItem.setActiveTitle(googlePaySelected);

            allItemViews.add(googlePayItem);
        }
    }

    private void onGooglePayClicked(View view) {
        // Selecting Google Pay needs an auth token; without one only a toast is shown and the
        // selection is unchanged.
        if (!AuthRepository.getInstance().hasToken()) {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
        } else {
            PaymentManager paymentManager = PaymentManager.getInstance();
            PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

            paymentOptions.selectGPay();

            refreshPaymentOptions();
        }
    }

    private void loadCardsWithTimeout() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        // Loads only when cards are still missing, are required, and the user has a token;
        // otherwise attaching starts no load and shows no dialog.
        if (!paymentManager.isCardsLoaded() && paymentManager.isCardsRequired()
                && AuthRepository.getInstance().hasToken()) {
            showProgressDialog();

            // The timer delays the load by getTimeOut: 2000 ms on the finish-order activity, 1000
            // ms elsewhere. Success and failure both rebuild the list on the main thread.
            timerDisposable = io.reactivex.Completable.timer(getTimeOut(), TimeUnit.MILLISECONDS)
                    .andThen(paymentManager.loadCards(false))
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(savedCards -> onCardsLoaded(savedCards), error -> onCardsLoadError(error));
            disposables.add(timerDisposable);
        }
    }

    private void onAddCardClicked(PaymentManager paymentManager, View v) {
        // getRetryCount serves as the card limit. Example: with a limit of 3, a user with 3 cards
        // gets the limit toast and one with 2 proceeds; a limit of 0 never blocks.
        int maxCardCount = paymentManager.getRetryCount();

        // A limit of 0 means no limit
        if (maxCardCount != 0 && paymentManager.getCardCount() >= maxCardCount) {
            Toast.makeText(getContext(), R.string.activity_add_card_limit, Toast.LENGTH_SHORT).show();
        } else {
            // The row is disabled before the request so a second tap cannot start another one.
            // Each exit path that ends the attempt re-enables it.
            setAddCardItemState(false);
            addCardOrAuthorize();
        }
    }

    private void onBonusClicked(View view) {
        // Only the bonus row is redrawn and the listener is not notified, because this toggle does
        // not go through refreshPaymentOptions.
        PaymentManager.getInstance().getPaymentOptions().toggleCardSave();
        updateBonusItem();
    }

    private void onCardClicked(SavedCard savedCard, View view) {
        // Selection is by card id, so refreshPaymentOptions redraws every card row from
        // isSelectedCard.
        PaymentManager.getInstance().getPaymentOptions().selectCard(savedCard.getId());
        refreshPaymentOptions();
    }

    private void onRemoveCardClicked(final SavedCard savedCard, View view) {
        cardToDelete = savedCard;
        // Assumes the view lives in a FragmentActivity, since the dialog needs its support
        // fragment manager. The same cast is used for the agreement dialog.
        FragmentActivity activity = (FragmentActivity) getContext();
        DeleteCardDialog deleteCardDialog = new DeleteCardDialog();
        deleteCardDialog.setListener(this);
        deleteCardDialog.show(activity.getSupportFragmentManager(), "CARD_DELETE_DIALOG_TAG");
    }

    private void onCashClicked(View view) {
        PaymentManager.getInstance().getPaymentOptions().selectCash();
        refreshPaymentOptions();
    }

    private void onCashlessClicked(View view) {
        PaymentManager.getInstance().getPaymentOptions().selectCashless();
        refreshPaymentOptions();
    }

    private void scrollToBottom() {
        // Scrolls only when the container's direct parent is a ScrollView. The 500 ms delay gives
        // the newly added placeholder time to be laid out before jumping to the bottom.
        if (container.getParent() instanceof ScrollView) {
            ScrollView scrollView = ((ScrollView) container.getParent());
            scrollView.postDelayed(() -> scrollView.fullScroll(ScrollView.FOCUS_DOWN), 500);
        }
    }

    private void removeCardItems() {
        // Removes the placeholder and card rows from the container only; allItemViews is left
        // untouched.
        container.removeView(updatingCardsItem);
        for (View view : cardItemViews) {
            container.removeView(view);
        }
        cardItemViews.clear();
    }

    private void showUpdatingCardsItem() {
        // Replaces any card rows and an older placeholder, so at most one placeholder is shown.
        // The new one is appended at the end of the container as it stands now.
        removeCardItems();

        updatingCardsItem = new PaymentOptionsItemView(getContext());
        updatingCardsItem.setIcon(ResourceUtils.getDisabledDrawable(R.drawable.ic_bank_card,
                R.color.icon_disabled_color), false, false);
        updatingCardsItem.setTitle(R.string.select_payment_options_updating_cards);
        updatingCardsItem.setActiveTitle(false);
        // The placeholder shows a progress indicator and has no remove button. It is not tracked
        // in allItemViews, so updateDividers never changes it.
        updatingCardsItem.setCardProgress(true);
        updatingCardsItem.setRemoveCardImageVisibility(false);
        container.addView(updatingCardsItem);
    }

    private void onCardsLoaded(List savedCards) throws Exception {
        // The dialog is closed first; its dismiss listener also disposes the timer, which has
        // already finished here.
        dismissProgressDialog();
        refreshItems();
    }

    private void onCardsLoadError(Throwable error) throws Exception {
        dismissProgressDialog();
        Logger.getInstance().logException(error);
        refreshItems();

        // After a failed load the list is still rebuilt, but the add-card row is hidden so no card
        // can be added without a loaded list.
        if (addCardItem != null && addCardItem.getVisibility() == View.VISIBLE) {
            addCardItem.setVisibility(View.GONE);
        }
    }

    private void showCardAgreementDialog() {
        CardAgreementDialog cardAgreementDialog = new CardAgreementDialog();
        // Not cancelable by touch or back, so the user must answer through the listener callbacks.
        cardAgreementDialog.setCancelable(false);
        cardAgreementDialog.setListener(getCardAgreementDialogListener());

        FragmentActivity activity = (FragmentActivity) getContext();
        cardAgreementDialog.show(activity.getSupportFragmentManager(), null);
    }

    private CardAgreementDialog.CardAgreementListener getCardAgreementDialogListener() {
        return new CardAgreementDialog.CardAgreementListener() {
            // Cancelling re-enables the add-card row that onAddCardClicked disabled.
            @Override
            public void onCancelled() {
                setAddCardItemState(true);
            }

            @Override
            public void onAgreed() {
                // Agreeing calls the listener's onAgreementDeclined callback, and only when a
                // listener is set.
                if (listener != null) {
                    listener.onAgreementDeclined();
                }
            }
        };
    }

    private void updateCardsStatus() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        // No card rows are built when cards are not required or the payment is by entity card.
        if (!paymentManager.isCardsRequired() || paymentManager.isEntityCardPayment()) {
            return;
        }

        // If an add or delete is still running from earlier, the placeholder is shown again and
        // the matching subject is subscribed to again. Otherwise the rows come straight from
        // PaymentManager.
        if (paymentManager.isCardsLoading()) {
            showUpdatingCardsItem();
            getAddingCardUpdates();
        } else if (paymentManager.isBindingInProgress()) {
            showUpdatingCardsItem();
            getDeletingCardUpdates();
        } else {
            reloadCards();
        }
    }

    private void reloadCards() {
        if (updatingCards) {
            return;
        }
        updatingCards = true;

        // The card list is replaced wholesale, then one row is built per card in the same order so
        // bindCardItems can match them by index.
        cards = PaymentManager.getInstance().getPaymentResults();

        removeCardItems();

        for (int i = 0; i < cards.size(); i++) {
            SavedCard savedCard = cards.get(i);
            addCardItem(savedCard);
        }

        bindCardItems();

        updatingCards = false;
    }

    private void loadBonusBalance() {
        // Both rows show progress until client data arrives. On error the failure is only logged
        // and both rows keep their progress state.
        bonusItem.setBonusProgress(true);
        cashlessItem.setBonusProgress(true);

        io.reactivex.disposables.Disposable paymentDisposable = ClientManager.getInstance().loadClientsFromServer()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(clientInfos -> onBonusLoaded(clientInfos), error -> Logger.getInstance().logException(error));

        disposables.add(paymentDisposable);
    }

    private void showProgressDialog() {
        // Show and dismiss both check current state, so repeated calls do nothing.
        if (progressDialog != null && !progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    private void disposeTimer() {
        // Nulled after disposing, so a later call does nothing until a new load assigns the field.
        if (timerDisposable != null && !timerDisposable.isDisposed()) {
            timerDisposable.dispose();
            timerDisposable = null;
        }
    }

    private void onBonusLoaded(List clientInfos) throws Exception {
        // The loaded client list is not read directly; the amounts are read back from
        // ClientManager and PaymentManager.
        bonusItem.setBonusProgress(false);
        cashlessItem.setBonusProgress(false);
        updateBonusAmount();
        updateCashlessAmount();
    }

    private void bindCardItems() {
        // Returns early when either list is empty. Otherwise card i is bound to row i, which
        // relies on reloadCards having built the rows from the same list.
        if (cards.size() == 0 || cardItemViews.size() == 0) {
            return;
        }

        for (int i = 0; i < cards.size(); i++) {
            SavedCard savedCard = cards.get(i);
            PaymentOptionsItemView cardView = cardItemViews.get(i);
            bindCardItem(savedCard, cardView);
        }
    }

    private void bindCardItem(final SavedCard savedCard, PaymentOptionsItemView paymentOptionsItemView) {
        // Visa and Mastercard get their brand icons and any other card a generic one. Each is full
        // color when selected and tinted with the disabled color otherwise.
        boolean isSelected = PaymentManager.getInstance().getPaymentOptions().isSelectedCard(savedCard.getId());

        Drawable ivDrawable;
        int drawableId;
        if (savedCard.isVisa()) {
            drawableId = R.drawable.ic_visa;
            if (!isSelected) {
                ivDrawable = ResourceUtils.getDisabledDrawable(drawableId, R.color.icon_disabled_color);
            } else {
                ivDrawable = getResources().getDrawable(drawableId);
            }
        } else if (savedCard.isMastercard()) {
            drawableId = R.drawable.ic_mastercard;
            if (!isSelected) {
                ivDrawable = ResourceUtils.getDisabledDrawable(drawableId, R.color.icon_disabled_color);
            } else {
                ivDrawable = getResources().getDrawable(drawableId);
            }
        } else {
            drawableId = R.drawable.ic_bank_card;
            if (isSelected) {
                ivDrawable = ResourceUtils.getDrawable(R.drawable.ic_bank_card);
            } else {
                ivDrawable = ResourceUtils.getDisabledDrawable(drawableId, R.color.icon_disabled_color);
            }
        }

        paymentOptionsItemView.setIcon(ivDrawable, false, false);
        paymentOptionsItemView.setActiveTitle(isSelected);
        // The radio icon marks the selected card the same way as the cash and cashless rows, so
        // one selection shows across all of them.
        paymentOptionsItemView.setCheckIcon(isSelected ? ResourceUtils.getActiveCheckIcon(R.drawable.icon_radio_button_active) :
                ContextCompat.getDrawable(getContext(), R.drawable.icon_radio_button_inactive));
    }

    private void addCashItem() {
        // Built under the same condition that updateCashItem checks, so the two stay consistent.
        if (!PaymentManager.getInstance().isEntityCardPayment()) {
            cashItem = new PaymentOptionsItemView(getContext());
            cashItem.setTitle(R.string.select_payment_options_cash);
            cashItem.setClickListener(this::onCashClicked);
            container.addView(cashItem);
            cashItem.setRemoveCardImageVisibility(false);
            allItemViews.add(cashItem);
        }
    }

    private void addCashlessItem() {
        // A fresh row is created on every rebuild, even when it ends up hidden by
        // updateCashlessItem.
        cashlessItem = new PaymentOptionsItemView(getContext());

        ClientManager clientManager = ClientManager.getInstance();
        // When clients are selectable, the title is the current client's name, and it is left
        // unset if there is no current client. Otherwise a generic string formatted with an empty
        // argument is used.
        if (clientManager.isClientSelectable()) {
            ClientInfo clientInfo = clientManager.getCurrentClient();
            if (clientInfo != null) {
                cashlessItem.setTitle(clientInfo.getName());
            }
        } else {
            cashlessItem.setTitle(getContext().getString(R.string.select_payment_options_cashless, ""));
        }

        cashlessItem.setClickListener(this::onCashlessClicked);
        container.addView(cashlessItem);
        // The amount starts empty and is filled in later by updateCashlessAmount once client data
        // loads.
        cashlessItem.setAmount(null);
        cashlessItem.setRemoveCardImageVisibility(false);
        allItemViews.add(cashlessItem);
    }

    private void addBonusItem() {
        bonusItem = new PaymentOptionsItemView(getContext());
        bonusItem.setTitle(R.string.select_payment_options_bonus);

        // Only the main screen makes the bonus row clickable; elsewhere it is display only.
        if (viewState.equals(ScreenType.MAIN_SCREEN))
            bonusItem.setClickListener(this::onBonusClicked);

        container.addView(bonusItem);
        bonusItem.setRemoveCardImageVisibility(false);

        allItemViews.add(bonusItem);
    }

    private void addAddCardItem() {
        PaymentManager paymentManager = PaymentManager.getInstance();

        if (paymentManager.isCardsRequired() && !paymentManager.isEntityCardPayment()) {
            addCardItem = new PaymentOptionsItemView(getContext());
            // Starts in the active state; setAddCardItemState also sets the title.
            setAddCardItemState(true);
            // The PaymentManager captured here is the singleton read when the row was built.
            addCardItem.setClickListener(v -> onAddCardClicked(paymentManager, v));
            addCardItem.setRemoveCardImageVisibility(false);
            container.addView(addCardItem);

            allItemViews.add(addCardItem);
        }
    }

    private void addCardItem(final SavedCard savedCard) {
        // Each card row captures its own SavedCard, so select and remove act on that card even
        // after the list changes.
        PaymentOptionsItemView ri = new PaymentOptionsItemView(getContext());
        ri.setClickListener(v -> onCardClicked(savedCard, v));
        ri.setRemoveCardClickListener(v -> onRemoveCardClicked(savedCard, v));
        ri.setTitle(savedCard.getNumber());
        // The comment line formats the gateway host from PaymentManager into the commission
        // string.
        String commissionLine = getContext().getString(R.string.select_payment_options_card_commission,
                PaymentManager.getInstance().getGatewayHost());
        ri.setComment(commissionLine);
        ri.setRemoveCardImageVisibility(true);
        // Goes into both lists: cardItemViews for binding and removal, allItemViews for dividers.
        cardItemViews.add(ri);
        container.addView(ri);

        allItemViews.add(ri);
    }

    private void updateBonusAmount() {
        // Shows the gateway name as the amount only when clients are selectable, and an empty
        // string otherwise.
        bonusItem.setAmount(ClientManager.getInstance().isClientSelectable() ? PaymentManager.getInstance().getGatewayName() : "");
    }

    private void updateCashlessAmount() {
        String text;
        ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();

        // With no current client the amount is left as it was.
        if (clientInfo != null) {
            if (clientInfo.isTaxophoneCanViewBalance()) {
                // Safe rides format the balance with formatAmountText and other orders with
                // formatCostWithCurrency. Without balance permission the amount is cleared.
                if (OrderManager.getInstance().isSafeRide()) {
                    text = PaymentManager.getInstance().formatAmountText(clientInfo.getBalance());
                } else {
                    text = PaymentManager.getInstance().formatCostWithCurrency(clientInfo.getBalance());
                }
                cashlessItem.setAmount(text);
            } else {
                cashlessItem.setAmount(null);
            }
        }
    }

    private void addCardOrAuthorize() {
        // Without a token the request is not sent and the add-card row is re-enabled at once.
        if (AuthRepository.getInstance().hasToken()) {
            requestAddCard();
        } else {
            Toast.makeText(getContext(), R.string.auth_required, Toast.LENGTH_SHORT).show();
            setAddCardItemState(true);
        }
    }

    private void createProgressDialog() {
        // Created once in initView. Cancelable, so backing out routes through onProgressDismissed
        // and cancels the pending load.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(getContext());
            progressDialog.setMessage(getResources().getString(R.string.payment_option_cards_load_msg));
            progressDialog.setCancelable(true);
            progressDialog.setOnDismissListener(dialog -> onProgressDismissed(dialog));
        }
    }

    private long getTimeOut() {
        // Example: hosted in FinishOrderActivity the load waits 2000 ms; in any other context it
        // waits 1000 ms.
        if (getContext() instanceof FinishOrderActivity) {
            return 2000L;
        }

        return 1000L;
    }

    /**
     * Callbacks to the host: onOptionsChanged after every refreshPaymentOptions,
     * onAgreementDeclined from the add-card flow, and onPaymentSkipped when the finish-order
     * screen skips redrawing.
     */
    public interface PaymentOptionsListener {
        void onOptionsChanged();
        void onAgreementDeclined();
        void onPaymentSkipped();
    }
}

/*
 * Runs the screen shown at the end of a trip. It watches the current order, picks one of three
 * content views (payment distribution, payment options or completion), and drives card, Google Pay
 * and cash or bonus payments through PaymentManager. Each request is an RxJava chain that works on
 * the io scheduler and delivers results on the main thread. Every subscription joins one
 * CompositeDisposable, and four of them also keep their own handle so they can be stopped alone.
 * Boolean fields shared across callbacks stop dialogs and toasts from repeating and track whether
 * a payment still awaits its result. onCreate starts the order stream, losing connectivity stops
 * the payment polls, and regaining it resubscribes.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.core.view.ViewCompat;

import com.google.android.gms.wallet.PaymentData;

import io.reactivex.Single;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.dialogs.CardAuthDialog;
import ru.zenrenix.taxophone.dialogs.ConfirmActionDialog;
import ru.zenrenix.taxophone.dialogs.OrderCancelledWarningDialog;
import ru.zenrenix.taxophone.dialogs.RateAppDialog;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderCompletionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentDistributionView;
import ru.zenrenix.taxophone.view.view.finish_order.FinishOrderPaymentOptionsView;

/**
 * Acts as listener for its three content views, the card code dialog and the rating dialog. It
 * also calls inherited members such as requestPayment, showContent, refreshState,
 * isNetworkAvailable and the connectivity register and unregister methods.
 */
public class FinishOrderActivity extends GooglePayActivity implements FinishOrderPaymentDistributionView.DistributionListener, FinishOrderPaymentOptionsView.PaymentOptionsCallbacks,
        FinishOrderCompletionView.CompletionListener, CardAuthDialog.CardAuthListener, RateAppDialog.RateAppListener {

    /**
     * Holds every subscription the activity makes. disposeAll uses clear rather than dispose, so
     * the container stays usable and later subscriptions, such as those made after a reconnect,
     * are still tracked.
     */
    private final io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();
    /**
     * The four handles below are also inside disposables. They exist so that one stream can be
     * disposed without clearing the others.
     */
    private io.reactivex.disposables.Disposable paymentSubscription;
    private io.reactivex.disposables.Disposable distributionSubscription;
    private io.reactivex.disposables.Disposable orderSubscription;
    private io.reactivex.disposables.Disposable gpaySubscription;

    private FinishOrderPaymentDistributionView distributionView;
    private FinishOrderPaymentOptionsView optionsView;
    private FinishOrderCompletionView completionView;

    private ProgressDialog progressDialog;

    /**
     * Set either from the value startPayment reads back for the order or from the payment id in
     * handlePaymentAction. subscribeTransactionStatus and confirmCardPayment both depend on it
     * being set first.
     */
    private String transactionId;
    /**
     * Makes refreshViews call refreshContent on the distribution view only once for this activity
     * instance.
     */
    private boolean distributionInitialized;
    /**
     * Limits the payment error toast to one per attempt. startPayment and startGpayPayment reset
     * it to false.
     */
    private boolean fallbackUsed;
    /**
     * Ensures the confirmation step in handlePaymentResult runs once per card attempt. onPay
     * clears it before each startPayment.
     */
    private boolean authDialogShown;
    private boolean cancelNotificationShown;
    private boolean initialized;
    private boolean paymentFailureShown;
    /**
     * True from the start of a card or Google Pay payment until success or an error. While it is
     * true, checkPaymentResult and showPaymentFailure leave the progress dialog up.
     */
    private boolean paymentAwaitingResult;
    private boolean rateDialogShown;
    private boolean referralShown;
    /**
     * Cleared on every onResume and set by startPayment and startGpayPayment. isOrderPayable uses
     * it to let card payments through the order stream.
     */
    private boolean paymentStarted;
    /**
     * Starts true, so showPaymentFailure shows no dialog until blockRetry sets this to false.
     * allowRetry sets it back to true.
     */
    private boolean retryCancelled = true;
    /**
     * While true, resumePendingPayment polls the payment again after connectivity returns. Final
     * success, failure or an error clears it.
     */
    private boolean retryPending;

    // Set by the static launchers: whether the content is shown right on creation
    private static boolean autoPay;

    /**
     * Called on the main thread once submitPayment's calculation request completes.
     */
    private interface SuccessListener {
        void onSuccess();
    }

    /**
     * Nulls the handle after disposing it, so that loadOrder's "already running" check passes and
     * a new order stream can start.
     */
    private void cancelOrderLoad() {
        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            orderSubscription.dispose();
            orderSubscription = null;
        }
    }

    /**
     * Used when a payment ends without success. It returns to the options view and then lets
     * showPaymentFailure dismiss the progress dialog and perhaps show the failure dialog.
     */
    private void showFinalContent() {
        showOptionsView();
        showPaymentFailure();
    }

    /**
     * Static entry point that runs handleOrderUpdate on the given activity and returns the order
     * unchanged, which makes it usable as a pass-through mapping step.
     */
    public static Order onOrderLoaded(FinishOrderActivity activity, final Order order) {
        activity.handleOrderUpdate(order);
        return order;
    }

    /**
     * Requires transactionId to be set already. Each status result goes to handlePaymentResult and
     * each error to handlePaymentError.
     */
    private void subscribeTransactionStatus() {
        io.reactivex.disposables.Disposable subscription = PaymentManager.getInstance().fetchPaymentStatus(transactionId)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        this::handlePaymentResult,
                        this::handlePaymentError
                );
        disposables.add(subscription);
    }

    /**
     * Priority is completed payment, then required distribution, then payment options. For
     * example, a completed payment shows the completion view even when distribution would also be
     * required.
     */
    private void showContentForState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (paymentManager.isPaymentCompleted()) {
            showCompletionView();
        } else {
            if (paymentManager.isDistributionRequired()) {
                showDistributionView();
            } else {
                showOptionsView();
            }
        }
    }

    /**
     * Quietly does nothing when there is no order or no payment in progress. The handle is kept in
     * distributionSubscription so that showCompletionView and onConnectionLost can stop this poll.
     */
    private void loadPaymentDistribution() {
        Order order = OrderManager.getInstance().getOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (order == null) {
            return;
        }
        if (!paymentManager.hasPaymentInProgress(order)) {
            return;
        }
        io.reactivex.disposables.Disposable subscription = paymentManager.pollPaymentInfo(order, true)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        this::onPaymentStatus,
                        this::handlePaymentError
                );
        distributionSubscription = subscription;
        disposables.add(subscription);
    }

    /**
     * View selection is skipped once handleOrderUpdate has set initialized, but the payment state
     * is re-evaluated on every call.
     */
    private void initContent() {
        if (!initialized) {
            showContentForState();
        }
        updatePaymentState();
    }

    /**
     * The Google Pay transaction is read before subscribing, so later changes to the options do
     * not affect this run. Errors go to onGpayError, which shows a toast.
     */
    private void submitPayment(double cashOrder, double cardOrder, double foreignCard, double appliedBonuses, final SuccessListener listener) {
        final GpayTransaction txn = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        // Completable.defer postpones building the transaction wait until prepareCalc has
        // completed. If prepareCalc fails, the wait never starts and the listener is not called.
        io.reactivex.disposables.Disposable subscription = PaymentManager.getInstance().prepareCalc(cashOrder, cardOrder, foreignCard, appliedBonuses, false)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .andThen(io.reactivex.Completable.defer(() -> createPaymentCompletable(txn, appliedBonuses)))
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(
                                        listener::onSuccess,
                                        this::onGpayError
                );
        disposables.add(subscription);
    }

    /**
     * Logs every error. The toast appears only when the throwable and its message are non-null and
     * the message is not exactly "104".
     */
    private void showCancelError(Throwable throwable) {
        if (throwable != null && throwable.getMessage() != null && !throwable.getMessage().equals("104")) {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
        Logger.getInstance().logException(throwable);
    }

    /**
     * Does nothing without a current order. Otherwise it drops the stored Google Pay transaction
     * and stores the order id as a decimal string.
     */
    private void clearPaymentOrder() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        Order order = OrderManager.getInstance().getOrder();
        if (order != null) {
            paymentManager.getPaymentOptions().setGpayTransaction(null);
            paymentManager.storeOrderId(String.valueOf(order.getId()));
        }
    }

    /**
     * Needs a selected card id and shows the error toast without one. The progress dialog is shown
     * before any request, and the success, failure and error paths in handlePaymentResult and
     * handlePaymentError dismiss it.
     */
    private void startPayment() {
        PaymentOptions paymentOptions;
        PaymentManager paymentManager = PaymentManager.getInstance();
        paymentOptions = paymentManager.getPaymentOptions();

        String selectedOrderId = paymentOptions.getSelectedCardId();
        if (TextUtils.isEmpty(selectedOrderId)) {
            showPaymentError();
            return;
        }

        progressDialog.show();
        Order order = OrderManager.getInstance().getOrder();
        // When formatOrderTime returns a non-empty string for the order id (0 if there is no
        // order), that string becomes transactionId. Polling then resumes for that transaction
        // instead of starting a new payment.
        String orderIdFromPrefs = paymentManager.formatOrderTime(order != null ? order.getId() : 0L);
        if (!TextUtils.isEmpty(orderIdFromPrefs)) {
            transactionId = orderIdFromPrefs;
            subscribeTransactionStatus();
            return;
        }

        // Example: card amount 200 and cash 350 gives 200. Card amount 0 gives 350. When the
        // payment type has changed, the cash amount is used whatever the card amount is.
        double amount = paymentOptions.getCardAmount() > 0 ? paymentOptions.getCardAmount() : paymentOptions.getCashAmount();
        if (paymentOptions.isPaymentTypeChanged()) {
            amount = paymentOptions.getCashAmount();
        }

        final double paymentAmount = amount == 0 && paymentOptions.isDeferredPayment() && paymentOptions.getPaidAmount() > 0
                && (paymentManager.isPaidInFull() || paymentManager.isPreauthFailed()) ? paymentOptions.getCashAmount() : amount;

        // Fetches payment info once and continues only if it is processed. It then polls the
        // status for the selected card and amount, and feeds each emission to handlePaymentResult.
        paymentSubscription = paymentManager.getOrderPaymentInfo(order, false)
                .toFlowable()
                .filter(CardPayment::isProcessed)
                .flatMap(cardPayment -> paymentManager.pollPaymentStatus(selectedOrderId, paymentAmount))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(
                        this::handlePaymentResult,
                        this::handlePaymentError
                );
        disposables.add(paymentSubscription);

        // These flags are set after subscribe returns. Results are delivered through observeOn on
        // the main thread, so they arrive only after this method ends and already see the new
        // values.
        paymentStarted = true;
        fallbackUsed = false;
        paymentAwaitingResult = true;
        retryPending = true;
    }

    /**
     * Not cancelable, so the user cannot dismiss it while a request runs. It must exist before
     * loadOrder and initContent run in onCreate, because many callbacks show or dismiss it.
     */
    private void createProgressDialog() {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.activity_finish_order_payment_progress));
        progressDialog.setCancelable(false);
    }

    /**
     * Leaves the handle in place. A disposed handle is harmless here, since each use checks
     * isDisposed.
     */
    private void cancelPaymentRequest() {
        if (paymentSubscription != null && !paymentSubscription.isDisposed()) {
            paymentSubscription.dispose();
        }
    }

    /**
     * Sends the code entered in CardAuthDialog together with transactionId, which
     * handlePaymentAction set before showing that dialog.
     */
    private void confirmCardPayment(String code) {
        io.reactivex.disposables.Disposable subscription = PaymentManager.getInstance()
                                .getPaymentInfoByOrder(transactionId, code)
                                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                .subscribe(
                                        this::handlePaymentResult,
                                        this::handlePaymentError
                );
        disposables.add(subscription);
    }

    /**
     * Chain order: payment info, then continue only if processed, then the Google Pay readiness
     * check, then registerGpayCard, then poll the status for the new card's id. Results pass
     * through onGpayResult and errors through onGpayFailure.
     */
    private void startGpayPayment() {
        Order order = OrderManager.getInstance().getOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        final GpayTransaction txn = paymentManager.getPaymentOptions().getGpayTransaction();
        double amount = paymentManager.getPaymentOptions().getCardAmount();
        // Uses the card amount when it is positive and the cash amount otherwise. For example,
        // card 0 and cash 420 charges 420.
        final double finalAmount = amount > 0 ? paymentManager.getPaymentOptions().getCardAmount() : paymentManager.getPaymentOptions().getCashAmount();
        progressDialog.show();
        gpaySubscription = paymentManager.getOrderPaymentInfo(order, false)
                            .toFlowable()
                            .filter(CardPayment::isProcessed)
                            .flatMap(cardPayment -> checkGpayResult(txn, cardPayment))
                            .flatMap(ready -> paymentManager.registerGpayCard().toFlowable())
                            .flatMap(card -> paymentManager.pollPaymentStatus(card.getCardId(), finalAmount))
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onGpayResult,
                                    this::onGpayFailure
                            );
        disposables.add(gpaySubscription);

        fallbackUsed = false;
        paymentAwaitingResult = true;
        paymentStarted = true;
        retryPending = true;
    }

    /**
     * Also ends the order stream. Its handle is not nulled, but loadOrder checks isDisposed, so a
     * later call can subscribe again.
     */
    private void disposeAll() {
        disposables.clear();
    }

    private void cancelGpayRequest() {
        if (gpaySubscription != null && !gpaySubscription.isDisposed()) {
            gpaySubscription.dispose();
        }
    }

    /**
     * The order argument is not consulted. Because && binds tighter than ||, the result is true
     * for an unpaid order paid by card, or for a card payment started since the last onResume.
     */
    private boolean isOrderPayable(Order order) {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        boolean paidByCard = paymentManager.isPaidByCard();
        boolean isNotPaid = paymentOptions.isAwaitingPayment();
        boolean isCardPayment = paymentOptions.isCardPayment();

        return isNotPaid && paidByCard || isCardPayment && paymentStarted;
    }

    /**
     * Does nothing when the payment type has changed. On success it finishes the payment. On
     * failure, once no result is awaited, it dismisses the progress dialog and shows at most one
     * error toast.
     */
    private Order checkPaymentResult(Order order) {
        PaymentOptions paymentOptions = PaymentManager.getInstance().getPaymentOptions();
        if (paymentOptions.isPaymentSucceeded() && !paymentOptions.isPaymentTypeChanged()) {
            onPaymentSuccess();
        } else if (paymentOptions.isPaymentFailed() && !paymentOptions.isPaymentTypeChanged()) {
            if (!paymentAwaitingResult) {
                progressDialog.dismiss();
            }
            if (!fallbackUsed && !paymentAwaitingResult) {
                fallbackUsed = true;
                showPaymentError();
            }
        }
        return order;
    }

    /**
     * Runs only for a card payment with a selected card and a positive card amount. Its only
     * effect is updating the tip amount through onPaymentAmount, and errors are only logged.
     */
    private void loadPaymentStatus() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        if (!paymentManager.getPaymentOptions().isCardPayment()) {
            return;
        }

        String cardId = paymentManager.getPaymentOptions().getSelectedCardId();
        if (TextUtils.isEmpty(cardId)) {
            return;
        }

        double orderAmount = paymentManager.getPaymentOptions().getCardAmount();
        if (orderAmount <= 0) {
            return;
        }

        io.reactivex.disposables.Disposable subscription = paymentManager.getPaymentStatusByOrder(cardId, orderAmount)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onPaymentAmount,
                                    throwable -> Logger.getInstance().logException(throwable));
        disposables.add(subscription);
    }

    /**
     * The action is read from getCardNumber. "amount" opens the code dialog, whose submit leads to
     * confirmCardPayment. "web_form" stores the getCardBrand value and opens PaymentAuthActivity.
     * Any other value only updates transactionId.
     */
    private void handlePaymentAction(CardPayment payment) {
        transactionId = payment.getId();
        String action = payment.getCardNumber();
        if ("amount".equals(action)) {
            CardAuthDialog dialog = new CardAuthDialog();
            dialog.setListener(this);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "CARD_AUTH_DIALOG_TAG");
        } else if ("web_form".equals(action)) {
            PaymentManager.getInstance().setCardNumber(payment.getCardBrand());
            PaymentAuthActivity.launchForResult(this);
        }
    }

    /**
     * Without a Google Pay transaction the check resolves to TRUE at once, so the rest of the
     * chain goes on.
     */
    private Single<Boolean> checkGpayReady(GpayTransaction transaction) {

        if (transaction != null) {
            return PaymentManager.getInstance().checkGpayTransaction();
        }

        return Single.just(Boolean.TRUE);
    }

    /**
     * A null result is treated like a failure but does not clear retryPending. The branches are
     * checked in order, so a result waiting for confirmation is acted on only while
     * authDialogShown is still false.
     */
    private void handlePaymentResult(CardPayment payment) {
        if (payment == null) {
            showFinalContent();
            cancelPaymentRequest();
            cancelGpayRequest();
            return;
        }

        Order order = OrderManager.getInstance().getOrder();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions paymentOptions = paymentManager.getPaymentOptions();

        if (payment.isWaitingConfirm() && !authDialogShown) {
            authDialogShown = true;
            handlePaymentAction(payment);
        } else if (payment.isSuccess() && !paymentOptions.isPaymentTypeChanged()) {
            paymentOptions.setGpayTransaction(null);
            startCardPayment();
            cancelPaymentRequest();
            cancelGpayRequest();
            retryPending = false;
            paymentManager.saveOrderAmount(order);
        } else if (payment.isFailed()) {
            showFinalContent();
            cancelPaymentRequest();
            cancelGpayRequest();
            retryPending = false;
            paymentManager.saveOrderAmount(order);
        } else if (payment.isCreatedOrPending()) {
            paymentManager.saveOrderId(order);
        }

        // The commission is applied as the tip amount whichever branch ran. A value that is not a
        // number is ignored.
        String commissionAmountString = payment.getCommission();
        if (!TextUtils.isEmpty(commissionAmountString)) {
            try {
                double commissionAmount = Double.parseDouble(commissionAmountString);
                paymentOptions.setTipAmount(commissionAmount);
            } catch (NumberFormatException e) {
            }
        }
    }

    /**
     * Waits for the Google Pay check only when a transaction exists and the bonus argument is
     * exactly 0. For example, with 50 passed it completes at once with TRUE. startCardPayment
     * passes the card amount here.
     */
    private Single<Boolean> waitForTransaction(GpayTransaction transaction, double appliedBonuses) {
        if (transaction != null && appliedBonuses == 0) {
            return PaymentManager.getInstance().checkGpayTransaction();
        }
        return Single.just(Boolean.TRUE);
    }

    /**
     * Does nothing while offline. Streams and the progress dialog are then left as they are for
     * onConnectionLost and onConnectionRestored to handle.
     */
    private void handlePaymentError(Throwable throwable) {
        if (isNetworkAvailable()) {
            cancelPaymentRequest();
            cancelGpayRequest();
            progressDialog.dismiss();
            Logger.getInstance().logException(throwable);
            if (!fallbackUsed) {
                fallbackUsed = true;
                showPaymentError();
            }
            refreshCurrentOrder();
            paymentAwaitingResult = false;
            if (optionsView != null) {
                // Re-enables the pay button so the user can try again.
                optionsView.setPayButtonState(true);
            }
            retryPending = false;
        }
    }

    /**
     * Creates the options view once, and later calls reuse the same instance and listener.
     */
    private void ensureOptionsView() {
        if (optionsView == null) {
            optionsView = new FinishOrderPaymentOptionsView(this);
            optionsView.setListener(this);
        }
    }

    /**
     * Clears every subscription, including the order stream, so no further payment results or
     * order updates reach this activity after success.
     */
    private void onPaymentSuccess() {
        progressDialog.dismiss();
        showCompletionView();
        Toast.makeText(this, R.string.activity_finish_order_payment_success, Toast.LENGTH_LONG).show();
        refreshCurrentOrder();
        disposeAll();
        TrackingFacade.getInstance().trackPaymentSuccess();
        TrackingFacade.getInstance().trackOrderPaid();
        paymentAwaitingResult = false;
    }

    /**
     * The first call does the one-time setup. Every call then refreshes the laid-out views and
     * handles the order state, and three early-return cases skip the rest.
     */
    private Order handleOrderUpdate(Order order) {
        if (!initialized) {
            initialized = true;
            loadPaymentStatus();
            showContentForState();
            updatePaymentState();
            loadPaymentDistribution();
        }
        refreshViews();
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();
        if (order.isCompleted()) {
            double cardAmount = options.getCardAmount();
            boolean isCardPayment = options.isCardPayment();
            double orderFinalCost = options.getOrderCost();
            double paidAmount = options.getPaidAmount();
            // Example: card payment, card amount 0, paid 500 equal to cost 500, and amount
            // confirmed. The calculation is then confirmed and the completion view shown. The
            // costs are compared with exact double equality.
            if (isCardPayment && cardAmount <= 0 && paidAmount == orderFinalCost && paymentManager.isAmountConfirmed()) {
                startCardPayment();
                progressDialog.dismiss();
                showCompletionView();
                return order;
            }
        }
        // showPaymentTypeChanged returns early once paymentFailureShown is true, so this dialog
        // appears only once. Setting the flag also allows showPaymentFailure to show its dialog
        // later.
        if (options.isPaymentTypeChanged() && !paymentFailureShown) {
            showPaymentTypeChanged();
            paymentFailureShown = true;
            showOptionsView();
            refreshCurrentOrder();
            return order;
        }
        if (order.isClosed() || order.isFinished() || options.getPrepaidAmount() != 0) {
            showCompletionView();
        }

        // Reloads the saved client data for a finished order. The loaded list itself is not used,
        // and only the referral check in onCardsLoaded follows.
        if (order.isFinished()) {
            io.reactivex.disposables.Disposable subscription = ClientManager.getInstance()
                    .loadClientsFromServer()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(
                            savedCards -> onCardsLoaded(savedCards),
                            throwable -> Logger.getInstance().logException(throwable)
                    );
            disposables.add(subscription);
        }
        // Shown once. The order's reason replaces the default message when it is not empty, and
        // the dialog's listener leaves the screen through onClose.
        if (order.isCancelled() && !cancelNotificationShown) {
            cancelNotificationShown = true;
            OrderCancelledWarningDialog dialog = new OrderCancelledWarningDialog();
            String cancelReason = order.getCancelReason();
            if (!TextUtils.isEmpty(cancelReason)) {
                dialog.setMessage(cancelReason);
            }
            dialog.setListener(this::onClose);
            dialog.setCancelable(false);
            dialog.show(getSupportFragmentManager(), "cancel_order_notification_dialog");
        }
        return order;
    }

    /**
     * Also works without an order, in which case it uses id 0 and passes null to saveOrderAmount.
     */
    private void refreshCurrentOrder() {
        Order order = OrderManager.getInstance().getOrder();
        long orderId = order != null ? order.getId() : 0L;
        PaymentManager.getInstance().clearTransactionId(orderId);
        PaymentManager.getInstance().saveOrderAmount(order);
    }

    /**
     * Stores the id only when it is positive.
     */
    private void persistOrderId() {
        Order order = OrderManager.getInstance().getOrder();
        if (order != null && order.getId() > 0L) {
            OrderManager.getInstance().saveFinishedOrderId(String.valueOf(order.getId()));
        }
    }

    /**
     * Static pass-through that runs checkPaymentResult and returns the given order.
     */
    public static Order onPaymentChecked(FinishOrderActivity activity, Order order) {
        activity.checkPaymentResult(order);
        return order;
    }

    /**
     * Polls only while retryPending is set. Results go straight to handlePaymentResult. The handle
     * shares distributionSubscription, so disposeDistribution stops this poll as well.
     */
    private void resumePendingPayment() {

        if (retryPending) {
            Order order = OrderManager.getInstance().getOrder();
            PaymentManager paymentManager = PaymentManager.getInstance();
            if (order != null) {
                io.reactivex.disposables.Disposable subscription = paymentManager.pollPaymentInfo(order, true)
                                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                                    .subscribe(
                                            this::handlePaymentResult,
                                            this::handlePaymentError
                                    );
                distributionSubscription = subscription;
                disposables.add(subscription);
            }
        }
    }

    /**
     * A null status or status string is ignored. The four known states keep the progress dialog up
     * and pass the status on. Any other state dismisses the dialog and stops the distribution
     * poll.
     */
    private void onPaymentStatus(CardPayment status) throws Exception {
        if (status == null) {
            return;
        }
        String paymentState = status.getStatus();
        if (paymentState == null) {
            return;
        }
        boolean isProcessing = status.isCreatedOrPending()
                || status.isWaitingConfirm()
                || status.isSuccess()
                || status.isFailed();
        if (isProcessing) {
            if (!progressDialog.isShowing()) {
                progressDialog.show();
            }
            handlePaymentResult(status);
        } else {
            progressDialog.dismiss();
            disposeDistribution();
        }
    }

    /**
     * Confirms the calculation and then waits for the Google Pay transaction, using the card
     * amount as the bonus argument. Success leads to onPaymentSuccess and an error to
     * showCancelError.
     */
    private void startCardPayment() {
        final GpayTransaction txn = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        final double appliedBonuses = PaymentManager.getInstance().getPaymentOptions().getCardAmount();
        io.reactivex.disposables.Disposable subscription = PaymentManager.getInstance().confirmCalc(true)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .andThen(io.reactivex.Completable.defer(() -> createTransactionCompletable(txn, appliedBonuses)))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onPaymentSuccess,
                                    this::showCancelError
                            );
        disposables.add(subscription);
    }

    /**
     * Like submitPayment, but calls prepareCalc with true and finishes the payment directly on
     * success instead of calling a listener.
     */
    private void startBonusPayment(double cashOrder, double cardOrder, double foreignCard, double appliedBonuses) {
        final GpayTransaction txn = PaymentManager.getInstance().getPaymentOptions().getGpayTransaction();
        io.reactivex.disposables.Disposable subscription = PaymentManager.getInstance().prepareCalc(cashOrder, cardOrder, foreignCard, appliedBonuses, true)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .andThen(io.reactivex.Completable.defer(() -> createGpayCompletable(txn, appliedBonuses)))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(
                                    this::onPaymentSuccess,
                                    this::showCancelError
                            );
        disposables.add(subscription);
    }

    /**
     * Reduces the Boolean result to completion. The value itself is dropped, and only an error
     * stops the chain.
     */
    private io.reactivex.CompletableSource createPaymentCompletable(GpayTransaction transaction, double bonusesValue) throws Exception {
        return waitForTransaction(transaction, bonusesValue).ignoreElement();
    }

    /**
     * The view is rebuilt when it is missing or not yet laid out. Only then does it dismiss the
     * progress dialog, offer referral or rating, store the order id, and stop the distribution and
     * order streams.
     */
    private void showCompletionView() {
        if (completionView == null || !ViewCompat.isLaidOut(completionView)) {
            completionView = new FinishOrderCompletionView(this);
            completionView.setListener(this);
            showContent(R.id.finish_order_content_container, completionView);
            progressDialog.dismiss();

            // The referral screen takes priority over the rating dialog. onResume offers the
            // rating once the user returns from referral sharing.
            if (IntegrationManager.getInstance().isReferralEnabled()) {
                openReferralSharing();
            } else {
                if (!rateDialogShown && IntegrationManager.getInstance().shouldShowRateDialog()) {
                    showRateDialog();
                }
            }

            persistOrderId();
            disposeDistribution();
            cancelOrderLoad();
        } else {
            if (!rateDialogShown && IntegrationManager.getInstance().shouldShowRateDialog()) {
                showRateDialog();
            }
        }
    }

    /**
     * Reuses one distribution view instance and only swaps it into the content container.
     */
    private void showDistributionView() {
        if (distributionView == null) {
            distributionView = new FinishOrderPaymentDistributionView(this);
            distributionView.setListener(this);
        }
        showContent(R.id.finish_order_content_container, distributionView);
    }

    /**
     * Handles errors from submitPayment's calculation request. It does not re-enable the pay
     * button.
     */
    private void onGpayError(Throwable throwable) throws Exception {
        progressDialog.dismiss();
        Logger.getInstance().logException(throwable);
        Toast.makeText(this, R.string.activity_finish_order_distribution_error, Toast.LENGTH_LONG).show();
    }

    private void showOptionsView() {
        ensureOptionsView();
        showContent(R.id.finish_order_content_container, optionsView);
    }

    /**
     * The dialog appears only after the payment-type-changed dialog has set paymentFailureShown
     * and blockRetry has cleared retryCancelled. Its button calls allowRetry, which suppresses the
     * dialog again.
     */
    private void showPaymentFailure() {
        if (progressDialog.isShowing() && !paymentAwaitingResult) {
            progressDialog.dismiss();
        }

        if (!paymentFailureShown) {
            return;
        }

        if (retryCancelled) {
            return;
        }

        ConfirmActionDialog dialog = new ConfirmActionDialog();
        dialog.setTitleResId(R.string.finish_order_activity_payment_failure_title);
        dialog.setMessageResId(R.string.finish_order_activity_payment_failure);
        dialog.setButtonResId(R.string.available_crews_status_cancel_order_dialog_negative_button);
        dialog.setCancelable(false);
        dialog.setListener(() -> allowRetry());
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    /**
     * Checks for null and an empty commission before applying it. A non-numeric value is still
     * caught in applyPaymentAmount.
     */
    private void onPaymentAmount(CardPayment status) throws Exception {
        if (status == null) {
            return;
        }
        String amount = status.getCommission();
        if (TextUtils.isEmpty(amount)) {
            return;
        }
        applyPaymentAmount(status);
    }

    /**
     * Acknowledging this dialog calls blockRetry, which lets showPaymentFailure show its dialog on
     * a later failure.
     */
    private void showPaymentTypeChanged() {
        if (progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        if (paymentFailureShown) {
            return;
        }
        ConfirmActionDialog dialog = new ConfirmActionDialog();
        dialog.setTitleResId(R.string.select_crew_status_view_payment_type_changed_title);
        dialog.setMessageResId(R.string.finish_order_activity_hold_confirm_wait);
        dialog.setButtonResId(R.string.app_ok);
        dialog.setCancelable(false);
        dialog.setListener(() -> blockRetry());
        dialog.showSafely(getSupportFragmentManager(), null, this);
    }

    private void showPaymentError() {
        Toast.makeText(this, R.string.activity_finish_order_payment_error, Toast.LENGTH_LONG).show();
    }

    /**
     * Shown at most once per activity instance, because rateDialogShown is never reset, and only
     * when IntegrationManager allows asking.
     */
    private void showRateDialog() {
        if (rateDialogShown) {
            return;
        }
        if (!IntegrationManager.getInstance().canAskForRating()) {
            return;
        }
        rateDialogShown = true;
        RateAppDialog dialog = new RateAppDialog();
        dialog.setListener(this);
        dialog.setCancelable(false);
        dialog.show(getSupportFragmentManager(), "RATE_APP_DIALOG_TAG");
    }

    /**
     * Sets referralShown so that onResume can offer the rating dialog when the user comes back.
     */
    private void openReferralSharing() {
        referralShown = true;
        TrackingFacade.getInstance().trackReferralShown();
        ReferralCodeSharingActivity.start(this);
    }

    /**
     * Success callback for openPaymentOptions, which returns to the options view after the
     * distribution has been submitted.
     */
    private void closeAndShowOptions() {
        progressDialog.dismiss();
        showOptionsView();
    }

    /**
     * autoPay is static, so it belongs to the class rather than the Intent, and the latest call to
     * either launcher decides it.
     */
    public static void start(Context context) {
        autoPay = false;
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }

    public static void startAndPay(Context context) {
        autoPay = true;
        context.startActivity(new Intent(context, FinishOrderActivity.class));
    }

    /**
     * Keeps at most one live order stream. An errored or completed stream reports isDisposed as
     * true, so onConnectionRestored can start it again. The maps and filter run on the main thread
     * and getPaymentInfo runs on io.
     */
    private void loadOrder() {

        if (orderSubscription != null && !orderSubscription.isDisposed()) {
            return;
        }

        io.reactivex.disposables.Disposable subscription = OrderManager.getInstance()
                            .observeOrder()
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .map(new FinishOrderApplyFunction(this))
                            .map(new FinishOrderSaveFunction(this))
                            .filter(order -> isOrderPayable(order))
                            .observeOn(io.reactivex.schedulers.Schedulers.io())
                            .flatMapSingle(order -> PaymentManager.getInstance().getPaymentInfo(order, true))
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .doOnError(throwable -> handlePaymentError(throwable))
                            .subscribe(
                                    payment -> handlePaymentResult(payment),
                                    throwable -> handlePaymentError(throwable)
                            );
        orderSubscription = subscription;
        disposables.add(subscription);
    }

    /**
     * Turns the readiness Single into a Publisher so it fits the flatMap in startGpayPayment.
     */
    private org.reactivestreams.Publisher<Boolean> checkGpayResult(GpayTransaction transaction, CardPayment payment) throws Exception {
        return checkGpayReady(transaction).toFlowable();
    }

    /**
     * Checks run in a fixed order and the first match decides. A prepaid amount confirms the
     * calculation. Full payment and the three Google Pay cases stop early. An unconfirmed amount
     * mismatch only shows progress. Then either autopay starts or processing shows progress.
     */
    private void updatePaymentState() {
        PaymentManager paymentManager = PaymentManager.getInstance();
        PaymentOptions options = paymentManager.getPaymentOptions();

        if (options.getPrepaidAmount() != 0) {
            startCardPayment();
            return;
        }

        if (paymentManager.isWaitingForPayment() && !options.isDeferredPayment()) {
            progressDialog.show();
        }

        if (paymentManager.isPaidInFull()) {
            return;
        }

        boolean preauthFailed = options.isGooglePay() && paymentManager.isPreauthFailed();
        boolean orderMissing = options.isGooglePay() && !OrderManager.getInstance().hasActiveOrder();
        // Deferred Google Pay payments stop here without showing anything.
        boolean bankHandling = options.isGooglePay() && options.isDeferredPayment();
        if (preauthFailed || orderMissing || bankHandling) {
            return;
        }

        boolean amountMismatch = paymentManager.hasAmountMismatch() && !paymentManager.isAmountConfirmed();
        if (amountMismatch) {
            progressDialog.show();
            return;
        }

        boolean autopayReady = paymentManager.isAutopayReady() || paymentManager.isAmountConfirmed();
        if (autopayReady) {
            progressDialog.show();
            startCardPayment();
        } else if (paymentManager.isPaymentProcessing()) {
            progressDialog.show();
        }
    }

    /**
     * Double.parseDouble throws NullPointerException for a null string, so both exceptions are
     * caught and the tip amount is left unchanged.
     */
    private void applyPaymentAmount(CardPayment payment) {
        try {
            double amount = Double.parseDouble(payment.getCommission());
            PaymentManager.getInstance().getPaymentOptions().setTipAmount(amount);
        } catch (NumberFormatException | NullPointerException ignored) {
        }
    }

    /**
     * Only views that are laid out are refreshed. The distribution view is refreshed once, and the
     * other two on every order update.
     */
    private void refreshViews() {
        if (distributionView != null && ViewCompat.isLaidOut(distributionView) && !distributionInitialized) {
            distributionInitialized = true;
            distributionView.refreshContent();
        }

        if (optionsView != null && ViewCompat.isLaidOut(optionsView)) {
            optionsView.refreshContent();
        }

        if (completionView != null && ViewCompat.isLaidOut(completionView)) {
            completionView.refreshStatistics();
        }
    }

    /**
     * Clears the stored transaction first, then handles the result exactly like a card payment
     * result.
     */
    private void onGpayResult(CardPayment cardPayment) throws Exception {
        clearPaymentOrder();
        handlePaymentResult(cardPayment);
    }

    /**
     * Offline failures are ignored here just as in handlePaymentError, and the stored transaction
     * is kept.
     */
    private void onGpayFailure(Throwable throwable) throws Exception {
        if (isNetworkAvailable()) {
            clearPaymentOrder();
            handlePaymentError(throwable);
        }
    }

    /**
     * The card list is not read. Loading it only triggers referral sharing when that is enabled.
     */
    private void onCardsLoaded(List savedCards) throws Exception {
        if (IntegrationManager.getInstance().isReferralEnabled()) {
            openReferralSharing();
        }
    }

    private io.reactivex.CompletableSource createTransactionCompletable(GpayTransaction txn, double appliedBonuses) throws Exception {
        return waitForTransaction(txn, appliedBonuses).ignoreElement();
    }

    private io.reactivex.CompletableSource createGpayCompletable(GpayTransaction txn, double appliedBonuses) throws Exception {
        return waitForTransaction(txn, appliedBonuses).ignoreElement();
    }

    /**
     * Setting retryCancelled to true stops showPaymentFailure from showing its dialog.
     */
    private void allowRetry() {
        retryCancelled = true;
    }

    /**
     * Setting retryCancelled to false lets showPaymentFailure show its dialog.
     */
    private void blockRetry() {
        retryCancelled = false;
    }

    /**
     * Nulls the handle after disposing it. This poll may have been started by
     * loadPaymentDistribution or by resumePendingPayment.
     */
    private void disposeDistribution() {
        if ((distributionSubscription != null) && !distributionSubscription.isDisposed()) {
            distributionSubscription.dispose();
            distributionSubscription = null;
        }
    }

    /**
     * Cash, bonus, corporate and terminal payments confirm the calculation directly. A card
     * payment starts the card flow. Google Pay disables the pay button and opens the payment
     * sheet. Any other type does nothing.
     */
    @Override
    public void onPay() {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options.isCashPayment() || options.isBonusPayment() || options.isCorporatePayment() || options.isTerminalPayment()) {
            progressDialog.show();
            startCardPayment();
        } else if (options.isCardPayment()) {
            authDialogShown = false;
            startPayment();
        } else if (options.isGooglePay()) {
            if (optionsView != null) {
                optionsView.setPayButtonState(false);
            }
            requestPayment();
        }
    }

    /**
     * Clears all streams, resets app data through AppDataSynchronizer, and opens a fresh main
     * screen before finishing.
     */
    @Override
    public void onClose() {
        TrackingFacade.getInstance().trackOrderClosed();
        disposeAll();
        AppDataSynchronizer.getInstance().onDataReset();
        MainActivity.startFresh(this);
        finish();
    }

    /**
     * Only dismisses the progress dialog, leaving any poll in place.
     */
    @Override
    public void onCancelled() {
        progressDialog.dismiss();
    }

    /**
     * After opening the store listing, it turns off further rating requests.
     */
    @Override
    public void onRateRequested() {
        openStoreListing();
        IntegrationManager.getInstance().disableRateRequests();
        TrackingFacade.getInstance().trackName("rate_now");
    }

    /**
     * Submits the distribution amounts and, once the calculation completes, returns to the options
     * view. An error leads to onGpayError.
     */
    @Override
    public void openPaymentOptions(double cashOrder, double cardOrder, double foreignCard, double appliedBonuses) {
        progressDialog.show();
        submitPayment(cashOrder, cardOrder, foreignCard, appliedBonuses, () -> closeAndShowOptions());
    }

    /**
     * Tries the market scheme first and falls back to the web listing. If neither resolves to an
     * activity, it shows a toast.
     */
    public void openStoreListing() {
        PackageManager packageManager = getPackageManager();
        String packageName = getPackageName();
        Uri marketUri = Uri.parse("market://details?id=" + packageName);
        Uri webUri = Uri.parse("https://play.google.com/store/apps/details?id=" + packageName);
        Intent marketIntent = new Intent(Intent.ACTION_VIEW, marketUri);
        Intent webIntent = new Intent(Intent.ACTION_VIEW, webUri);
        if (marketIntent.resolveActivity(packageManager) != null) {
            startActivity(marketIntent);
        } else if (webIntent.resolveActivity(packageManager) != null) {
            startActivity(webIntent);
        } else {
            Toast.makeText(this, R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRemindLater() {
        TrackingFacade.getInstance().trackName("not_now");
    }

    /**
     * Called from CardAuthDialog with the entered code.
     */
    @Override
    public void onCodeSubmitted(String value) {
        confirmCardPayment(value);
    }

    /**
     * Opens AddCardActivity for a result. Request code 421 in onActivityResult resets the payment
     * options.
     */
    @Override
    public void onRefresh() {
        AddCardActivity.startForResult(this);
    }

    /**
     * Stops the card, Google Pay and distribution polls. The order stream keeps running.
     */
    @Override
    protected void onConnectionLost() {
        cancelPaymentRequest();
        cancelGpayRequest();
        disposeDistribution();
    }

    /**
     * Switches to the distribution view, reusing it if it already exists.
     */
    @Override
    public void onOptionSelected() {
        showDistributionView();
    }

    /**
     * Turns off further rating requests, as onRateRequested does, but with a different tracking
     * name.
     */
    @Override
    public void onRateDeclined() {
        IntegrationManager.getInstance().disableRateRequests();
        TrackingFacade.getInstance().trackName("do_not_ask");
    }

    /**
     * loadOrder returns at once if the order stream is still alive. resumePendingPayment acts only
     * when retryPending is set.
     */
    @Override
    protected void onConnectionRestored() {
        loadOrder();
        resumePendingPayment();
    }

    /**
     * Request code 525 resumes status polling for transactionId. Request code 421 resets the
     * payment options. Both apply only when the result is RESULT_OK.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 525 && resultCode == Activity.RESULT_OK) {
            subscribeTransactionStatus();
            return;
        }
        if (requestCode == 421 && resultCode == Activity.RESULT_OK) {
            if (optionsView != null) {
                optionsView.resetPaymentOptions();
            }
            return;
        }
        // Google Pay result
        if (requestCode != 42) {
            return;
        }
        // Card info is stored even when there is no token. Without data or a token, the pay button
        // is simply re-enabled.
        if (resultCode == Activity.RESULT_OK) {
            PaymentData paymentData = PaymentData.getFromIntent(data);
            String rawToken = parseGpayToken(paymentData);
            PaymentOptions gpayOptions = PaymentManager.getInstance().getPaymentOptions();
            gpayOptions.setGpayCardInfo(parseGpayCardInfo(paymentData));
            if (paymentData != null && !TextUtils.isEmpty(rawToken)) {
                gpayOptions.setNote(rawToken);
                startGpayPayment();
            } else if (optionsView != null) {
                optionsView.setPayButtonState(true);
            }
        } else if (resultCode == Activity.RESULT_CANCELED) {
            if (optionsView != null) {
                optionsView.setPayButtonState(true);
            }
        }

    }

    /**
     * Clears the inherited onExitCallback before the default back handling runs.
     */
    @Override
    public void onBackPressed() {
        onExitCallback = null;
        super.onBackPressed();
    }

    /**
     * The progress dialog is created before loadOrder and initContent because both paths can show
     * or dismiss it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_finish_order);
        createProgressDialog();
        loadOrder();
        // With autoPay, content is chosen at once. initialized stays false, so handleOrderUpdate
        // still runs its one-time setup on the first order update.
        if (autoPay) {
            initContent();
        }
        PushMessageHandler pushMessage = PushMessageHandler.getInstance();
        if (pushMessage.handleClientNews()) {
            NewsActivity.startAndReturn(this);
        }
    }

    /**
     * Clears all streams before the views are reset and the activity is torn down.
     */
    @Override
    protected void onDestroy() {
        disposeAll();
        if (optionsView != null) {
            optionsView.resetClientType();
        }
        super.onDestroy();
    }

    /**
     * The connectivity listener is active only between onResume and onPause.
     */
    @Override
    protected void onPause() {
        unregisterConnectivityListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clearing paymentStarted means a card payment only passes isOrderPayable through its own
        // started flag once the user starts it again.
        paymentStarted = false;
        refreshState();
        registerConnectivityListener();
        if (referralShown && !rateDialogShown && IntegrationManager.getInstance().shouldShowRateDialog()) {
            showRateDialog();
        }
    }

    /**
     * Cash, bonus and corporate payments, or a cash part equal to the initial cash amount, are
     * finished through startBonusPayment. Card and Google Pay payments submit the distribution
     * first and then pay.
     */
    @Override
    public void pay(final double cashOrder, final double cardOrder, final double foreignCard, final double appliedBonuses) {
        PaymentOptions options = PaymentManager.getInstance().getPaymentOptions();
        if (options.isCashPayment() || options.isBonusPayment() || options.isCorporatePayment() || PaymentManager.getInstance().getInitialCashAmount() == cashOrder) {
            progressDialog.show();
            startBonusPayment(cashOrder, cardOrder, foreignCard, appliedBonuses);
            return;
        }
        if (PaymentManager.getInstance().getPaymentOptions().isCardPayment()) {
            progressDialog.show();
            double amount = cardOrder;
            double bonuses = appliedBonuses;
            // Bonuses are charged as the card part of the order
            if (bonuses > 0) {
                amount = bonuses;
                bonuses = 0.0;
            }
            // Example: cardOrder 300 with bonuses 120 submits a card part of 120 with bonuses 0,
            // then starts the card payment. With bonuses 0 the card part stays at 300.
            submitPayment(cashOrder, amount, foreignCard, bonuses, this::startPayment);
            return;
        }
        // Unlike the card branch, this branch shows no progress dialog before submitting.
        if (PaymentManager.getInstance().getPaymentOptions().isGooglePay()) {
            double amount = cardOrder;
            double bonuses = appliedBonuses;
            if (bonuses > 0) {
                amount = bonuses;
                bonuses = 0.0;
            }
            submitPayment(cashOrder, amount, foreignCard, bonuses, this::requestPayment);
        }
    }

    /**
     * Ensures the options view exists, since this callback can arrive before the view was created,
     * and then refreshes its statistics.
     */
    @Override
    protected void onPaymentReady() {
        if (optionsView == null) {
            ensureOptionsView();
        }
        optionsView.refreshStatistics();
    }
}

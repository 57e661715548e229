/*
 * Coordinates the app's payment state: the in-memory PaymentOptions selection and amounts, static
 * caches (PaymentCache, CardCache), settings, BalanceCalculator, and RxJava wrappers around
 * blocking payment and card calls. The reactive methods return lazy Single, Flowable or Observable
 * sources, so the blocking call runs only when a caller subscribes, and the request object is
 * often built earlier, at call time. Two background flows, startCardsLoading and bindCardAsync,
 * each create a fresh PublishSubject before starting work and push their result into it. Callers
 * fetch that subject through its getter only after starting the flow. reset() drops the singleton,
 * and the next getInstance() builds a new manager, PaymentsClient and PaymentOptions.
 */
package ru.zenrenix.taxophone.payment;

import android.content.Context;

import com.google.android.gms.wallet.PaymentsClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import io.reactivex.Flowable;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.subjects.PublishSubject;

import java.io.IOException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import lombok.SneakyThrows;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.flow.PaymentGate;
import ru.zenrenix.taxophone.payment.api.CardRepository;
import ru.zenrenix.taxophone.payment.api.PaymentNoticeLoader;
import ru.zenrenix.taxophone.payment.cache.BalanceCalculator;
import ru.zenrenix.taxophone.payment.cache.CardCache;
import ru.zenrenix.taxophone.payment.cache.PaymentCache;
import ru.zenrenix.taxophone.payment.cache.PaymentSettings;
import ru.zenrenix.taxophone.payment.gpay.GatewayConfig;
import ru.zenrenix.taxophone.payment.gpay.PaymentRequestBuilder;
import ru.zenrenix.taxophone.payment2.PaymentApi;
import ru.zenrenix.taxophone.payment2.PaymentRequests;
import ru.zenrenix.taxophone.payment2.PaymentSummarySender;
import ru.zenrenix.taxophone.payment2.TimeFormatter;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardForGate;
import ru.zenrenix.taxophone.provider.payment_provider.models.CardPayment;
import ru.zenrenix.taxophone.provider.payment_provider.models.GatewayRequest;
import ru.zenrenix.taxophone.provider.payment_provider.models.GpayTransaction;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentModel;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentOptions;
import ru.zenrenix.taxophone.provider.payment_provider.models.PaymentRequestParams;
import ru.zenrenix.taxophone.provider.payment_provider.models.SavedCard;

/**
 * Входная точка для работы с платежами.
 */
public class PaymentManager {

    /**
     * Created lazily by getInstance and set back to null by reset(), so a later getInstance()
     * returns a new object.
     */
    private static PaymentManager instance;
    /**
     * Static, so the value is shared by every instance and survives reset(). It is read by
     * isTestMode and isPaymentAllowedForOrder.
     */
    private static boolean testMode;

    /**
     * Holds the gateway config that paymentsClient is built from. Both are fixed for the lifetime
     * of this instance.
     */
    private final PaymentRequestBuilder clientHolder;
    private final PaymentsClient paymentsClient;
    /**
     * Not final because resetPaymentOptions replaces it. A reference taken earlier through
     * getPaymentOptions keeps pointing at the old object.
     */
    private PaymentOptions paymentOptions;

    /**
     * clientId, token and cardNumber are only stored and returned through their setters and
     * getters; nothing else in this class reads them.
     */
    private String clientId;
    private String token;
    private String cardNumber;

    /**
     * Set from outside through setCardsLoaded. processCardList reads it to decide whether an empty
     * card list should force a fallback payment selection.
     */
    private boolean cardsLoaded;

    /**
     * A new subject is created on each bindCardAsync call. Subscribers attached to an earlier
     * subject do not see later bindings.
     */
    private PublishSubject<Boolean> bindingSubject;
    /**
     * Set true when a binding starts and cleared inside onBindingResult. If confirmAuthorization
     * throws, the map step is skipped and the flag keeps its true value.
     */
    private boolean bindingInProgress;

    private PublishSubject<Boolean> cardsSubject;
    private boolean cardsLoading;

    /**
     * The gateway config has to be set before createPaymentsClient, so the client is built with
     * the gateway URL and merchant id that PaymentSettings holds at construction time.
     */
    private PaymentManager() {
        paymentOptions = new PaymentOptions();
        clientHolder = new PaymentRequestBuilder();
        clientHolder.setGatewayConfig(createClientConfig());
        paymentsClient = clientHolder.createPaymentsClient();
    }

    /**
     * Double-checked locking: the lock is taken only while no instance exists. Every later call
     * returns the same object until reset() clears it.
     */
    public static PaymentManager getInstance() {
        if (instance == null) {
            synchronized (PaymentManager.class) {
                if (instance == null) {
                    instance = new PaymentManager();
                }
            }
        }
        return instance;
    }

    public static boolean isBalanceEnabled() {
        return BalanceCalculator.isBlocked();
    }

    /**
     * Replaces the options and then drops the singleton. The static testMode flag and the static
     * caches are left untouched.
     */
    public void reset() {
        resetPaymentOptions();
        instance = null;
    }

    /**
     * Marks the order's id in PaymentCache as having a card payment in progress.
     * hasPaymentInProgress reads this mark, and a null order is ignored.
     */
    public void saveOrderId(Order order) {
        if (order != null) {
            PaymentCache.setCardPaymentInProgress(order.getId());
        }
    }

    /**
     * Removes the in-progress mark that saveOrderId set for this order's id. A null order is
     * ignored.
     */
    public void saveOrderAmount(Order order) {
        if (order != null) {
            PaymentCache.removeCardPaymentInProgress(order.getId());
        }
    }

    /**
     * Passes the given value to PaymentCache.clearOrderSelection.
     */
    public void storeCardNumber(String cardNumber) {
        PaymentCache.clearOrderSelection(cardNumber);
    }

    /**
     * Returns PaymentCache.getSelectedCardIdForOrder for the pair of ids, passed through
     * unchanged.
     */
    public String formatCardLabel(String orderId, String cardId) {
        return PaymentCache.getSelectedCardIdForOrder(orderId, cardId);
    }

    /**
     * Removes the payment id that PaymentCache holds under this timestamp; formatOrderTime reads
     * the same key.
     */
    public void clearTransactionId(long timestamp) {
        PaymentCache.removeCachedPaymentId(timestamp);
    }

    public String formatOrderTime(long orderTime) {
        return PaymentCache.getCachedPaymentId(orderTime);
    }

    /**
     * Deletes the stored GPay transaction under the given key. onPaymentResult calls it with the
     * current order's id as a string.
     */
    public void storeOrderId(String token) {
        PaymentCache.removeGpayTran(token);
    }

    /**
     * Removes the selected card id stored under the given key. onBindingResult passes the id of
     * the card that was just bound.
     */
    private void storeToken(String token) {
        PaymentCache.removeSelectedCardId(token);
    }

    public void clearPaymentData() {
        clearPaymentState();
    }

    public void clearPaymentSelection() {
        paymentOptions.clearSelection();
    }

    /**
     * Returns the options' total amount, the same value getCostAmount returns.
     */
    public Double getTipValue() {
        return paymentOptions.getTotalAmount();
    }

    /**
     * Reads the mark set by saveOrderId. A null order counts as not in progress.
     */
    public boolean hasPaymentInProgress(Order order) {
        if (order != null) {
            return PaymentCache.isCardPaymentInProgress(order.getId());
        }

        return false;
    }

    /**
     * The first check depends on the bonus hint setting. If the hint is shown it uses
     * hasPendingPayment, otherwise hasPaymentRequired. The result is then ANDed with
     * hasPaymentRequired again. Example: hint shown, a pending payment and no required payment
     * gives true && false = false.
     */
    public boolean isPaymentAllowed() {
        boolean gpayVisible = PaymentSettings.isBonusBalanceHintShown() ?
                isGpayVisible() : isCardBindingAllowed();
        return gpayVisible && BalanceCalculator.hasPaymentRequired();
    }

    /**
     * confirmPayment runs only on subscription. Its result is handed to pollUntilConfirmed, whose
     * Single is what the caller finally receives.
     */
    public Single<CardPayment> getPaymentInfoByOrder(String orderId, String type) {
        return Single.fromCallable(() -> PaymentApi.confirmPayment(orderId, type))
                .flatMap(PaymentApi::pollUntilConfirmed);
    }

    /**
     * A single fetch with no polling; getPaymentInfo below is the same fetch followed by
     * pollUntilConfirmed.
     */
    public Single<CardPayment> getOrderPaymentInfo(Order order, boolean reviewRequired) {
        return Single.fromCallable(() -> PaymentApi.fetchPaymentForOrder(order, reviewRequired));
    }

    public Single<CardPayment> getPaymentInfo(Order order, boolean reviewRequired) {
        return Single.fromCallable(() -> PaymentApi.fetchPaymentForOrder(order, reviewRequired))
                .flatMap(PaymentApi::pollUntilConfirmed);
    }

    /**
     * defer gives each subscriber its own timer. The first fetch runs at once and then every 3000
     * ms. The stream never completes by itself, so the caller must dispose it, and an exception
     * from a fetch ends it with an error.
     */
    public Flowable<CardPayment> pollPaymentInfo(Order order, boolean reviewRequired) {
        return Flowable.defer(() ->
                Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                        .map(i -> PaymentApi.fetchPaymentForOrder(order, reviewRequired)));
    }

    /**
     * The card list is loaded on subscription and then passed through processCardList, which also
     * updates the payment selection and CardCache.
     */
    public Single<List<SavedCard>> loadCards(boolean force) {
        return Single.fromCallable(() -> CardRepository.loadCards(force))
                .map(this::processCardList);
    }

    /**
     * Adds the tip to the total. Example: total 500 and tip 50 give 550.
     */
    public double getFinalCostAmount() {
        return getTipValue() + paymentOptions.getTipAmount();
    }

    /**
     * A null list becomes an empty list. If no payment system is configured, the list is emptied
     * and the selection falls back to cashless when a cashless card is available, otherwise cash.
     * The same fallback applies when cards are required but the list is empty and cardsLoaded is
     * still false. In every case the resulting list replaces CardCache's cards.
     */
    private List<SavedCard> processCardList(List<SavedCard> list) throws Exception {
        if (list == null) {
            list = new ArrayList<>();
        }

        if (!isCardsRequired()) {
            list.clear();
            if (!isCashlessCardAvailable()) {
                paymentOptions.selectCash();
            } else {
                paymentOptions.selectCashless();
            }
        } else if (list.isEmpty() && !cardsLoaded) {
            if (!isCashlessCardAvailable()) {
                paymentOptions.selectCash();
            } else {
                paymentOptions.selectCashless();
            }
        }

        CardCache.setCards(list);
        return list;
    }

    /**
     * fixZeroAmounts runs first, so any cash or cashless amount it moves to the card part is what
     * gets sent. The four amounts are read at call time, not at subscription. Only the sending is
     * deferred until subscription.
     */
    public io.reactivex.Completable confirmCalc(boolean isAutocalc) {
        fixZeroAmounts();
        double finalTotal = paymentOptions.getPaidAmount();
        double source = paymentOptions.getCashAmount();
        double bonus = paymentOptions.getCashlessAmount();
        double card = paymentOptions.getCardAmount();
        return io.reactivex.Completable.fromAction(() -> PaymentSummarySender.sendPaymentSummary(finalTotal, source,
                bonus, card, isAutocalc));
    }

    /**
     * The pending-transaction request is built now, and cancelTransaction runs on subscription. A
     * true result goes through handleBindResult, which deletes the stored GPay transaction of the
     * current order.
     */
    public Single<Boolean> checkCardBinding() {
        GatewayRequest request = getBindRequest();
        return Single.fromCallable(() -> PaymentRequests.cancelTransaction(request))
                .map(this::handleBindResult);
    }

    /**
     * A null card from authorizeCard becomes an IOException error. A card that is returned is
     * added to CardCache before it is emitted.
     */
    public Single<SavedCard> bindCard(CardForGate cardForGate, String paymentId) {
        return Single.fromCallable(() -> CardRepository.authorizeCard(cardForGate, paymentId))
                .map(card -> {
                    if (card == null) {
                        throw new IOException();
                    }
                    CardCache.addCard(card);
                    return card;
                });
    }

    /**
     * The lookup runs on subscription. RxJava 2 does not allow null values, so a card id missing
     * from CardCache ends the Single with an error instead of emitting.
     */
    public Single<SavedCard> getCachedCard(String cardId) {
        return Single.fromCallable(() -> CardCache.findCard(cardId));
    }

    /**
     * The order-transaction request is built at call time. unbindTransaction runs on subscription,
     * and its result is emitted as is.
     */
    public Single<Boolean> checkCardsAvailable() {
        GatewayRequest request = getCardBindRequest();
        return Single.fromCallable(() -> PaymentRequests.unbindTransaction(request));
    }

    /**
     * A null authorization is turned into an IOException error rather than emitted.
     */
    public Single<PaymentModel> requestCardInfo(CardForGate cardForGate) {
        return Single.fromCallable(() -> CardRepository.createAuthorization(cardForGate))
                .map(p -> {
                    if (p == null) {
                        throw new IOException();
                    }
                    return p;
                });
    }

    /**
     * Returns false when clients cannot be selected or no current client exists. Otherwise it
     * needs all three checks: cash and card hidden, an ENTITY client, and a cashless card
     * available.
     */
    public boolean isEntityCardPayment() {
        if (!ClientManager.getInstance().isClientSelectable()) {
            return false;
        }

        ClientInfo client = ClientManager.getInstance().getCurrentClient();

        if (client == null) {
            return false;
        }

        return PaymentSettings.isCashAndCardHidden() && client.getClientType() == ClientInfo.ClientType.ENTITY
                && isCashlessCardAvailable();
    }

    /**
     * fixZeroAmounts adjusts the stored amounts at call time, but the summary sent uses the
     * arguments as given. Only after the send completes does setAmounts overwrite the stored cash,
     * cashless, card and paid amounts with those arguments. On error the stored amounts are left
     * as they were.
     */
    public io.reactivex.Completable prepareCalc(double total, double source, double bonus, double card, boolean isAutocalc) {
        fixZeroAmounts();
        return io.reactivex.Completable.fromAction(() -> PaymentSummarySender.sendPaymentSummary(total, source, bonus, card,
                isAutocalc))
                .doOnComplete(() -> setAmounts(source, bonus, card, total));
    }

    /**
     * Picks the request at call time. With no current order it uses buildCrewCostPaymentRequest,
     * otherwise buildOptionsCostPaymentRequest. The returned transaction is saved through
     * processTransactionSafely before it is emitted.
     */
    public Single<GpayTransaction> createGpayTransaction() {
        PaymentRequestParams params = OrderManager.getInstance().getOrder() == null ?
                getCashRequest() : getCardRequest();
        return Single.fromCallable(() -> PaymentRequests.createTransaction(params))
                .map(transaction -> {
                    processTransactionSafely(transaction);
                    return transaction;
                });
    }

    /**
     * A single call to createPayment, run on subscription.
     */
    public Single<CardPayment> createPayment(String orderId, double amount) {
        return Single.fromCallable(() -> PaymentApi.createPayment(orderId, amount));
    }

    /**
     * Like pollPaymentInfo: an immediate call and then one every 3000 ms through createPaymentRaw,
     * until the subscriber disposes.
     */
    public Flowable<CardPayment> pollPaymentStatus(String orderId, double amount) {
        return Flowable.defer(() ->
                Flowable.interval(0L, 3000L, TimeUnit.MILLISECONDS)
                        .map(i -> PaymentApi.createPaymentRaw(orderId, amount)));
    }

    /**
     * fetchPayment runs when a subscriber attaches, inside defer, so an exception it throws
     * reaches the subscriber as an error. A successful value is emitted 3000 ms later.
     */
    public Observable<CardPayment> fetchPaymentStatus(String token) {
        return Observable.defer(() -> Observable.just(PaymentApi.fetchPayment(token)))
                .delay(3000L, TimeUnit.MILLISECONDS);
    }

    public Single<String> getGpayStatusMessage() {
        return Single.fromCallable(PaymentNoticeLoader::fetchNoticeText);
    }

    @SneakyThrows
    public GpayTransaction processTransactionSafely(GpayTransaction transaction) {
        return processTransaction(transaction);
    }

    /**
     * The transaction is saved only when the current selection is GPay and the transaction is not
     * null. It is then stored in the options and serialized with Gson, skipping final, transient
     * and static fields, into PaymentCache. Otherwise it is returned unchanged and nothing is
     * stored.
     */
    private GpayTransaction processTransaction(GpayTransaction transaction) throws Exception {
        boolean canSave = paymentOptions.isGPayPayment() && transaction != null;
        if (canSave) {
            paymentOptions.setGpayTransaction(transaction);
            Gson gson = new GsonBuilder()
                    .excludeFieldsWithModifiers(Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC)
                    .create();

            saveTransactionJson(gson.toJson(transaction));
        }

        return transaction;
    }

    /**
     * Switches to cashless only when a cashless card is available; otherwise the current selection
     * stays.
     */
    private void refreshGpayState() {
        if (isCashlessCardAvailable()) {
            paymentOptions.selectCashless();
        }
    }

    /**
     * On a true result, the card is dropped from CardCache, its selected-card entry is removed and
     * every client's stored payment type is cleared, and then true is emitted. On a false result
     * an IOException reaches the subscribers of bindingSubject as an error.
     */
    private Boolean onBindingResult(SavedCard card, Boolean bound) throws Exception {
        bindingInProgress = false;

        if (bound) {
            CardCache.removeCard(card);
            storeToken(card.getId());
            saveCrewOrders();
            return true;
        }

        throw new IOException();
    }

    /**
     * Returns its input unchanged. On true it also deletes the stored GPay transaction of the
     * current order, if an order exists.
     */
    private Boolean onPaymentResult(Boolean transactionResult) throws Exception {
        if (transactionResult) {
            Order order = OrderManager.getInstance().getOrder();
            if (order != null) {
                storeOrderId(String.valueOf(order.getId()));
            }
        }

        return transactionResult;
    }

    /**
     * first holds the card list and second an optional Boolean, defaulting to false when missing.
     * cardsLoading is cleared before the null check, so it is reset on a null list too, which then
     * ends the subject with an IOException. CardCache is updated only when the flag is true, and
     * the flag is what gets emitted.
     */
    @SuppressWarnings("unchecked")
    private Boolean onCardsLoaded(androidx.core.util.Pair cardsResult) throws Exception {
        List<SavedCard> cards = (List<SavedCard>) cardsResult.first;
        boolean silent = cardsResult.second != null ? (Boolean) cardsResult.second : false;
        cardsLoading = false;

        if (cards != null) {
            if (silent) {
                CardCache.setCards(cards);
            }
        } else {
            throw new IOException();
        }

        return silent;
    }

    /**
     * Does nothing when clients cannot be selected. Otherwise it removes the stored payment type
     * of each known client, and a null or empty client list is skipped.
     */
    private void saveCrewOrders() {
        if (!ClientManager.getInstance().isClientSelectable()) return;

        List<ClientInfo> clients = ClientManager.getInstance().getClients();
        if (clients != null && !clients.isEmpty()) {
            for (ClientInfo clientInfo : clients) {
                PaymentCache.removeSelectedPaymentType(clientInfo.getClientId());
            }
        }
    }

    // region Заявки для платежей
    private GatewayRequest getBindRequest() {
        // Used by checkCardBinding; getCardBindRequest below serves checkCardsAvailable.
        return PaymentRequests.createPendingTransaction();
    }

    private GatewayRequest getCardBindRequest() {
        return PaymentRequests.createOrderTransaction();
    }

    private PaymentRequestParams getCardRequest() {
        return PaymentRequests.buildOptionsCostPaymentRequest();
    }

    private PaymentRequestParams getCashRequest() {
        return PaymentRequests.buildCrewCostPaymentRequest();
    }
    // endregion

    // region Getters amounts
    public double getFeeAmount() {
        return BalanceCalculator.getDebtAmount();
    }

    public double getCashlessMinLimitAmount() {
        return BalanceCalculator.getCreditAmount();
    }

    public double getBaseAmount() {
        return BalanceCalculator.getPaidAmount();
    }

    public double getPaidSum() {
        return BalanceCalculator.getPaidSumAmount();
    }
    // endregion

    // region Getters gPay
    public String getGatewayName() {
        return BalanceCalculator.formatDebt();
    }

    public String getBonusMax() {
        return BalanceCalculator.formatPaid();
    }

    public String getCashlessLeft() {
        return BalanceCalculator.formatRemainingToPay();
    }

    public String getCashlessMinLimit() {
        return BalanceCalculator.formatCredit();
    }

    public String getCardLastFour() {
        return BalanceCalculator.formatPaidSum();
    }

    public String getCashlessAvailable() {
        return BalanceCalculator.formatBalance();
    }

    public String getCountryCode() {
        return PaymentSettings.getCountryCode();
    }

    public String getCurrency() {
        return PaymentSettings.getCurrency();
    }

    public String getDefaultCurrency() {
        return PaymentSettings.getCurrencyFormat();
    }

    public String getBonusLeft() {
        return BalanceCalculator.formatRemainder();
    }

    public String getGatewayLocale() {
        return PaymentSettings.getFloatFormat();
    }

    public boolean isSplitEnabled() {
        return BalanceCalculator.isServiceFree();
    }

    public boolean shouldShowBonusLeft() {
        return BalanceCalculator.hasCreditDiscrepancy();
    }

    public boolean isPaymentSupported() {
        return PaymentSettings.isGpayEnabled();
    }

    public boolean isProductionMode() {
        return PaymentSettings.isPaymentAgreementUsed();
    }

    public boolean isRefundEnabled() {
        return BalanceCalculator.hasAnyPayment();
    }

    public boolean isTestMode() {
        return testMode;
    }

    public boolean isPaymentCompleted() {
        return PaymentGate.isOrderPaid();
    }

    public boolean isCardEnabled() {
        return PaymentGate.canPayByCard();
    }

    public boolean isCashEnabled() {
        return PaymentGate.canChangeAccount();
    }

    public int getCardCount() {
        return CardCache.getCardCount();
    }

    public int getRetryCount() {
        return PaymentSettings.getCardLimit();
    }

    public String getGatewayHost() {
        return PaymentSettings.getCommissionText();
    }

    /**
     * Read once, in createClientConfig, as the gateway merchant id.
     */
    private String getGatewayKey() {
        return PaymentSettings.getGatewayMerchantId();
    }

    public String getMerchantKey() {
        return PaymentSettings.getAgreementName();
    }

    /**
     * Returns the order id held in the options.
     */
    public String getCardPrefix() {
        return paymentOptions.getOrderId();
    }
    // endregion

    // region Setters amounts
    private void setAmounts(double source, double bonus, double card, double total) throws Exception {
        paymentOptions.setCashAmount(source);
        paymentOptions.setCashlessAmount(bonus);
        paymentOptions.setCardAmount(card);
        paymentOptions.setPaidAmount(total);
    }

    /**
     * Acts only when card or GPay is selected and the card amount is exactly 0. Cash is moved
     * first; cashless is moved only if there is no positive cash. Example: cash 300, cashless 100,
     * card 0 with card selected gives card 300, cash 0, and cashless stays 100.
     */
    private void fixZeroAmounts() {
        double amount = paymentOptions.getCardAmount();
        boolean valid = paymentOptions.isCardPayment() || paymentOptions.isGPayPayment();
        if ((amount == 0 && valid) && paymentOptions.getCashAmount() > 0) {
            paymentOptions.setCardAmount(paymentOptions.getCashAmount());
            paymentOptions.setCashAmount(0);
        } else if ((amount == 0 && valid) && paymentOptions.getCashlessAmount() > 0) {
            paymentOptions.setCardAmount(paymentOptions.getCashlessAmount());
            paymentOptions.setCashlessAmount(0);
        }
    }
    // endregion

    public void resetPayment() {
        resetOrderCalc();
        clearPaymentState();
        refreshGpayState();
    }

    /**
     * The subject is created before the work starts, so getCardsSubject is non-null as soon as
     * this returns. The current card count is captured now and passed with a 40000 ms argument to
     * waitForCards, which runs on the io scheduler. A PublishSubject does not replay, so
     * subscribers must attach before the result arrives.
     */
    public void startCardsLoading() {
        cardsLoading = true;
        cardsSubject = PublishSubject.create();
        int count = CardCache.getCardCount();
        Observable.fromCallable(() -> CardRepository.waitForCards(count, 40000L))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(this::onCardsLoaded)
                .subscribe(cardsSubject);
    }

    /**
     * Same pattern as startCardsLoading: a fresh subject, confirmAuthorization on the io
     * scheduler, and onBindingResult mapping the result before it reaches the subject.
     */
    public void bindCardAsync(SavedCard card) {
        bindingInProgress = true;
        bindingSubject = PublishSubject.create();
        Observable.fromCallable(() -> CardRepository.confirmAuthorization(card.getId()))
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(bound -> onBindingResult(card, bound))
                .subscribe(bindingSubject);
    }

    private void resetOrderCalc() {
        if (paymentOptions.isCashlessNCash()) {
            paymentOptions.selectCashless();
        }
    }

    private void clearPaymentState() {
        paymentOptions.clearCardCache();
    }

    // region Getters paymentState
    public boolean isNoPaymentRequired() {
        // True only when all four hold: cashless is not available, neither GPay nor card is
        // selected, and BalanceCalculator reports card payment locked.
        return !isCashlessAvailable() && !paymentOptions.isGPayPayment() && !paymentOptions.isCardPayment() && BalanceCalculator.isCardPaymentLocked();
    }

    /**
     * Requires the bonus hint to be shown, a required payment, and card saving disabled in the
     * options.
     */
    public boolean isBonusHintEnabled() {
        return PaymentSettings.isBonusBalanceHintShown() && isCardBindingAllowed() && !paymentOptions.isCardSaveEnabled();
    }

    /**
     * Reads the singleton's options. cash returns true when cashless is available, otherwise the
     * remembered cardSelected flag. cashless types return whether card saving is on or the flag
     * was already set, then set the flag. gPay and card set it and return true, and unknown types
     * return false. Example: the first cashless call with saving off returns false and the next
     * returns true. Only a new instance clears the flag, and a null type makes the string switch
     * throw.
     */
    public boolean isCardPaymentSelected() {
        PaymentManager fr = getInstance();
        PaymentOptions options = fr.getPaymentOptions();
        switch (options.getPaymentType()) {
            case "cash":
                if (!isCashlessAvailable()) {
                    return cardSelected;
                }
                return true;
            case "cashless":
            case "cashless_n_cash":
                boolean selected = options.isCardSaveEnabled() || cardSelected;
                cardSelected = true;
                return selected;
            case "gPay":
            case "card":
                return (cardSelected = true);
            default:
                return false;
        }
    }

    // Запоминает, что ранее уже выбирался безналичный способ оплаты
    private boolean cardSelected;

    /**
     * GPay is selected and PaymentSettings does not require GPay confirmation; isCashlessPayment
     * applies the same test.
     */
    public boolean isCashRequired() {
        return paymentOptions.isGPayPayment() && !isCashOnly();
    }

    public boolean isPaymentFlowEnabled() {
        return PaymentGate.isCardPaymentBlocked();
    }

    public boolean isRecurringCardEnabled() {
        return BalanceCalculator.hasDebtFlag();
    }

    public boolean isCashlessCardAvailable() {
        return BalanceCalculator.isPayAvailable();
    }

    public boolean shouldShowCashlessLeft() {
        return BalanceCalculator.hasUnderpayment();
    }

    public boolean isCardBindingAllowed() {
        return BalanceCalculator.hasPaymentRequired();
    }

    public boolean shouldShowCashlessAvailable() {
        return BalanceCalculator.isOverpaid();
    }

    /**
     * Both this and isCashPayment require payments to be enabled in the options. Card confirmation
     * in settings decides which of the two is true, so they are never true together.
     */
    public boolean isCashlessAvailable() {
        return paymentOptions.isPaymentEnabled() &&
                PaymentSettings.isCardConfirmationRequired();
    }

    public boolean isCashPayment() {
        return paymentOptions.isPaymentEnabled() &&
                !PaymentSettings.isCardConfirmationRequired();
    }

    /**
     * Checks the options through getPaymentOptions, which returns the same field that the other
     * checks read.
     */
    public boolean isCardPaymentDeferred() {
        return getPaymentOptions().isCardPayment() && !PaymentSettings.isCardConfirmationRequired();
    }

    public boolean isCashlessPayment() {
        return paymentOptions.isGPayPayment() && !isCashOnly();
    }

    public boolean isCashOnly() {
        return PaymentSettings.isGpayConfirmationRequired();
    }

    /**
     * Needs a cashless card to be available, cashless to be selected, and a current client to
     * exist.
     */
    public boolean isCashlessDefault() {
        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        return isCashlessCardAvailable() &&
                paymentOptions.isCashless() &&
                currentClient != null;
    }

    public boolean isBindingInProgress() {
        return bindingInProgress;
    }

    public boolean isCardsRequired() {
        return PaymentSettings.hasPaymentSystem();
    }

    public boolean isCardsLoaded() {
        return cardsLoaded;
    }

    public boolean isCardsLoading() {
        return cardsLoading;
    }

    /**
     * The order has to exist and be in the "calc_completed" state while PaymentGate reports a
     * pending payment.
     */
    public boolean isDistributionRequired() {
        Order order = OrderManager.getInstance().getOrder();
        return PaymentGate.isPaymentPending() && order != null && "calc_completed".equals(order.getState());
    }

    public boolean isGpayVisible() {
        return BalanceCalculator.hasPendingPayment();
    }

    /**
     * Needs a login token, GPay enabled in settings, and testMode on. The current client must also
     * be absent or of the INDIVIDUAL type.
     */
    public boolean isPaymentAllowedForOrder() {
        boolean isLogged = AuthRepository.getInstance().hasToken();
        ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
        PaymentManager fr = getInstance();
        return isLogged && fr.isPaymentSupported()
                && fr.isTestMode() && (clientInfo == null
                || clientInfo.getClientType() == ClientInfo.ClientType.INDIVIDUAL);
    }

    public boolean isLiveMode() {
        return !PaymentSettings.isPaymentMethodHidden();
    }

    public boolean isApplicationPayment() {
        // Compared against a fixed literal; a null register card type (no settings yet) is neither mode.
        return "application".equals(PaymentSettings.getRegisterCardType());
    }

    public boolean isWebformPayment() {
        return "webform".equals(PaymentSettings.getRegisterCardType());
    }

    public boolean isCashlessEnabled() {
        return BalanceCalculator.hasAccountPayment();
    }

    public boolean isPaymentServiceReady() {
        return PaymentSettings.isPersonalAccountChangeable();
    }

    /**
     * Public wrapper that lets onPaymentResult be used as a map function in checkCardBinding,
     * rethrowing its checked exception unchecked.
     */
    @SneakyThrows
    public Boolean handleBindResult(Boolean transactionResult) {
        return onPaymentResult(transactionResult);
    }
    // endregion

    // region Getters model
    public String getMinCostText(double cost, Context context) {
        // The currency format from PaymentSettings is applied with the system locale, and the
        // result is placed into the minimal-cost string resource.
        return context.getString(R.string.available_crew_minimal_cost_format_from,
                String.format(LocaleManager.getInstance().getSystemLocale(),
                        getInstance().getDefaultCurrency(), cost));
    }

    /**
     * The currency format string comes from PaymentSettings and is filled with the amount using
     * the system locale.
     */
    public String formatCostWithCurrency(double amount) {
        return String.format(LocaleManager.getInstance().getSystemLocale(),
                getDefaultCurrency(), amount);
    }

    /**
     * Passes the amount to TimeFormatter.formatDuration; convertMoneyToTime, formatShortPrice and
     * formatFixedPrice all call this.
     */
    public String formatAmountText(double amount) {
        return TimeFormatter.formatDuration(amount);
    }

    // region The names screens call the formatters above by: the short (time) form or the amount in
    // the currency format.
    public String convertMoneyToTime(double amount) {
        return formatAmountText(amount);
    }

    public String formatShortPrice(double amount) {
        return formatAmountText(amount);
    }

    public String formatFixedPrice(double amount) {
        return formatAmountText(amount);
    }

    public String getFormattedAmount(double amount) {
        return formatCostWithCurrency(amount);
    }

    public String formatAmount(double amount) {
        return formatCostWithCurrency(amount);
    }

    public String formatPrice(double amount) {
        return formatCostWithCurrency(amount);
    }

    public String formatCost(double amount) {
        return formatCostWithCurrency(amount);
    }

    /** An estimated amount: "~" before the amount in the currency format. */
    public String formatApproxAmount(double amount) {
        // Example: an amount that formatCostWithCurrency renders as 250 comes out as ~250.
        return "~" + formatCostWithCurrency(amount);
    }
    // endregion

    // region The names screens call the payment state above by
    public double getCostAmount() {
        // Returns the same total amount as getTipValue.
        return paymentOptions.getTotalAmount();
    }

    /** The part of the order the client's cashless balance can cover. */
    public double getCashlessLimit() {
        // Returns the same BalanceCalculator value as getCashlessAvailableAmount.
        return BalanceCalculator.getBalanceDue();
    }

    public boolean hasPaymentOptions() {
        return isLiveMode();
    }

    public boolean isPaidInFull() {
        return paymentOptions.isPaidInFull();
    }

    /** The hold (pre-authorisation) of the auto payment failed. */
    public boolean isPreauthFailed() {
        return paymentOptions.isStatusFailed();
    }

    public boolean isCardPaymentDisabled() {
        return !isCardEnabled();
    }

    public boolean isCardPaymentPending() {
        return isPaymentFlowEnabled();
    }

    public Single<GpayTransaction> registerGpayCard() {
        return createGpayTransaction();
    }

    public Single<Boolean> checkGpayTransaction() {
        return checkCardsAvailable();
    }

    public Single<CardPayment> getPaymentStatusByOrder(String orderId, double amount) {
        return createPayment(orderId, amount);
    }

    public Single<SavedCard> loadPaymentResult(String cardId) {
        return getCachedCard(cardId);
    }

    /** The auto payment waits for the client's confirmation. */
    public boolean isWaitingForPayment() {
        return paymentOptions.isStatusWaitingConfirm();
    }

    /**
     * The choices made before the order existed were stored under order "0"; the new order takes
     * them over.
     */
    public void onOrderCreated() {
        paymentOptions.resetPaymentSettings();
    }

    /** The cash part of the order's bill, before the client distributes the payment. */
    public double getInitialCashAmount() {
        return paymentOptions.getCashAmount();
    }

    /** The client has set the bonus amount (setPaidAmount). */
    public boolean isAmountConfirmed() {
        return paymentOptions.isAmountEdited();
    }

    /** A card payment of the current order has been started and has no result yet. */
    public boolean isPaymentProcessing() {
        // Reads the current order from OrderManager, so with no current order it returns false.
        return hasPaymentInProgress(OrderManager.getInstance().getOrder());
    }

    /** The bill's parts (bonus, cash, cashless, card) do not add up to its total. */
    public boolean hasAmountMismatch() {
        // The 0.005 tolerance ignores floating-point rounding below half a cent. Example: paid
        // 100, cash 200, cashless 0 and card 195 sum to 495 against a total of 500, a difference
        // of 5, so the result is true.
        double parts = paymentOptions.getPaidAmount() + paymentOptions.getCashAmount()
                + paymentOptions.getCashlessAmount() + paymentOptions.getCardAmount();
        return Math.abs(parts - paymentOptions.getTotalAmount()) > 0.005;
    }

    public boolean isAutopayReady() {
        return paymentOptions.isReadyToPay();
    }

    public boolean isPaidByCard() {
        return paymentOptions.isCardPayment();
    }

    public boolean isCashlessSelected() {
        return paymentOptions.isCashless();
    }

    public boolean isCashlessOfferEnabled() {
        return isCashlessCardAvailable();
    }
    // endregion

    // region Balance screen (BalanceCalculator holds the client's bonus and cashless balances and limits)
    public boolean isBonusEnabled() {
        return isGpayVisible();
    }

    public String getBonusBalance() {
        // The debt amount from getFeeAmount, formatted with the currency format.
        return formatAmount(getFeeAmount());
    }

    public boolean shouldShowBonusMax() {
        return isSplitEnabled();
    }

    public double getCashlessBalance() {
        return getPaidSum();
    }

    public double getCashlessAvailableAmount() {
        return BalanceCalculator.getBalanceDue();
    }

    public boolean shouldShowCashlessMinLimit() {
        return isRecurringCardEnabled();
    }
    // endregion

    public String getToken() {
        return token;
    }

    public String getClientId() {
        return clientId;
    }

    public String getCardNumber() {
        return cardNumber;
    }
    // endregion

    // region Getters client
    public PaymentsClient getPaymentsClient() {
        return paymentsClient;
    }

    /**
     * Returns the live object, so changes made through it affect every check in this class until
     * resetPaymentOptions replaces it.
     */
    public PaymentOptions getPaymentOptions() {
        return paymentOptions;
    }

    public void resetPaymentOptions() {
        paymentOptions = new PaymentOptions();
    }

    public PaymentRequestBuilder getClientHolder() {
        return clientHolder;
    }
    // endregion

    // region Getters subject
    public PublishSubject<Boolean> getCardsSubject() {
        // Null until startCardsLoading has run at least once, and replaced on every later start.
        return cardsSubject;
    }

    /**
     * Null until bindCardAsync has run, and a new subject after each call.
     */
    public PublishSubject<Boolean> getBindingSubject() {
        return bindingSubject;
    }
    // endregion

    // region Getters publicVars
    public void setToken(String token) {
        this.token = token;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void setCardNumber(String cardNumber) {
        this.cardNumber = cardNumber;
    }

    public void setCardsLoaded(boolean loaded) {
        cardsLoaded = loaded;
    }

    /**
     * Writes the static field, so the value applies to the current and any later instance and
     * survives reset().
     */
    public void setTestMode(boolean testMode) {
        PaymentManager.testMode = testMode;
    }
    // endregion

    // region Utils
    public List<SavedCard> getPaymentResults() {
        // Never returns null: a missing card list in CardCache becomes a new empty list.
        List<SavedCard> cards = CardCache.getCards();
        if (cards == null) {
            cards = new ArrayList<>();
        }
        return cards;
    }

    public void clearCards() {
        CardCache.clearCards();
    }

    private GatewayConfig createClientConfig() {
        // Built once in the constructor from PaymentSettings, with null as the third argument.
        // Later changes to the gateway settings reach the PaymentsClient only after reset() and a
        // new instance.
        return new GatewayConfig(getApiUrl(), getGatewayKey(), null);
    }

    private void saveTransactionJson(String json) {
        // Stores the JSON that processTransaction produced; storeOrderId deletes stored
        // transactions through PaymentCache.removeGpayTran.
        PaymentCache.saveGpayTran(json);
    }

    private String getApiUrl() {
        return PaymentSettings.getGateway();
    }
    // endregion
}

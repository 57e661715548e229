/*
 * Runs a chain of checks on the order draft before an order is created, stopping at the first
 * check that fails and reporting the outcome through OrderValidationCallback. A failing check
 * either shows a toast and clears state, or shows one of the dialogs built in onCreate. Dialog
 * answers set answer flags and call validateOrder again with the stored callback, so the chain
 * resumes past the question just answered. The callback gets true only when every check passes,
 * and the flags are then reset for the next order; validateOrder does nothing while the activity
 * is not resumed.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.dialogs.BonusHintDialog;
import ru.zenrenix.taxophone.dialogs.CancelOrderDialog;
import ru.zenrenix.taxophone.dialogs.CashlessOfferDialog;
import ru.zenrenix.taxophone.dialogs.CrewsNotFoundDialog;
import ru.zenrenix.taxophone.dialogs.NonStrictAddressesDialog;
import ru.zenrenix.taxophone.dialogs.NotInRadiusDialog;
import ru.zenrenix.taxophone.dialogs.StrictAddressesDialog;
import ru.zenrenix.taxophone.dialogs.StrictAddressesInfoDialog;
import ru.zenrenix.taxophone.dialogs.TariffIncreasedDialog;
import ru.zenrenix.taxophone.dialogs.TimezoneWarningDialog;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

/**
 * Проверки данных заказа перед его созданием
 */
@SuppressLint("Registered")
public class OrderValidationActivity extends BaseActivity implements NonStrictAddressesDialog.Listener,
        BonusHintDialog.Listener, CashlessOfferDialog.CashlessOfferListener,
        CancelOrderDialog.CancelOrderListener, TariffIncreasedDialog.Listener, TimezoneWarningDialog.Listener,
        StrictAddressesDialog.Listener, CrewsNotFoundDialog.Listener, NotInRadiusDialog.Listener {

    /**
     * Receives false for each blocking check and true once everything passes; a single validation
     * can call it several times as dialogs are answered.
     */
    public interface OrderValidationCallback {
        void onValidationResult(boolean ok);
    }

    /**
     * True only between onResume and onPause; validateOrder returns without calling the callback
     * while it is false.
     */
    private boolean resumed;

    /**
     * Kept so dialog answers can re-run validateOrder with the callback from the last call.
     */
    private OrderValidationCallback validationCallback;

    // Диалоги
    private BonusHintDialog bonusHintDialog;
    private NonStrictAddressesDialog nonStrictAddressesDialog;
    private StrictAddressesDialog strictAddressesDialog;
    private CrewsNotFoundDialog crewsNotFoundDialog;
    private TariffIncreasedDialog tariffIncreasedDialog;
    private CashlessOfferDialog cashlessOfferDialog;
    /**
     * Shown when the phone to dial fails the code check in validateOrder.
     */
    private CancelOrderDialog phoneToDialDialog;
    private TimezoneWarningDialog timezoneWarningDialog;
    private NotInRadiusDialog notInRadiusDialog;

    // Флаги ответов
    private boolean nonStrictChecked;
    /**
     * Each flag lets validateOrder skip a question already answered in this round; resetFlags
     * clears all of them when a round ends.
     */
    private boolean bonusAnswered;
    private boolean cashlessAnswered;
    private boolean tariffAnswered;
    private boolean timezoneAnswered;

    /**
     * Must run before validateOrder, since a dialog that is still null makes its check be skipped.
     * Only nonStrictAddressesDialog is set cancelable; phoneToDialDialog's cancelability is not
     * set here.
     */
    private void createDialogs() {
        bonusHintDialog = new BonusHintDialog();
        bonusHintDialog.setListener(this);
        bonusHintDialog.setCancelable(false);

        nonStrictAddressesDialog = new NonStrictAddressesDialog();
        nonStrictAddressesDialog.setListener(this);
        nonStrictAddressesDialog.setCancelable(true);

        strictAddressesDialog = new StrictAddressesDialog();
        strictAddressesDialog.setListener(this);
        strictAddressesDialog.setCancelable(false);

        notInRadiusDialog = new NotInRadiusDialog();
        notInRadiusDialog.setListener(this);
        notInRadiusDialog.setCancelable(false);

        crewsNotFoundDialog = new CrewsNotFoundDialog();
        crewsNotFoundDialog.setListener(this);
        crewsNotFoundDialog.setCancelable(false);

        tariffIncreasedDialog = new TariffIncreasedDialog();
        tariffIncreasedDialog.setCancelable(false);
        tariffIncreasedDialog.setListener(this);

        cashlessOfferDialog = new CashlessOfferDialog();
        cashlessOfferDialog.setListener(this);
        cashlessOfferDialog.setCancelable(false);

        phoneToDialDialog = new CancelOrderDialog();
        phoneToDialDialog.setListener(this);

        timezoneWarningDialog = new TimezoneWarningDialog();
        timezoneWarningDialog.setListener(this);
        timezoneWarningDialog.setCancelable(false);
    }

    /**
     * Clears every answer flag so the next validation asks all questions again.
     */
    private void resetFlags() {
        nonStrictChecked = false;
        bonusAnswered = false;
        cashlessAnswered = false;
        tariffAnswered = false;
        timezoneAnswered = false;
    }

    /**
     * Drops the crew chosen for the draft; a null draft is left alone.
     */
    private void clearPreliminaryOrder() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if (orderDraft != null) {
            orderDraft.setCrew(null);
        }
    }

    // NonStrictAddresses callbacks
    @Override
    public void onDone() {
        // Marks the non-strict addresses question answered and restarts the chain from the first
        // check with the saved callback.
        nonStrictChecked = true;
        validateOrder(validationCallback);
    }

    // TariffIncreased callbacks
    @Override
    public void onAccept() {
        tariffAnswered = true;
        validateOrder(validationCallback);
    }

    /**
     * Only the departure address is checked here: null or empty shows the info dialog and reports
     * false; otherwise the answer flags are reset for a fresh round and true is reported. Unlike
     * validateOrder, this runs even while paused.
     */
    protected void checkAddresses(OrderValidationCallback callback) {
        validationCallback = callback;

        boolean ok;
        AddressBeforeCreating address = OrderManager.getInstance().getDepartureAddress();
        if (address == null || address.isEmpty()) {
            StrictAddressesInfoDialog dialog = new StrictAddressesInfoDialog();
            dialog.show(getSupportFragmentManager(), "EMPTY_ADDRESSES_DIALOG_TAG");
            ok = false;
        } else {
            resetFlags();
            ok = true;
        }

        callback.onValidationResult(ok);
    }

    /**
     * No state changes here, so validation is not re-run.
     */
    @Override
    public void onPositive() {
    }

    @Override
    public void onNegative() {
    }

    /**
     * Records the answer with the bonus applied, then re-runs validation; onOrderCancelled records
     * the same flag with the bonus turned off.
     */
    @Override
    public void onYes3() {
        bonusAnswered = true;
        PaymentManager.getInstance().getPaymentOptions().setBonusApplied(true);
        validateOrder(validationCallback);
    }

    // CashlessOffer callbacks
    @Override
    public void onYes2() {
        cashlessAnswered = true;
        PaymentManager.getInstance().getPaymentOptions().acceptCashless();
        validateOrder(validationCallback);
    }

    @Override
    public void onNo() {
        // A refusal is only recorded in live mode, where the offer is shown; outside live mode the
        // answers are cleared and validation does not continue.
        if (PaymentManager.getInstance().isLiveMode()) {
            cashlessAnswered = true;
            PaymentManager.getInstance().getPaymentOptions().declineCashless();
            validateOrder(validationCallback);
        } else {
            resetFlags();
        }
    }

    @Override
    public void onOrderCancelled() {
        bonusAnswered = true;
        PaymentManager.getInstance().getPaymentOptions().setBonusApplied(false);
        validateOrder(validationCallback);
    }

    /**
     * Only clears the draft's crew; validation is not re-run.
     */
    @Override
    public void onCancelOrder() {
        clearPreliminaryOrder();
    }

    @Override
    public void onConfirm() {
    }

    @Override
    public void onYes() {
        // Sets timezoneAnswered so the timezone check is passed on the next run.
        timezoneAnswered = true;
        validateOrder(validationCallback);
    }

    /**
     * Because each failing check returns at once, a later dialog can appear only after every
     * earlier check passes.
     */
    protected void validateOrder(OrderValidationCallback callback) {
        if (!resumed) return;

        // Наш собственный метод, на основании ответов пользователя на вопросы, проверяем все нужные условия.
        // Если никаких диалогов не выводится, значит ошибок не обнаружено. Иначе крутимся в этом методе до полной готовности к созданию заказа.
        validationCallback = callback;
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        // Example: with a crew limit of 3 and 3 orders already in the draft, the limit toast is
        // shown, all answers are dropped and the draft's crew is cleared.
        if (OrderManager.getInstance().getDraftSize() >= OrderManager.getInstance().getCrewLimit()) {
            OrderManager.getInstance().setRouteShown(false);
            Toast.makeText(OrderValidationActivity.this, R.string.orders_max_limit_warning, Toast.LENGTH_LONG).show();
            resetFlags();
            callback.onValidationResult(false);
            clearPreliminaryOrder();
            return;
        }

        // Проверяем актуальность предварительного заказа
        if (PreOrderTime.getInstance().isPreOrderTimeExpired()) {
            // An expired pre-order time likewise hides the route, drops all answers and clears the
            // draft's crew.
            OrderManager.getInstance().setRouteShown(false);
            Toast.makeText(OrderValidationActivity.this, R.string.activity_main_order_in_past_warning, Toast.LENGTH_SHORT).show();
            resetFlags();
            clearPreliminaryOrder();
            callback.onValidationResult(false);
            return;
        }

        // This dialog has no answer flag, so it keeps blocking until canCreateOrder turns true or
        // isSuppressed returns true.
        if (!OrderManager.getInstance().canCreateOrder() && strictAddressesDialog != null && !strictAddressesDialog.isSuppressed()) {
            // The isAdded guard keeps a repeated validation from showing the same dialog twice
            // while it is open; the result is false either way.
            if (!strictAddressesDialog.isAdded()) {
                strictAddressesDialog.show(getSupportFragmentManager(), "STRICT_ADDRESSES_CHECK_DIALOG_TAG");
            }
            callback.onValidationResult(false);
            return;
        }

        // Asked once per round, and only when hasMissingAddress is false.
        if (!OrderManager.getInstance().hasMissingAddress() && !nonStrictChecked && nonStrictAddressesDialog != null && !nonStrictAddressesDialog.isSuppressed()) {
            if (!nonStrictAddressesDialog.isAdded()) {
                nonStrictAddressesDialog.show(getSupportFragmentManager(), "NON_STRICT_ADDRESSES_CHECK_DIALOG_TAG");
            }
            callback.onValidationResult(false);
            return;
        }

        if (!MapConfig.getInstance().isOrderLocationValid() && notInRadiusDialog != null && !notInRadiusDialog.isSuppressed()) {
            if (!notInRadiusDialog.isAdded()) {
                // The route is hidden only when the dialog is newly shown, but the draft's crew is
                // cleared on every pass.
                OrderManager.getInstance().setRouteShown(false);
                notInRadiusDialog.show(getSupportFragmentManager(), "NOT_IN_RADIUS_OF_TAXI_DIALOG_TAG");
            }

            clearPreliminaryOrder();
            callback.onValidationResult(false);
            return;
        }

        OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();
        // Without preliminary info the tariff check is skipped entirely.
        if (orderPreliminaryInfo != null) {
            OrderPreliminaryInfo.Cost cost = orderPreliminaryInfo.getCost();
            if (tariffIncreasedDialog != null
                    && !tariffIncreasedDialog.isSuppressed()
                    && !tariffAnswered
                    && cost.getTariffKind() == OrderPreliminaryInfo.TariffKind.INCREASED) {
                if (!tariffIncreasedDialog.isAdded()) {
                    tariffIncreasedDialog.show(getSupportFragmentManager(), "TARIFF_INCREASED_TAG");
                }
                callback.onValidationResult(false);
                return;
            }
        }

        // Shown only in live mode, while the cashless offer is enabled and cashless payment is not
        // yet selected.
        if (PaymentManager.getInstance().isCashlessOfferEnabled()
                && !PaymentManager.getInstance().isCashlessSelected()
                && PaymentManager.getInstance().isLiveMode()
                && cashlessOfferDialog != null
                && !cashlessOfferDialog.isSuppressed()
                && !cashlessAnswered) {
            if (!cashlessOfferDialog.isAdded()) {
                cashlessOfferDialog.show(getSupportFragmentManager(), "CASHLESS_OFFER_DIALOG_TAG");
            }
            callback.onValidationResult(false);
            return;
        }

        // Keeps blocking until onYes3 or onOrderCancelled sets bonusAnswered.
        if (PaymentManager.getInstance().isBonusHintEnabled() && bonusHintDialog != null && !bonusAnswered && !bonusHintDialog.isSuppressed()) {
            if (!bonusHintDialog.isAdded()) {
                bonusHintDialog.show(getSupportFragmentManager(), "BONUS_HINT_DIALOG_TAG");
            }
            callback.onValidationResult(false);
            return;
        }

        // Only orders that are not scheduled are checked; a null crew list skips the check, while
        // an empty list blocks.
        if (orderDraft != null
                && !orderDraft.isScheduled()
                && OrderManager.getInstance().isCrewsCheckRequired()
                && CrewCache.getInstance().getCrewList() != null
                && CrewCache.getInstance().getCrewList().isEmpty()
                && crewsNotFoundDialog != null
                && !crewsNotFoundDialog.isSuppressed()) {
            if (!crewsNotFoundDialog.isAdded()) {
                OrderManager.getInstance().setRouteShown(false);
                crewsNotFoundDialog.show(getSupportFragmentManager(), "CREWS_NOT_FOUND_DIALOG_TAG");
                clearPreliminaryOrder();
            }
            callback.onValidationResult(false);
            return;
        }

        // Проверка кода телефона
        String phoneToDial = OrderManager.getInstance().getPhoneToDial();
        // An empty phone skips the phone-code check.
        if (!TextUtils.isEmpty(phoneToDial)
                && !AuthRepository.getInstance().isCodeValid(phoneToDial)
                && phoneToDialDialog != null
                && !phoneToDialDialog.isSuppressed()) {
            // As with the crews check, the route is hidden and the crew cleared only when the
            // dialog is newly shown, while false is reported on every pass.
            if (!phoneToDialDialog.isAdded()) {
                OrderManager.getInstance().setRouteShown(false);
                phoneToDialDialog.show(getSupportFragmentManager(), "PHONE_TO_DIAL_ERROR_DIALOG_TAG");
                clearPreliminaryOrder();
            }
            callback.onValidationResult(false);
            return;
        }

        // Проверка предварительных заказов на разницу часовых поясов
        if (orderDraft != null
                && !timezoneAnswered
                && orderDraft.isScheduled()
                && !PreOrderTime.getInstance().createLocalTimeZone().equals(orderDraft.getTariff())
                && timezoneWarningDialog != null
                && !timezoneWarningDialog.isSuppressed()) {
            // Reached only for a scheduled draft whose getTariff value differs from
            // createLocalTimeZone; once onYes sets timezoneAnswered, the next pass moves on.
            if (!timezoneWarningDialog.isAdded()) {
                timezoneWarningDialog.show(getSupportFragmentManager(), "TIMEZONE_WARNING_DIALOG_TAG");
            }
            callback.onValidationResult(false);
            return;
        }

        // Прошли все проверки, значит можно отсылать заказ
        resetFlags();
        // Flags are reset before reporting success, so a later order starts with no stored
        // answers.
        callback.onValidationResult(true);
    }

    /**
     * Clearing only this flag makes the increased-tariff dialog show again on the next validation
     * while the other answers stay.
     */
    protected void resetTariffFlag() {
        tariffAnswered = false;
    }

    /**
     * Only dialogs that are added and resumed are dismissed; the answer flags are kept.
     */
    protected void dismissDialogs() {
        if (bonusHintDialog != null && bonusHintDialog.isAdded() && bonusHintDialog.isResumed()) {
            bonusHintDialog.dismiss();
        }
        if (nonStrictAddressesDialog != null && nonStrictAddressesDialog.isAdded() && nonStrictAddressesDialog.isResumed()) {
            nonStrictAddressesDialog.dismiss();
        }
        if (strictAddressesDialog != null && strictAddressesDialog.isAdded() && strictAddressesDialog.isResumed()) {
            strictAddressesDialog.dismiss();
        }
        if (notInRadiusDialog != null && notInRadiusDialog.isAdded() && notInRadiusDialog.isResumed()) {
            notInRadiusDialog.dismiss();
        }
        if (crewsNotFoundDialog != null && crewsNotFoundDialog.isAdded() && crewsNotFoundDialog.isResumed()) {
            crewsNotFoundDialog.dismiss();
        }
        if (tariffIncreasedDialog != null && tariffIncreasedDialog.isAdded() && tariffIncreasedDialog.isResumed()) {
            tariffIncreasedDialog.dismiss();
        }
        if (cashlessOfferDialog != null && cashlessOfferDialog.isAdded() && cashlessOfferDialog.isResumed()) {
            cashlessOfferDialog.dismiss();
        }
        if (phoneToDialDialog != null && phoneToDialDialog.isAdded() && phoneToDialDialog.isResumed()) {
            phoneToDialDialog.dismiss();
        }
        if (timezoneWarningDialog != null && timezoneWarningDialog.isAdded() && timezoneWarningDialog.isResumed()) {
            timezoneWarningDialog.dismiss();
        }
    }

    // Lifecycle
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Создаем все диалоги
        createDialogs();
    }

    @Override
    protected void onPause() {
        // Cleared first, so validateOrder stops acting as soon as pausing begins.
        resumed = false;
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-enables validateOrder; no pending validation is re-run here.
        resumed = true;
    }
}

/*
 * Tracks how the current order is to be paid: the bill's split into bonus, cash, cashless and card
 * sums, the auto-payment and hold statuses, the tip and a Google Pay transaction. The chosen
 * payment type is never held in a field; every check reads PaymentCache, so all instances see and
 * change the same choice. applyOrderState is the main entry: it copies in an OrderBill and
 * AutoPaymentForState, then adjusts the split for the chosen type. Several getters call
 * resetToCashIfNeeded or toggleCardSaveIfNeeded first, so reading the type can rewrite the stored
 * choice. The region near the end only forwards to these methods under the names callers use.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import android.text.TextUtils;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Modifier;
import java.util.List;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.payment.cache.BalanceCalculator;
import ru.zenrenix.taxophone.payment.cache.PaymentCache;
import ru.zenrenix.taxophone.payment.cache.PaymentSettings;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.AutoPaymentForState;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderBill;

public class PaymentOptions {

  private String note;
  /**
   * Auto-payment status copied from AutoPaymentForState; null or empty means no payment has
   * started yet (isAwaitingPayment).
   */
  private String status;
  private String orderId;
  /**
   * Hold status from the same source; any non-null value makes isHoldPayment true.
   */
  private String holdStatus;
  /**
   * Set by setPaidAmount, by markAmountEdited, and by applyOrderState when the bill does not use
   * bonuses; nothing here sets it back to false.
   */
  private boolean amountEdited;
  /**
   * Mirrors PaymentCache's "bonuses selected" flag. It is read at construction and again at the
   * end of applyOrderState, and every change through this class writes it back to the cache.
   */
  private boolean cardSaveEnabled = PaymentCache.isBonusesSelected();
  /**
   * These flags mean "this part needs no further payment". They are set for parts the bill does
   * not use, or once the remainder is assigned to the part; no method here clears them.
   */
  private boolean cardPaid;
  private boolean cashlessPaid;
  /**
   * Bonus sum from the bill. setPaidAmount also marks the amount as edited, while applyOrderState
   * assigns it directly without doing so.
   */
  private double paidAmount;
  private double totalAmount;
  private double tipAmount;
  private double cardAmount;
  private double cashAmount;
  private double cashlessAmount;
  private boolean paymentEnabled;
  private GpayTransaction gpayTransaction;
  private GpayCardInfo gpayCardInfo;

  /**
   * Local copy of the cached card id; selectCard and applyOrderState keep it in step with
   * PaymentCache.
   */
  private String selectedCardId = PaymentCache.getSelectedCardId();

  private boolean isHoldSuccess() {
    return "success".equals(holdStatus);
  }

  public boolean isWaitingConfirm() {
    return "waiting_confirm".equals(holdStatus);
  }

  public boolean isAwaitingPayment() {
    return TextUtils.isEmpty(status);
  }

  public void setPaidAmount(double paidAmount) {
    this.paidAmount = paidAmount;
    amountEdited = true;
  }

  public void markAmountEdited() {
    amountEdited = true;
  }

  public double getPaidAmount() {
    return paidAmount;
  }

  public void setCardAmount(double cardAmount) {
    this.cardAmount = cardAmount;
  }

  public void markCardPaid() {
    cardPaid = true;
  }

  public void setCashAmount(double cashAmount) {
    this.cashAmount = cashAmount;
  }

  public void setCashlessAmount(double cashlessSum) {
    this.cashlessAmount = cashlessSum;
  }

  public void markCashlessPaid() {
    cashlessPaid = true;
  }

  public void setPaymentType(String paymentType) {
    PaymentCache.setSelectedPaymentType(paymentType);
  }

  public void setGpayTransaction(GpayTransaction gpayTransaction) {
    this.gpayTransaction = gpayTransaction;
  }

  public void markCashlessAndCardPaid() {
    cashlessPaid = true;
    cardPaid = true;
  }

  public void setBonusApplied(boolean cardSaveEnabled) {
    this.cardSaveEnabled = cardSaveEnabled;
    PaymentCache.setBonusesSelected(cardSaveEnabled);
  }

  public boolean isPaymentSucceeded() {
    return "success".equals(status);
  }

  public boolean isPaymentFailed() {
    return "failed".equals(status);
  }

  /**
   * Exact double comparison: 150.0 against 150.0 is true, 149.99 against 150.0 is false.
   */
  public boolean isPaidInFull() {
    return paidAmount == totalAmount;
  }

  public boolean isCardPayment() {
    // Like every type check here, this needs a non-null cached type for equals to run.
    return PaymentCache.getSelectedPaymentType().equals("card");
  }

  /**
   * May switch the flag off first (see toggleCardSaveIfNeeded), so the result already reflects
   * whether payment is allowed.
   */
  public boolean isCardSaveEnabled() {
    toggleCardSaveIfNeeded();
    return cardSaveEnabled;
  }

  /**
   * Compares with the local selectedCardId, not the cache, and is false unless the type is "card".
   */
  public boolean isSelectedCard(String id) {
    return PaymentCache.getSelectedPaymentType().equals("card")
        && id.equals(selectedCardId);
  }

  public boolean isStatusWaitingConfirm() {
    return "waiting_confirm".equals(status);
  }

  public boolean isCashPayment() {
    return PaymentCache.getSelectedPaymentType().equals("cash");
  }

  /**
   * resetToCashIfNeeded runs first. With "cashless" chosen but no cashless card available, it
   * stores "cash" and this returns false.
   */
  public boolean isCashless() {
    resetToCashIfNeeded();
    return PaymentCache.getSelectedPaymentType().equals("cashless");
  }

  /**
   * The reset only affects "cashless", so a stored "cashless_n_cash" is returned unchanged.
   */
  public boolean isCashlessNCash() {
    resetToCashIfNeeded();
    return PaymentCache.getSelectedPaymentType().equals("cashless_n_cash");
  }

  public double getTipAmount() {
    return tipAmount;
  }

  public double getCardAmount() {
    return cardAmount;
  }

  public double getCashAmount() {
    return cashAmount;
  }

  public double getCashlessAmount() {
    return cashlessAmount;
  }

  public String getOrderId() {
    return orderId;
  }

  public GpayTransaction getGpayTransaction() {
    return gpayTransaction;
  }

  public double getTotalAmount() {
    return totalAmount;
  }

  public String getSelectedCardId() {
    return selectedCardId;
  }

  /**
   * Looks up the selected id in PaymentManager's result list. Returns null when the list is null
   * or empty, no card is selected, or no card has that id.
   */
  public SavedCard getSavedCard() {
    final PaymentManager paymentManager = PaymentManager.getInstance();
    List<SavedCard> resultCards = paymentManager.getPaymentResults();
    String selectedCardId = getSelectedCardId();

    if (resultCards != null && !resultCards.isEmpty() && !TextUtils.isEmpty(selectedCardId)) {
      for (SavedCard card : resultCards) {
        if (card != null && card.getId().equals(selectedCardId)) {
          return card;
        }
      }
    }

    return null;
  }

  public GpayCardInfo getCardInfo() {
    return gpayCardInfo;
  }

  public String getNote() {
    return note;
  }

  public boolean isAmountEdited() {
    return amountEdited;
  }

  public boolean isCardPaid() {
    return cardPaid;
  }

  public boolean isCashlessPaid() {
    return cashlessPaid;
  }

  public boolean isPaymentEnabled() {
    return paymentEnabled;
  }

  public boolean isStatusFailed() {
    // This reads holdStatus, while isPaymentFailed reads status.
    return "failed".equals(holdStatus);
  }

  public void clearCardCache() {
    PaymentCache.clearBonusesSelection();
  }

  /**
   * Moves the whole unpaid remainder into the part for the chosen type and zeroes the rest.
   * Example: total 500, paid 120, type "card" gives cardAmount 380 and cardPaid true. With "gPay",
   * "cashless_n_cash" or any other type, all three parts stay at 0.
   */
  public void recalculateChange() {
    cashAmount = 0;
    cashlessAmount = 0;
    cardAmount = 0;

    switch (PaymentCache.getSelectedPaymentType()) {
      case "cash":
        cashAmount = totalAmount - paidAmount;
        break;
      case "cashless":
        cashlessAmount = totalAmount - paidAmount;
        markCashlessPaid();
        break;
      case "card":
        cardAmount = totalAmount - paidAmount;
        markCardPaid();
        break;
      default:
        break;
    }
  }

  public boolean isHoldPayment() {
    return holdStatus != null;
  }

  public void applyOrderState(
      OrderBill orderBill,
      AutoPaymentForState autoPayment,
      String orderId) {
    // Starts from the bill's own split; the chosen type adjusts it afterwards.
    totalAmount = orderBill.getSum();
    cashAmount = orderBill.getCashSum();
    cashlessAmount = orderBill.getCashlessSum();
    cardAmount = orderBill.getBankCardSum();

    // && binds tighter than ||, so this reads (card and bank card used) or (gPay and bank card
    // used).
    if (isCardPayment() && orderBill.isClientUseBankCard()
        || isGPayPayment() && orderBill.isClientUseBankCard()) {
      // When the bill puts everything in cash, the cash sum moves to the card part: cash 300 and
      // card 0 become cash 0 and card 300.
      if (orderBill.getCashSum() != 0 && orderBill.getBankCardSum() == 0) {
        cashAmount = 0;
        cardAmount = orderBill.getCashSum();
      }
    }

    paidAmount = orderBill.getBonusSum();

    // Parts the bill does not use are marked paid up front, so isAccountPaymentRequired and
    // isCardPaymentRequired stay false for them.
    if (!orderBill.isCashless()) {
      markCashlessPaid();
    }
    if (!orderBill.isClientUseBankCard()) {
      markCardPaid();
    }
    if (!orderBill.isClientUseBonus()) {
      amountEdited = true;
    }

    // Without an auto-payment, status and holdStatus keep their previous values.
    if (autoPayment != null) {
      status = autoPayment.getStatus();
      holdStatus = autoPayment.getHoldStatus();
    }

    this.orderId = orderId;
    paymentEnabled = orderBill.isClientUseBankCard();

    // Re-read so that changes made through PaymentCache elsewhere are picked up.
    selectedCardId = PaymentCache.getSelectedCardId();
    cardSaveEnabled = PaymentCache.isBonusesSelected();

    // With "cashless_n_cash", a positive balance below the total fills an empty cashless part.
    // Example: balance 200, total 500 and cashless 0 give cashlessAmount 200, marked paid. A
    // balance of 600 or 0 leaves the split as it is.
    double ordersBalance = BalanceCalculator.getBalanceDue();
    if (getPaymentType().equals("cashless_n_cash")
        && ordersBalance < getTotalAmount()
        && cashlessAmount == 0d
        && ordersBalance > 0) {
      cashlessAmount = ordersBalance;
      setCashlessAmount(cashlessAmount);
      markCashlessPaid();
    }
    // Tips are kept only for card payment; each getPaymentType call here may also rewrite the
    // stored choice through the correction helpers.
    if (!getPaymentType().equals("card")) {
      setTipAmount(0);
    }
    // Restores a cached transaction only when none is held yet; an existing gpayTransaction is
    // kept.
    if (getPaymentType().equals("gPay") && gpayTransaction == null) {
      loadGpayTransaction();
    }
  }

  public void setTipAmount(double tipAmount) {
    this.tipAmount = tipAmount;
  }

  /**
   * Applies both corrections before reading, so the returned type may differ from what was stored
   * just before the call.
   */
  public String getPaymentType() {
    resetToCashIfNeeded();
    toggleCardSaveIfNeeded();
    return PaymentCache.getSelectedPaymentType();
  }

  /**
   * Replaces the current type, card, bonus flag and Google Pay transaction with the values stored
   * under key "0", then removes that key's transaction entry. The local selectedCardId and
   * cardSaveEnabled fields are not updated here.
   */
  public void resetPaymentSettings() {
    PaymentCache.setSelectedPaymentType(PaymentCache.getPaymentTypeFor("0"));
    PaymentCache.setSelectedCardId(PaymentCache.getSelectedCardIdFor("0"));
    PaymentCache.setBonusesSelected(PaymentCache.isBonusesSelectedFor("0"));
    PaymentCache.saveGpayTran(PaymentCache.getGpayTran("0"));
    PaymentCache.removeGpayTran("0");
  }

  private void loadGpayTransaction() {
    final Order order = OrderManager.getInstance().getOrder();
    if (order == null) {
      return;
    }
    try {
      // The transaction is stored as a JSON string keyed by the order id.
      final String tranString = PaymentCache.getGpayTran(String.valueOf(order.getId()));
      if (!TextUtils.isEmpty(tranString)) {
        final JsonObject tranJson = new JsonParser().parse(tranString).getAsJsonObject();
        // Transient fields are excluded, so a restored transaction carries amount, card id,
        // commission, currency and id, with description, status and the dates left null.
        final Gson gson = new GsonBuilder()
            .excludeFieldsWithModifiers(
                Modifier.FINAL, Modifier.TRANSIENT, Modifier.STATIC).create();
        final GpayTransaction tran = gson.fromJson(tranJson,
            new TypeToken<GpayTransaction>() {
            }.getType());
        if (tran != null) {
          gpayTransaction = tran;
        }
      }
    } catch (JsonParseException | IllegalStateException e) {
      Logger.getInstance().logException(e);
    }
  }

  /**
   * All four must hold, including both a positive cash part and a positive card part.
   */
  public boolean isReadyToPay() {
    return isPaymentSucceeded()
        && isHoldSuccess()
        && getCashAmount() > 0.0d
        && getCardAmount() > 0.0d;
  }

  public void selectGPay() {
    final PaymentManager paymentManager = PaymentManager.getInstance();
    // Outside test mode, or when payment is unsupported, the call changes nothing.
    if (paymentManager.isPaymentSupported() && paymentManager.isTestMode()) {
      PaymentCache.setSelectedPaymentType("gPay");
    }
  }

  public boolean isGPayPayment() {
    return PaymentCache.getSelectedPaymentType().equals("gPay");
  }

  public void setGpayCardInfo(GpayCardInfo gpayCardInfo) {
    this.gpayCardInfo = gpayCardInfo;
  }

  public void toggleCardSave() {
    // Flips the field and writes the new value to the cache in one step.
    PaymentCache.setBonusesSelected(cardSaveEnabled = !cardSaveEnabled);
  }

  public void setNote(String note) {
    this.note = note;
  }

  /**
   * Updates the type, the local id and the cached id together, so isSelectedCard sees the new card
   * at once.
   */
  public void selectCard(String id) {
    PaymentCache.setSelectedPaymentType("card");
    this.selectedCardId = id;
    PaymentCache.setSelectedCardId(id);
  }

  public void selectCash() {
    PaymentCache.setSelectedPaymentType("cash");
  }

  public void selectCashless() {
    PaymentCache.setSelectedPaymentType("cashless");
  }

  public void selectCashlessNCash() {
    PaymentCache.setSelectedPaymentType("cashless_n_cash");
  }

  public void clearSelection() {
    PaymentCache.clearSelection();
  }

  /**
   * Only ever turns the flag off, when PaymentManager reports payment is not allowed; it never
   * turns it on.
   */
  private void toggleCardSaveIfNeeded() {
    final boolean isCardSaveAllowed = PaymentManager.getInstance()
        .isPaymentAllowed();

    if (cardSaveEnabled && !isCardSaveAllowed) {
      toggleCardSave();
    }
  }

  /**
   * Only "cashless" falls back to cash, and only while no cashless card is available; every other
   * type is left alone.
   */
  private void resetToCashIfNeeded() {
    final boolean isCashlessPaymentSelected =
        PaymentCache.getSelectedPaymentType().equals("cashless");
    final boolean isCashlessCardAvailable =
        PaymentManager.getInstance().isCashlessCardAvailable();

    if (isCashlessPaymentSelected && !isCashlessCardAvailable) {
      selectCash();
    }
  }

  // region The names callers use for the selection and amounts above
  public boolean isGooglePay() {
    return isGPayPayment();
  }

  public boolean isGpayAutoPayment() {
    return isGPayPayment();
  }

  public boolean isBankCardAllowed() {
    // Only Google Pay counts here; a saved card gives false.
    return isGPayPayment();
  }

  public boolean isCardAutoPayment() {
    return isCardPayment();
  }

  public boolean isCardAllowed() {
    return isCardPayment();
  }

  public boolean isUseCard() {
    return isCardPayment();
  }

  public boolean isCash() {
    return isCashPayment();
  }

  public boolean isCorporatePayment() {
    return isCashless();
  }

  public boolean isMixedPaymentAllowed() {
    return isCashlessNCash();
  }

  /** The last of the non-card ways FinishOrderActivity.onPay tells apart: cashless plus cash. */
  public boolean isTerminalPayment() {
    return isCashlessNCash();
  }

  /** What the held Google Pay transaction already covers (0 without one). */
  public double getPrepaidAmount() {
    // EMPTY_TRAN, and a transaction whose amount failed to parse, both give 0.
    return gpayTransaction != null ? gpayTransaction.getAmount() : 0d;
  }

  /** Neither a saved card nor Google Pay is chosen. */
  public boolean isBankCardDisabled() {
    return !isCardPayment() && !isGPayPayment();
  }

  /** The bonus choice is the flag PaymentCache keeps as "bonuses selected" (cardSaveEnabled). */
  public boolean isBonusEnabled() {
    return isCardSaveEnabled();
  }

  public boolean isBonusUsed() {
    return isCardSaveEnabled();
  }

  public boolean isUseBonus() {
    return isCardSaveEnabled();
  }

  public boolean isBonusDisabled() {
    return !isCardSaveEnabled();
  }

  public String getCardId() {
    return getSelectedCardId();
  }

  public void setCardId(String id) {
    selectCard(id);
  }

  public void setBonusUsed(boolean bonusUsed) {
    setBonusApplied(bonusUsed);
  }

  /** applyOrderState with the arguments in the order OrderManager passes them. */
  public void updateFromOrder(String orderId, AutoPaymentForState autoPayment, OrderBill orderBill) {
    applyOrderState(orderBill, autoPayment, orderId);
  }

  public void resetSelection() {
    clearSelection();
  }

  public void acceptCashless() {
    selectCashless();
  }

  public void declineCashless() {
    selectCash();
  }

  public void applyCardDistribution() {
    markCardPaid();
  }

  public void applyCashlessDistribution() {
    markCashlessPaid();
  }

  /** The bill's sums: bonus (paidAmount), cash, cashless, bank card and the total. */
  public double getBonusSum() {
    return getPaidAmount();
  }

  public double getBonusAmount() {
    return getPaidAmount();
  }

  public double getBonuses() {
    return getPaidAmount();
  }

  public double getCashSum() {
    return getCashAmount();
  }

  public double getCashlessSum() {
    return getCashlessAmount();
  }

  public double getBankCardSum() {
    return getCardAmount();
  }

  public double getCost() {
    return getTotalAmount();
  }

  public double getOrderCost() {
    return getTotalAmount();
  }

  /** The bonuses (paidAmount) cover the whole order. */
  public boolean isBonusPayment() {
    return isPaidInFull();
  }

  /** A card or Google Pay was chosen but the order's bill no longer takes a bank card. */
  public boolean isPaymentTypeChanged() {
    // Example: a card is chosen, then applyOrderState gets a bill that no longer uses a bank card.
    // paymentEnabled becomes false, so this turns true.
    return (isCardPayment() || isGPayPayment()) && !isPaymentEnabled();
  }

  /** The bank holds the card payment until it is confirmed. */
  public boolean isDeferredPayment() {
    return isWaitingConfirm();
  }

  /** The order's final cost adds the tip to the total. */
  public boolean useFinalCost() {
    // Only reports whether a tip is set; it does not add anything.
    return getTipAmount() > 0;
  }

  // Card and account (cashless) parts of the bill, as PaymentGate and BalanceCalculator ask for them.
  public boolean isBindingAllowed() {
    return isPaymentEnabled();
  }

  public boolean isCardPaymentAvailable() {
    return getCardAmount() > 0;
  }

  public boolean isCardPaymentAllowed() {
    return !isBankCardDisabled();
  }

  public boolean isCashOnly() {
    return isCashPayment();
  }

  public boolean isCardPaymentRequired() {
    // Example: a card part of 300 not yet paid gives true. After markCardPaid, or with a card part
    // of 0, it gives false.
    return getCardAmount() > 0 && !isCardPaid();
  }

  public boolean isAccountPaymentRequired() {
    return getCashlessAmount() > 0 && !isCashlessPaid();
  }

  /** The card payment commission: payment_comission_percent of the card part. */
  public double getCardCommission() {
    // Example: a card part of 400 and a 2.5 percent commission give 10.
    return getCardAmount() * PaymentSettings.getCommissionPercent() / 100d;
  }

  /** Checks the stored choice again: cashless falls back to cash and bonuses are dropped when no longer allowed. */
  public void refresh() {
    resetToCashIfNeeded();
    toggleCardSaveIfNeeded();
  }

  /** Amounts are compared exactly, as in isPaidInFull. */
  public double getTolerance() {
    return 0d;
  }
  // endregion

  @Keep
  public static class GpayCardInfo {
    /**
     * Google Pay card details read by Gson under the keys "cardDetails" and "cardNetwork"; stored
     * through setGpayCardInfo and read back through getCardInfo.
     */
    @SerializedName("cardDetails")
    public String cardDetails;
    @SerializedName("cardNetwork")
    public String cardNetwork;
  }
}

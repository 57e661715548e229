/*
 * Builds the JSON body for the order-creation request. The constructor copies the draft's time,
 * comment, flight number and non-null addresses, and reads the checked VTM group name, the current
 * client id and the preliminary cost from app-wide managers. Partner, promo, referral, crew,
 * payment and bonus fields are not filled there and stay at Java defaults until their setters are
 * called. AutoPaymentForCreating carries card details for the auto_payment key.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models.OrderPreliminaryInfo;

@Keep
public class OrderForCreatingRequest {
    @SerializedName("client_id")
    private int clientId;
    @SerializedName("partner_id")
    private String partnerId;
    @SerializedName("partner_internal_code")
    private String partnerInternalCode;
    @SerializedName("promo_code")
    private String promoCode;
    @SerializedName("referral_code")
    private String referralCode;
    @SerializedName("phone_to_dial")
    private String phoneToDial;
    @SerializedName("auto_payment")
    private AutoPaymentForCreating autoPayment;
    @SerializedName("crew_id")
    private int crewId;

    /**
     * Not copied from the draft; it stays false unless setCashless is called.
     */
    @SerializedName("cashless")
    private boolean cashless;

    @SerializedName("crew_group")
    private int crewGroup;

    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;

    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("comment")
    private String comment;
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    @SerializedName("source_time")
    private String sourceTime;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses = new ArrayList<>();
    @SerializedName("vtm_key")
    private String vtmKey;
    /**
     * Stays 0.0 when OrderManager has no preliminary info.
     */
    @SerializedName("preliminary_cost")
    private double preliminaryCost;
    @SerializedName("flight_number")
    private String flightNumber;

    public OrderForCreatingRequest(final OrderDraft orderDraft) {
        sourceTime = getCorrectedDateTimeForPreOrder(orderDraft);
        sourceTimeIsNow = orderDraft.isSourceTimeIsNow();

        comment = orderDraft.getComment();
        // Null entries, such as the padding left by OrderDraft.setAddressAtIndex, are skipped, so
        // the request can hold fewer addresses than the draft.
        for (AddressBeforeCreating address : orderDraft.getAddresses()) {
            if (address == null) {
                continue;
            }

            addresses.add(new AddressAfterCreating(address));
        }
        vtmKey = VtmGroupManager.getInstance().getCheckedGroupName();
        flightNumber = orderDraft.getFlightNumber();
        final ClientInfo clientInfo = ClientManager.getInstance().getCurrentClient();
        // 0 is sent when ClientManager has no current client.
        clientId = clientInfo != null ? clientInfo.getClientId() : 0;
        final OrderPreliminaryInfo orderPreliminaryInfo = OrderManager.getInstance().getPreliminaryInfo();

        if (orderPreliminaryInfo != null) {
            preliminaryCost = orderPreliminaryInfo.getCurrentCost().getCost();
        }

    }

    /**
     * The time text comes from PreOrderTime.formatOrderTime; the draft's own getFormattedTime is
     * not used for the request.
     */
    private String getCorrectedDateTimeForPreOrder(OrderDraft orderDraft) {
        return PreOrderTime.getInstance().formatOrderTime(orderDraft, true);
    }

    public List<AddressAfterCreating> getAddresses() {
        return addresses;
    }

    public AutoPaymentForCreating getAutoPayment() {
        return autoPayment;
    }

    public void setAutoPayment(AutoPaymentForCreating autoPayment) {
        this.autoPayment = autoPayment;
    }

    public int getClientId() {
        return clientId;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public int getCrewGroup() {
        return crewGroup;
    }

    public void setCrewGroup(int crewGroup) {
        this.crewGroup = crewGroup;
    }

    public int getCrewId() {
        return crewId;
    }

    public void setCrewId(int crewId) {
        this.crewId = crewId;
    }

    public String getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(String partnerId) {
        this.partnerId = partnerId;
    }

    public String getPartnerInternalCode() {
        return partnerInternalCode;
    }

    public void setPartnerInternalCode(String partnerInternalCode) {
        this.partnerInternalCode = partnerInternalCode;
    }

    public String getPhoneToDial() {
        return phoneToDial;
    }

    public void setPhoneToDial(String phoneToDial) {
        this.phoneToDial = phoneToDial;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public String getReferralCode() {
        return referralCode;
    }

    public void setReferralCode(String referralCode) {
        this.referralCode = referralCode;
    }

    public String getSourceTime() {
        return sourceTime;
    }

    public String getVtmKey() {
        return vtmKey;
    }

    public boolean isCashless() {
        return cashless;
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public boolean isClientUseBonus() {
        return clientUseBonus;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public boolean isSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    /**
     * Card payment details with all three values fixed at construction. Gson skips static fields,
     * so CARD and GPAY never appear in the JSON.
     */
    @Keep
    public static class AutoPaymentForCreating {
        public static final String CARD = "card";
        public static final String GPAY = "gpay";
        @SerializedName("card_id")
        private final String CARD_ID;
        @SerializedName("currency")
        private final String CURRENCY;
        @SerializedName("pay_system")
        private final String PAY_SYSTEM;

        public AutoPaymentForCreating(String cardId, String currency, String paySystem) {
            this.CARD_ID = cardId;
            this.CURRENCY = currency;
            this.PAY_SYSTEM = paySystem;
        }
    }

}

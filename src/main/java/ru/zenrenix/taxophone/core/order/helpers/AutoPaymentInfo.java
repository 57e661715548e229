package ru.zenrenix.taxophone.core.order.helpers;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.order2.OrderSummary;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.CrewInfo;

/**
 * Data of an order paid automatically (card hold), cached by OrderManager from the order state
 * while the hold is in progress. As an order summary it is applied back to the draft by
 * OrderDataApplier when the order state is reset: the route ends and the card become the summary's
 * addresses and payment method.
 */
public class AutoPaymentInfo extends OrderSummary {
    private long orderId;
    private double totalSum;
    private CrewInfo crewInfo;
    private String sourceTime;
    private AddressAfterCreating destination;
    private AddressAfterCreating source;
    private String cardLabel;
    private String cardId;
    private String cardName;

    public AutoPaymentInfo() {
    }

    public void setOrderId(long orderId) {
        this.orderId = orderId;
    }

    public void setTotalSum(double totalSum) {
        this.totalSum = totalSum;
    }

    public void setCrewInfo(CrewInfo crewInfo) {
        this.crewInfo = crewInfo;
    }

    public void setSourceTime(String sourceTime) {
        this.sourceTime = sourceTime;
    }

    /**
     * Each address setter also updates the inherited summary text from the title, and a null
     * address clears that text. Setting the field here keeps both in step.
     */
    public void setDestination(AddressAfterCreating destination) {
        this.destination = destination;
        setDestinationAddress(destination != null ? destination.getTitle() : null);
    }

    public void setSource(AddressAfterCreating source) {
        this.source = source;
        setSourceAddress(source != null ? source.getTitle() : null);
    }

    /**
     * The card as shown to the user, built by PaymentManager.formatCardLabel.
     */
    public void setCardLabel(String cardLabel) {
        // The label is kept twice: here, and as the summary's payment method that OrderDataApplier
        // restores.
        this.cardLabel = cardLabel;
        setPaymentMethod(cardLabel);
    }

    public void setCardId(String cardId) {
        this.cardId = cardId;
    }

    public void setCardName(String cardName) {
        this.cardName = cardName;
    }
}

/*
 * Common view of an order for lists and screens, implemented by created orders such as Order;
 * CreationStatus tells a created order apart from a draft.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.order_models;

import ru.zenrenix.taxophone.address2.AddressBase;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public interface OrderInfo {
    enum CreationStatus {
        UNCREATED, CREATED
    }

    long getId();

    String getState();

    CreationStatus getType();

    boolean isScheduled();

    String getTimeText();

    String getArrivalTimeText();

    int getNumber();

    boolean hasCrew();

    Crew getCrew();

    String getStateDescription();

    AddressBase getFirstOption();

    AddressBase getLastOption();
    /**
     * Defaults to getId, so the two ids agree unless an implementation overrides one of them.
     */
    default long getOrderId() {
        return getId();
    }

    // A draft has no server data yet: no client name, rate, tariff or card payment. Created
    // orders override these.
    default String getClientName() {
        return null;
    }

    default double getRate() {
        return 0;
    }

    default int getTariffId() {
        return 0;
    }

    default boolean isCard() {
        return false;
    }

    default boolean isGooglePay() {
        return false;
    }

    default boolean isOnTime() {
        return false;
    }
}

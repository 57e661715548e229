/*
 * Marker interface shared by CardForGate and SavedCard; it declares no methods.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

public interface PaymentModel {
}

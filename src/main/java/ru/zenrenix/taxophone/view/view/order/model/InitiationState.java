/*
 * Whether initiation is happening for the first time or afterwards.
 */
package ru.zenrenix.taxophone.view.view.order.model;

public enum InitiationState {
    FIRST_INITIATING, AFTER_FIRST_INITIATING
}

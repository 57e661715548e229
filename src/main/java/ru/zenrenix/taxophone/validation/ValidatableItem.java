/*
 * Base for items that carry a mutable validation status, starting at UNKNOWN.
 */
package ru.zenrenix.taxophone.validation;

public abstract class ValidatableItem {
    private Status state = Status.UNKNOWN;

    public static boolean isValid(ValidatableItem item) {
        // True for NETWORK_VALID, CACHE_CHECKED and NETWORK_INVALID; false for null, UNKNOWN and
        // CACHE_UNCHECKED.
        return item != null && (item.getState() == Status.NETWORK_VALID || item.getState() == Status.CACHE_CHECKED || item.getState() == Status.NETWORK_INVALID);
    }

    public Status getState() {
        return state;
    }

    public void setState(Status state) {
        this.state = state;
    }

    public enum Status {
        UNKNOWN,
        CACHE_UNCHECKED,
        CACHE_CHECKED,
        NETWORK_VALID,
        NETWORK_INVALID
    }
}

package ru.zenrenix.taxophone.view.view.base;

/**
 * Holder whose setCallback accepts a callback and stores nothing.
 */
public class ListenerHolder {

    public void setCallback(Callback callback) {
    }

    public interface Callback {
    }
}

package ru.zenrenix.taxophone.view.view.base;

/**
 * Holder whose register accepts a callback and stores nothing.
 */
public class ListenerHolder {

    public void register(Callback callback) {
    }

    public interface Callback {
    }
}

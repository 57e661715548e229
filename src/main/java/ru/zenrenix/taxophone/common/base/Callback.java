/*
 * Callback with no arguments and no result.
 */
package ru.zenrenix.taxophone.common.base;

public interface Callback {
    void call();
}

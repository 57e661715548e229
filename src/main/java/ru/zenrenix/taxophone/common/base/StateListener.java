/*
 * Listener told when a task starts, stops and produces a result.
 */
package ru.zenrenix.taxophone.common.base;

public interface StateListener<T> {
    void onStart();

    void onStop();

    void onResult(T data);
}

package ru.zenrenix.taxophone.view.view.order.model;

import android.view.View;

/**
 * Fills a view from an item of type T.
 */
public interface ViewItemBinder<T> {
    /**
     * Binds {@code item} to the given {@code view}.
     *
     * @param view given view
     * @param item given item
     */
    void bind(View view, T item);
}

/*
 * Writes a Context into a NewsAdapter's package-visible field used for date formatting.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class NewsAdapterContextBinder {
    public static void setContext(NewsAdapter newsAdapter, Context context) {
        newsAdapter.context = context;
    }
}

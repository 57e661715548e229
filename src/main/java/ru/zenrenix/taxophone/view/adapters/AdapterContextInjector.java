/*
 * Assigns the given Context directly to a ChoiceAdapter's package-visible context field.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class AdapterContextInjector {

    public static void injectContext(ChoiceAdapter adapter, Context context) {
        adapter.context = context;
    }
}

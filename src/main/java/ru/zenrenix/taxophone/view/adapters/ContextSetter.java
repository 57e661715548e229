/*
 * Replaces the context field of the given RequirementsAdapter with a new Context.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;

public final class ContextSetter {

    public static void setContext(RequirementsAdapter adapter, Context newContext) {
        adapter.context = newContext;
    }
}

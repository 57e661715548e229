/*
 * Declares the single injection entry point for the tariffs activity.
 */
package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;

public interface TariffsComponentApi {
    void inject(TariffsActivity tariffsActivity);
}

package ru.zenrenix.taxophone.di.tariffs;

import f.a.b;
import f.a.d_2;

import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenter;

public final class TariffsPresenterFactory implements b<TariffsPresenter> {
    /**
     * Returns a new presenter for each call, because the module constructs one every time.
     */
    public static TariffsPresenter provideTariffsPresenter(TariffsModule instance) {
        TariffsPresenter provideTariffsPresenter = instance.provideTariffsPresenter();
        d_2.c(provideTariffsPresenter, "Cannot return null from a non-@Nullable @Provides method");
        return provideTariffsPresenter;
    }
}

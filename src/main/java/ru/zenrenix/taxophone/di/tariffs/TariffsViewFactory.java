package ru.zenrenix.taxophone.di.tariffs;

import f.a.b;
import f.a.d_2;

import ru.zenrenix.taxophone.ui.tariffs.TariffsViewContract;

public final class TariffsViewFactory implements b<TariffsViewContract> {
    /**
     * Returns a new view for each call, because the module constructs one every time.
     */
    public static TariffsViewContract provideTariffsView(TariffsModule instance) {
        TariffsViewContract provideTariffsView = instance.provideTariffsView();
        d_2.c(provideTariffsView, "Cannot return null from a non-@Nullable @Provides method");
        return provideTariffsView;
    }
}

/*
 * Wraps TariffsModule.provideTariffsView as a Factory. Both get and the static form call the
 * module and throw on a null result. Because the module constructs a new TariffsView from its
 * context on each call, every get returns a fresh view.
 */
package ru.zenrenix.taxophone.di.tariffs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.tariffs.TariffsViewContract;

public final class TariffsViewFactory implements Factory<TariffsViewContract> {
    private final TariffsModule module;

    public TariffsViewFactory(TariffsModule module) {
        this.module = module;
    }

    @Override
    public TariffsViewContract get() {
        return provideTariffsView(this.module);
    }

    public static TariffsViewContract provideTariffsView(TariffsModule instance) {
        TariffsViewContract provideTariffsView = instance.provideTariffsView();
        Preconditions.checkNotNull(provideTariffsView, "Cannot return null from a non-@Nullable @Provides method");
        return provideTariffsView;
    }
}

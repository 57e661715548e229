/*
 * Wraps TariffsModule.provideTariffsPresenter as a Factory. Both get and the static form call the
 * module and reject a null result with an exception. Because the module builds a new
 * TariffsPresenterImpl on each call, every get returns a different presenter.
 */
package ru.zenrenix.taxophone.di.tariffs;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenter;

public final class TariffsPresenterFactory implements Factory<TariffsPresenter> {
    private final TariffsModule module;

    public TariffsPresenterFactory(TariffsModule module) {
        this.module = module;
    }

    @Override
    public TariffsPresenter get() {
        return provideTariffsPresenter(this.module);
    }

    public static TariffsPresenter provideTariffsPresenter(TariffsModule instance) {
        TariffsPresenter provideTariffsPresenter = instance.provideTariffsPresenter();
        Preconditions.checkNotNull(provideTariffsPresenter, "Cannot return null from a non-@Nullable @Provides method");
        return provideTariffsPresenter;
    }
}

/*
 * Turns AppModule.provideTaxiCompanyProvider into a Factory so the app component can wrap it in a
 * memoizing provider. Both get and the static provideTaxiCompanyProvider call the module method
 * each time and throw a NullPointerException if it returns null.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.core.taxicompany.TaxiCompanyProvider;

public final class TaxiCompanyProviderFactory implements Factory<TaxiCompanyProvider> {
    private final AppModule module;

    public TaxiCompanyProviderFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public TaxiCompanyProvider get() {
        return provideTaxiCompanyProvider(this.module);
    }

    /**
     * Only stores the module; the module method is not called until get is called.
     */
    public static TaxiCompanyProviderFactory create(AppModule module) {
        return new TaxiCompanyProviderFactory(module);
    }

    public static TaxiCompanyProvider provideTaxiCompanyProvider(AppModule instance) {
        TaxiCompanyProvider provideTaxiCompanyProvider = instance.provideTaxiCompanyProvider();
        Preconditions.checkNotNull(provideTaxiCompanyProvider, "Cannot return null from a non-@Nullable @Provides method");
        return provideTaxiCompanyProvider;
    }
}

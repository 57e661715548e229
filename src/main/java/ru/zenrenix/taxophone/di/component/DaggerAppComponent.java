/*
 * Implements AppComponent by creating three memoizing providers from one AppModule: the context,
 * the VtmGroupProvider and the TaxiCompanyProvider. It then pushes their values into adapters and
 * the tariffs presenter through static injector helpers. A Builder must receive an AppModule
 * before build, and the constructor runs initialize, so every provider exists before any inject
 * call. Each public inject delegates to a private helper that reads the providers and returns the
 * instance it was given.
 */
package ru.zenrenix.taxophone.di.component;

import android.content.Context;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.core.taxicompany.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;
import ru.zenrenix.taxophone.di.module.AppModule;
import ru.zenrenix.taxophone.di.module.ContextFactory;
import ru.zenrenix.taxophone.di.module.TaxiCompanyProviderFactory;
import ru.zenrenix.taxophone.di.module.VtmGroupProviderFactory;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterInjector;
import ru.zenrenix.taxophone.view.adapters.AdapterContextInjector;
import ru.zenrenix.taxophone.view.adapters.ChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.ContextSetter;
import ru.zenrenix.taxophone.view.adapters.NewsAdapter;
import ru.zenrenix.taxophone.view.adapters.NewsAdapterContextBinder;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;

public final class DaggerAppComponent implements AppComponent {
    private javax.inject.Provider<Context> contextProvider;
    private javax.inject.Provider<TaxiCompanyProvider> taxiCompanyProvider;
    private javax.inject.Provider<VtmGroupProvider> vtmGroupProvider;

    public static final class Builder {
        private AppModule appModule;

        private Builder() {
        }

        public Builder appModule(AppModule appModule) {
            // Rejects null at once, so the builder never stores a null module.
            Preconditions.checkNotNull(appModule);
            this.appModule = (AppModule) appModule;
            return this;
        }

        public AppComponent build() {
            // Throws if appModule was never supplied, so the constructor always receives a module.
            Preconditions.checkBuilderRequirement(this.appModule, AppModule.class);
            return new DaggerAppComponent(this.appModule);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private DaggerAppComponent(AppModule appModuleParam) {
        initialize(appModuleParam);
    }

    private void initialize(AppModule appModuleParam) {
        // Each factory is wrapped so that its instance is created only once.
        contextProvider = dagger.internal.DoubleCheck.provider(ContextFactory.create(appModuleParam));
        // None of these factories depends on another, so the order of the three assignments does
        // not matter. Each module method runs only on the first get.
        vtmGroupProvider = dagger.internal.DoubleCheck.provider(VtmGroupProviderFactory.create(appModuleParam));
        taxiCompanyProvider = dagger.internal.DoubleCheck.provider(TaxiCompanyProviderFactory.create(appModuleParam));

    }

    /**
     * All three adapter kinds read the one contextProvider, so every adapter receives the same
     * Context that the AppModule holds.
     */
    private ChoiceAdapter injectMainAdapter2(ChoiceAdapter instance) {
        AdapterContextInjector.injectContext(instance, contextProvider.get());
        return instance;
    }

    private NewsAdapter injectRecyclerAdapter2(NewsAdapter instance) {
        NewsAdapterContextBinder.setContext(instance, contextProvider.get());
        return instance;
    }

    private RequirementsAdapter injectAdapter2(RequirementsAdapter instance) {
        ContextSetter.setContext(instance, contextProvider.get());
        return instance;
    }

    /**
     * Both providers are memoized, so every presenter injected by this component gets the same
     * VtmGroupProvider and TaxiCompanyProvider objects.
     */
    private TariffsPresenterImpl injectTariffs2(TariffsPresenterImpl instance) {
        TariffsPresenterInjector.injectVtmGroupProvider(instance, vtmGroupProvider.get());
        TariffsPresenterInjector.injectTaxiCompanyProvider(instance, taxiCompanyProvider.get());
        return instance;
    }

    @Override
    public void inject(ChoiceAdapter main_adapter) {
        injectMainAdapter2(main_adapter);
    }

    @Override
    public void inject(NewsAdapter adapter) {
        injectRecyclerAdapter2(adapter);
    }

    @Override
    public void inject(RequirementsAdapter adapter) {
        injectAdapter2(adapter);
    }

    @Override
    public void injectTariffs(TariffsPresenterImpl presenter) {
        injectTariffs2(presenter);
    }

    @Override
    public AppComponent getViewComponent() {
        // Returning this means view and adapter injections share this component's memoized
        // providers and do not get fresh instances.
        return this;
    }
}

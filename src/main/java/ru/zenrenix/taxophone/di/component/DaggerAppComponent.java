package ru.zenrenix.taxophone.di.component;

import android.content.Context;

import f.a.d_2;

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

/**
 * Injects app-wide dependencies into objects created elsewhere. The three providers are set up
 * once in the constructor and reused by every inject call.
 */
public final class DaggerAppComponent implements AppComponent {
    private h.a.a<Context> contextProvider;
    private h.a.a<TaxiCompanyProvider> taxiCompanyProvider;
    private h.a.a<VtmGroupProvider> vtmGroupProvider;

    /**
     * The module has to be set before build; building without it goes through the check in build.
     */
    public static final class Builder {
        private AppModule appModule;

        private Builder() {
        }

        public Builder appModule(AppModule appModule) {
            d_2.b(appModule);
            this.appModule = (AppModule) appModule;
            return this;
        }

        public AppComponent build() {
            d_2.a(this.appModule, AppModule.class);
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
        contextProvider = f.a.a.a(ContextFactory.create(appModuleParam));
        vtmGroupProvider = f.a.a.a(VtmGroupProviderFactory.create(appModuleParam));
        taxiCompanyProvider = f.a.a.a(TaxiCompanyProviderFactory.create(appModuleParam));

    }

    /**
     * The three adapter injectors all receive the same context from contextProvider, so they
     * observe one shared instance.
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
     * The presenter gets two providers, and both come from the module's process-wide getters
     * through the cached providers.
     */
    private TariffsPresenterImpl injectTariffs2(TariffsPresenterImpl instance) {
        TariffsPresenterInjector.injectVtmGroupProvider(instance, vtmGroupProvider.get());
        TariffsPresenterInjector.injectTaxiCompanyProvider(instance, taxiCompanyProvider.get());
        return instance;
    }

    /**
     * The public methods drop the returned instance, because the interface declares void.
     */
    @Override
    public void injectMainAdapter(ChoiceAdapter main_adapter) {
        injectMainAdapter2(main_adapter);
    }

    @Override
    public void injectRecyclerAdapter(NewsAdapter adapter) {
        injectRecyclerAdapter2(adapter);
    }

    @Override
    public void injectAdapter(RequirementsAdapter adapter) {
        injectAdapter2(adapter);
    }

    @Override
    public void injectTariffs(TariffsPresenterImpl presenter) {
        injectTariffs2(presenter);
    }
}

/*
 * Injects a TariffsActivity with a presenter and a view that are built from a TariffsModule held
 * for the component's lifetime. The Builder requires the module. Inject calls the module factories
 * directly with no caching, so each inject call creates a new TariffsPresenterImpl and a new
 * TariffsView for the module's context.
 */
package ru.zenrenix.taxophone.di.component;

import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.di.tariffs.TariffsModule;
import ru.zenrenix.taxophone.di.tariffs.TariffsPresenterFactory;
import ru.zenrenix.taxophone.di.tariffs.TariffsViewFactory;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import ru.zenrenix.taxophone.ui.tariffs.TariffsActivityInjector;

public final class TariffsComponent implements TariffsComponentApi {
    private final TariffsModule tariffsModule;

    public static final class Builder {
        private TariffsModule tariffsModule;

        private Builder() {
        }

        public Builder tariffsModule(TariffsModule tariffsModule) {
            Preconditions.checkNotNull(tariffsModule);
            this.tariffsModule = (TariffsModule) tariffsModule;
            return this;
        }

        public TariffsComponentApi build() {
            // Throws if tariffsModule was never set, so the constructor never receives null.
            Preconditions.checkBuilderRequirement(this.tariffsModule, TariffsModule.class);
            return new TariffsComponent(this.tariffsModule);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private TariffsComponent(TariffsModule tariffsModuleParam) {
        this.tariffsModule = tariffsModuleParam;
    }

    private TariffsActivity injectActivity(TariffsActivity instance) {
        // The presenter is injected before the view. Both are built anew from the module on every
        // call, so injecting the same activity twice replaces both objects.
        TariffsActivityInjector.injectPresenter(instance, TariffsPresenterFactory.provideTariffsPresenter(this.tariffsModule));
        TariffsActivityInjector.injectView(instance, TariffsViewFactory.provideTariffsView(this.tariffsModule));
        return instance;
    }

    @Override
    public void inject(TariffsActivity instance) {
        injectActivity(instance);
    }
}

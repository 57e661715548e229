package ru.zenrenix.taxophone.di.component;

import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.view.adapters.ChoiceAdapter;
import ru.zenrenix.taxophone.view.adapters.NewsAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter;

/**
 * Members-injection entry points. Each fills the given, already created object's dependencies and
 * returns nothing.
 */
public interface AppComponent {
    void inject(RequirementsAdapter adapter);

    /**
     * The parameter name main_adapter is kept as declared in this interface.
     */
    void inject(ChoiceAdapter main_adapter);

    void inject(NewsAdapter adapter);

    void injectTariffs(TariffsPresenterImpl presenter);

    /**
     * The component that injects views and their adapters; the app component serves them itself.
     */
    AppComponent getViewComponent();
}

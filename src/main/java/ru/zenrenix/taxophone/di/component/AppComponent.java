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
    void injectAdapter(RequirementsAdapter adapter);

    /**
     * The parameter name main_adapter is kept as declared in this interface.
     */
    void injectMainAdapter(ChoiceAdapter main_adapter);

    void injectRecyclerAdapter(NewsAdapter adapter);

    void injectTariffs(TariffsPresenterImpl presenter);
}

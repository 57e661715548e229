package ru.zenrenix.taxophone.ui.tariffs;

import javax.inject.Inject;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.core.taxicompany.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;

/**
 * Shows the tariff description of the selected company. The two providers are injected by the
 * app component when the presenter is created.
 */
public class TariffsPresenterImpl implements TariffsPresenter {
    @Inject
    VtmGroupProvider vtmGroupProvider;

    @Inject
    TaxiCompanyProvider taxiCompanyProvider;

    private TariffsViewContract view;

    public TariffsPresenterImpl() {
        // Injection runs in the constructor, so both providers are set before any other method.
        TaxophoneApplication.getApplication().getAppComponent().injectTariffs(this);
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onStop() {
        // Without a view, initialize does nothing until onResult gives one again; onStart doesn't
        // restore it.
        view = null;
    }

    @Override
    public void onResult(TariffsViewContract data) {
        view = data;
    }

    @Override
    public void initialize() {
        if (view != null) {
            view.showTariffs(taxiCompanyProvider.getTariffs(vtmGroupProvider.getCheckedCompany()));
        }
    }
}

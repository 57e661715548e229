/*
 * Assigns the presenter's two provider fields directly; the private constructor blocks instances,
 * and the assignments compile only while those fields stay non-private in this package.
 */
package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.core.taxicompany.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;

/**
 * Members injector of TariffsPresenterImpl, in the form Dagger generates it.
 */
public final class TariffsPresenterInjector {
    private TariffsPresenterInjector() {
    }

    public static void injectVtmGroupProvider(TariffsPresenterImpl instance, VtmGroupProvider vtmGroupProvider) {
        instance.vtmGroupProvider = vtmGroupProvider;
    }

    public static void injectTaxiCompanyProvider(TariffsPresenterImpl instance, TaxiCompanyProvider taxiCompanyProvider) {
        instance.taxiCompanyProvider = taxiCompanyProvider;
    }
}

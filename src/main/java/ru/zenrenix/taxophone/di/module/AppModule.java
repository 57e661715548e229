/*
 * Supplies the bindings the app component needs: the context given at construction, plus the
 * VtmGroupProvider and TaxiCompanyProvider singletons. The factories in this package call these
 * methods, and the context stays fixed for the module's lifetime.
 */
package ru.zenrenix.taxophone.di.module;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import ru.zenrenix.taxophone.core.taxicompany.TaxiCompanyProvider;
import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;

public final class AppModule {
    private final Context context;

    public AppModule(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    /**
     * Returns whatever VtmGroupProvider.instance() yields. It fails fast on null so that null is
     * never handed to injection.
     */
    public final VtmGroupProvider provideVtmGroupProvider() {
        VtmGroupProvider vtmGroupProvider = VtmGroupProvider.instance();
        Intrinsics.checkNotNullExpressionValue(vtmGroupProvider, "VtmGroupProvider.instance()");
        return vtmGroupProvider;
    }

    public final TaxiCompanyProvider provideTaxiCompanyProvider() {
        TaxiCompanyProvider taxiCompanyProvider = TaxiCompanyProvider.getInstance();
        Intrinsics.checkNotNullExpressionValue(taxiCompanyProvider, "TaxiCompanyProvider.getInstance()");
        return taxiCompanyProvider;
    }
}

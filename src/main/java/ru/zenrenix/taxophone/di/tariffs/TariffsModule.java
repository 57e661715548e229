/*
 * Holds the tariffs screen's context and builds that screen's presenter and view on request. Each
 * provide call constructs a new object and nothing is cached, so callers decide how many instances
 * exist.
 */
package ru.zenrenix.taxophone.di.tariffs;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenter;
import ru.zenrenix.taxophone.ui.tariffs.TariffsPresenterImpl;
import ru.zenrenix.taxophone.ui.tariffs.TariffsView;
import ru.zenrenix.taxophone.ui.tariffs.TariffsViewContract;

public final class TariffsModule {
    private final Context context;

    public TariffsModule(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
    }

    public final TariffsPresenter provideTariffsPresenter() {
        return new TariffsPresenterImpl();
    }

    public final TariffsViewContract provideTariffsView() {
        return new TariffsView(this.context);
    }
}

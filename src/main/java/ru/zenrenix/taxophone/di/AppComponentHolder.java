/*
 * Builds the application's AppComponent once, when the holder is constructed, from an AppModule
 * that wraps the given context. Every getComponent call then returns that same component, and
 * nothing rebuilds it later.
 */
package ru.zenrenix.taxophone.di;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import ru.zenrenix.taxophone.di.component.AppComponent;
import ru.zenrenix.taxophone.di.component.DaggerAppComponent;
import ru.zenrenix.taxophone.di.module.AppModule;

public class AppComponentHolder {
    private final Context context;
    private AppComponent component;

    public AppComponentHolder(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        // The component is built eagerly here and buildComponent reads this.context, so the field
        // must be assigned before this call.
        this.component = buildComponent();
    }

    public final AppComponent getComponent() {
        return this.component;
    }

    /**
     * build throws if no module was supplied, and the returned component is checked for null
     * before it is handed out.
     */
    private final AppComponent buildComponent() {
        AppModule appModule = new AppModule(this.context);
        DaggerAppComponent.Builder builder = DaggerAppComponent.builder();
        builder.appModule(appModule);
        AppComponent appComponent = builder.build();
        Intrinsics.checkNotNullExpressionValue(appComponent, "DaggerAppComponent.build…\n                .build()");
        return appComponent;
    }
}

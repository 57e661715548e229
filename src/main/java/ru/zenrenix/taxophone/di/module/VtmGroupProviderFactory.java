/*
 * Turns AppModule.provideVtmGroupProvider into a Factory so the app component can wrap it in a
 * memoizing provider. Both get and the static method call the module on every use and throw a
 * NullPointerException on a null result.
 */
package ru.zenrenix.taxophone.di.module;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import ru.zenrenix.taxophone.core.vtmgroup.VtmGroupProvider;

public final class VtmGroupProviderFactory implements Factory<VtmGroupProvider> {
    private final AppModule module;

    public VtmGroupProviderFactory(AppModule module) {
        this.module = module;
    }

    @Override
    public VtmGroupProvider get() {
        return provideVtmGroupProvider(this.module);
    }

    public static VtmGroupProviderFactory create(AppModule module) {
        return new VtmGroupProviderFactory(module);
    }

    /**
     * The static form lets a caller take the value straight from a module without creating a
     * factory.
     */
    public static VtmGroupProvider provideVtmGroupProvider(AppModule instance) {
        VtmGroupProvider provideVtmGroupProvider = instance.provideVtmGroupProvider();
        Preconditions.checkNotNull(provideVtmGroupProvider, "Cannot return null from a non-@Nullable @Provides method");
        return provideVtmGroupProvider;
    }
}

package ru.zenrenix.taxophone.ui.tariffs;

/**
 * Members injector of TariffsActivity, in the form Dagger generates it.
 */
public final class TariffsActivityInjector {
    private TariffsActivityInjector() {
    }

    /**
     * Writes the fields directly, so they must stay non-private in TariffsActivity.
     */
    public static void injectPresenter(TariffsActivity instance, TariffsPresenter presenter) {
        instance.presenter = presenter;
    }

    public static void injectView(TariffsActivity instance, TariffsViewContract view) {
        instance.view = view;
    }
}

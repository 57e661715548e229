package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.common.base.Callback;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;

/**
 * What the tariffs presenter and screen need from the tariffs view.
 */
public interface TariffsViewContract {
    /**
     * Sets up the screen's top bar; the callback runs when its back button is clicked.
     */
    void setup(TopBarView topBarView, Callback backCallback);

    /**
     * The text is HTML; in TariffsView null shows nothing.
     */
    void showTariffs(String tariffs);
}

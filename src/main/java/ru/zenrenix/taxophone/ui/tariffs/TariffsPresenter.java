package ru.zenrenix.taxophone.ui.tariffs;

import ru.zenrenix.taxophone.common.base.StateListener;

/**
 * Presenter of the tariffs screen: it gets its view through onResult, is started and stopped with
 * the screen, and fills the view in initialize.
 */
public interface TariffsPresenter extends StateListener<TariffsViewContract> {
    /**
     * In TariffsPresenterImpl this does nothing unless onResult has given a view.
     */
    void initialize();
}

/*
 * Forwards history cache operations to one FileHistoryStore created with each facade, so separate
 * facades work through separate store objects. Reads go through readCrew and readItem, keyed by
 * the same code string that store() writes under. What a code that was never written yields
 * depends on FileHistoryStore.
 */
package ru.zenrenix.taxophone.history.cache;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.get_order_state_request.OrderState;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

//**********************************************************************************************************
public class OrdersHistoryCacheFacade
//**********************************************************************************************************
{
    //------------------------------------------------------------------------------------------------------
    // Private fields
    //------------------------------------------------------------------------------------------------------

    private FileHistoryStore store;


    //------------------------------------------------------------------------------------------------------
    // Ctor
    //------------------------------------------------------------------------------------------------------
    public OrdersHistoryCacheFacade()
    {
        // The store is created eagerly, so every method can call it without a null check.
        store = new FileHistoryStore();
    }


    //------------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------------

    public void clear()
    {
        store.deleteExpiredFiles();
    }

    public Crew getCrewType(String code)
    {
        return store.readCrew(code);
    }

    public OrderState getOrderState(String code)
    {
        return store.readItem(code);
    }

    /**
     * Only history items and crews reach writeFile. Any other object, including null, is dropped
     * without an error, so callers cannot tell whether anything was written.
     */
    public void store(Object object, String code)
    {
        if (object instanceof OrdersHistoryItem || object instanceof Crew)
        {
            store.writeFile(object, code);
        }
    }

    public boolean isCached(String code)
    {
        return store.deleteFile(code);
    }

}

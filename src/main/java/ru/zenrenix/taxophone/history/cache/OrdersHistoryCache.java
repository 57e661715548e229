/*
 * Keeps in-memory lists of order history items and crews, and hands them out by reference, so
 * callers' changes act on the cached lists directly. The history list can be replaced wholesale
 * through setHistoryItems, possibly with null. The crew list is created once and never reassigned
 * here, which is why only history accesses are null-guarded.
 */
package ru.zenrenix.taxophone.history.cache;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

//**********************************************************************************************************
public class OrdersHistoryCache
//**********************************************************************************************************
{
    //------------------------------------------------------------------------------------------------------
    // Private fields
    //------------------------------------------------------------------------------------------------------

    private List<OrdersHistoryItem> historyItems = new ArrayList<>();
    private List<Crew> crewItems = new ArrayList<>();


    //------------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------------

    public void clear()
    {
        if (historyItems != null) historyItems.clear();
        crewItems.clear();
    }

    public List<Crew> getCrewItems()
    {
        return this.crewItems;
    }

    public List<OrdersHistoryItem> getHistoryItems()
    {
        return this.historyItems;
    }

    /**
     * Dispatches on the argument's runtime type; null and objects of any other type fail both
     * instanceof checks and are ignored. List.remove drops only the first element that equals the
     * argument, so removing duplicates takes repeated calls.
     */
    public void removeItem(Object object)
    {
        if (object instanceof OrdersHistoryItem)
        {
            OrdersHistoryItem item = (OrdersHistoryItem) object;
            if ((historyItems == null) || (historyItems.isEmpty())) return;

            historyItems.remove(item);
        }
        else if (object instanceof Crew)
        {
            Crew item = (Crew) object;
            if ((crewItems == null) || (crewItems.isEmpty())) return;

            crewItems.remove(item);
        }
    }

    public void setHistoryItems(List<OrdersHistoryItem> items)
    {
        this.historyItems = items;
    }

}

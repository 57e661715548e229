/*
 * Holds one shared order cancel-reason list for the whole app, named services here. fetchServices
 * completes at once when a non-empty list is held. Otherwise it fetches with the auth token, and
 * ServicesSaver stores the list on the way through. canShowServices decides from the current order
 * and the enable setting whether the list should be offered.
 */
package ru.zenrenix.taxophone.services;

import io.reactivex.Completable;
import io.reactivex.Observable;

import java.util.List;

import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.cancelreason.CancelReasonLoader;
import ru.zenrenix.taxophone.cancelreason.CancelReasonSettings;
import ru.zenrenix.taxophone.cancelreason.model.OrderCancelReason;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;

public class ServicesCache {
    private static ServicesCache instance;
    private CancelReasonSettings accessChecker = new CancelReasonSettings();
    private List<OrderCancelReason> services;

    private ServicesCache() {
    }

    public static ServicesCache getInstance() {
        if (instance == null) {
            synchronized (ServicesCache.class) {
                if (instance == null) {
                    instance = new ServicesCache();
                    return instance;
                }
            }
        }
        return instance;
    }

    private List storeServices(List list) {
        this.services = list;
        return list;
    }

    /**
     * Only clears the static reference: the next getInstance builds a new cache with no list,
     * while callers holding the old object still see its list.
     */
    public void reset() {
        ServicesCache.instance = null;
    }

    public List<OrderCancelReason> getServices() {
        return this.services;
    }

    public List saveServices(List list) {
        this.storeServices(list);
        return list;
    }

    public Completable fetchServices() {
        // An empty list counts as not loaded and triggers a new fetch.
        if (this.services != null && !this.services.isEmpty()) {
            return Completable.complete();
        }
        // The token is read when fetchServices is called, not when the returned Completable is
        // subscribed.
        String token = AuthRepository.getInstance().getToken();
        return Observable.fromCallable(() -> CancelReasonLoader.loadCancelReasons(token)).map(new ServicesSaver(this)).ignoreElements();
    }

    public boolean canShowServices() {
        Order order = OrderManager.getInstance().getOrder();
        if (order == null) {
            return false;
        }
        boolean enabled = this.accessChecker.isCancelReasonsEnabled();
        // True only when enabled and the order is either not on-time, or on-time and already
        // expired; e.g. enabled, on-time and not expired gives false.
        if (!(enabled && !order.onTime() || enabled && order.onTime() && order.isExpired())) return false;
        return true;
    }
}

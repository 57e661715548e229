/*
 * A process-wide singleton that holds the current order draft and the UI hooks (display type,
 * selection callback and listener), and wraps AddressManager calls as Rx types. The create methods
 * split a list of addresses and drop the unusable ones. Each remaining address is recorded in
 * history through execute, and only after all of them complete is the passed-in response emitted.
 * The load methods defer the AddressManager read until subscription, and the filtered variants
 * keep only titled entries that pass both recognition-filter variants.
 */
package ru.zenrenix.taxophone.orders;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address.action.AddressManager;
import ru.zenrenix.taxophone.address.action.store.SelectedShortcutAddress;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.search.AddressFilter;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.create_order_request.OrderForCreatingResponse;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CreateOrderBundleResponse;
import ru.zenrenix.taxophone.view.activities.MainActivity;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;
import ru.zenrenix.taxophone.view.view.order.model.OrderSelectionState;

public class OrderManager {
    private static OrderManager instance;

    private MainActivity.DisplayType displayType;
    private AddressBeforeCreating draft;
    private OrderSelectionState listener;

    /**
     * Keeps an address only if it has a title and passes AddressFilter.passesRecognitionFilter
     * with the first flag both true and false. It builds a new list and leaves the source list as
     * it was.
     */
    private ArrayList<HistoryAddress> filterValidOrders(List<HistoryAddress> source) {
        ArrayList<HistoryAddress> filtered = new ArrayList<>();
        for (HistoryAddress address : source) {
            if (!TextUtils.isEmpty(address.getTitle()) && AddressFilter.passesRecognitionFilter(address, true, false) && AddressFilter.passesRecognitionFilter(address, false, false)) {
                filtered.add(address);
            }
        }
        return filtered;
    }

    private AddressSelectionType callback = null;

    /**
     * Creates the single instance lazily; the second null check inside the lock stops two threads
     * that both saw null from each creating one.
     */
    public static OrderManager getInstance() {
        if (instance == null) {
            synchronized (OrderManager.class) {
                if (instance == null) {
                    instance = new OrderManager();
                }
            }
        }
        return instance;
    }

    private io.reactivex.CompletableSource submitOrder(AddressBeforeCreating address) throws Exception {
        // Wraps the draft address in a HistoryAddress so it can be added to history.
        return execute(new HistoryAddress(address));
    }

    private io.reactivex.CompletableSource submitBundleOrder(AddressBeforeCreating address) throws Exception {
        return execute(new HistoryAddress(address));
    }

    public io.reactivex.Completable execute(HistoryAddress address) {
        return AddressManager.addToHistory(address);
    }

    public Single<OrderForCreatingResponse> createOrders(List<AddressBeforeCreating> list, OrderForCreatingResponse order) {
        // An empty list skips submission and just emits the given order.
        if (list.size() == 0) {
            return Single.fromCallable(new OrderResponseCallable(order));
        }
        // Entries that are null, carry a comment or have an empty title are skipped. If every
        // entry is skipped, the order is still emitted. A failed addToHistory ends the Single with
        // that error instead.
        return Observable.just(list).flatMapIterable((io.reactivex.functions.Function<List<AddressBeforeCreating>, Iterable<AddressBeforeCreating>>) OrderListMapper.INSTANCE).filter(address -> address != null && !address.hasComment() && !TextUtils.isEmpty(address.getTitle())).flatMapCompletable(address -> submitOrder(address)).toSingleDefault(order);
    }

    public Single<CreateOrderBundleResponse> createOrderBundles(List<AddressBeforeCreating> list, CreateOrderBundleResponse bundle) {
        if (list.size() == 0) {
            return Single.fromCallable(new BundleResponseCallable(bundle));
        }
        // Same flow as createOrders, except that addresses with a comment are kept.
        return Observable.just(list).flatMapIterable((io.reactivex.functions.Function<List<AddressBeforeCreating>, Iterable<AddressBeforeCreating>>) BundleListMapper.INSTANCE).filter(address -> address != null && !TextUtils.isEmpty(address.getTitle())).flatMapCompletable(address -> submitBundleOrder(address)).toSingleDefault(bundle);
    }

    public io.reactivex.Completable removeOrder(HistoryAddress order) {
        return AddressManager.addFavorite(order);
    }

    public void setDraft(AddressBeforeCreating draft) {
        if (draft == null) {
            this.draft = null;
            return;
        }
        AddressBeforeCreating bAddress = this.draft;
        // When the previous draft has a non-empty entrance, it is copied onto the new draft and
        // replaces that draft's own entrance. Passing null clears the draft, so the entrance is
        // dropped too.
        if (!(bAddress == null || TextUtils.isEmpty(bAddress.getEntrance()))) {
            draft.setEntrance(this.draft.getEntrance());
        }
        this.draft = draft;
    }

    public void setCallback(AddressSelectionType callback) {
        this.callback = callback;
    }

    public void setListener(OrderSelectionState listener) {
        this.listener = listener;
    }

    public void setDisplayType(MainActivity.DisplayType displayType) {
        this.displayType = displayType;
    }

    public void setLastSyncTime(long time) {
        // The time is kept in SelectedShortcutAddress, the same store that resetSyncState clears
        // and getLastSyncTime reads.
        SelectedShortcutAddress.setId(time);
    }

    public io.reactivex.Completable updateOrder(HistoryAddress order, Integer orderId) {
        return AddressManager.updateAddress(order, orderId);
    }

    public void resetSyncState() {
        SelectedShortcutAddress.clear();
    }

    public io.reactivex.Completable cancelOrder(HistoryAddress order) {
        return AddressManager.saveAddress(order);
    }

    public Single<HistoryAddress> loadOrder(long orderId) {
        // The read runs only on subscription, not when loadOrder is called.
        return Single.fromCallable(() -> AddressManager.getAddressById(orderId));
    }

    public Single<List<HistoryAddress>> loadOrders() {
        return Single.fromCallable(AddressManager::getHistory);
    }

    public Single<List<HistoryAddress>> loadSavedOrders() {
        return Single.fromCallable(AddressManager::getFavorites);
    }

    public AddressBeforeCreating getDraft() {
        return this.draft;
    }

    public int getFavoritesLimit() {
        return AddressManager.getFavoritesLimit();
    }

    public Single<List<HistoryAddress>> loadFilteredSavedOrders() {
        return loadSavedOrders().map(list -> filterValidOrders(list));
    }

    public Single<List<HistoryAddress>> loadFilteredOrders() {
        return loadOrders().map(list -> filterValidOrders(list));
    }

    public AddressSelectionType getCallback() {
        return this.callback;
    }

    public OrderSelectionState getListener() {
        return this.listener;
    }

    public MainActivity.DisplayType getDisplayType() {
        return this.displayType;
    }

    public long getLastSyncTime() {
        return SelectedShortcutAddress.getId();
    }
}

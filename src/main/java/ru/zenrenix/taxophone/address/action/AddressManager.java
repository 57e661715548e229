/*
 * Stores and reads saved addresses in the local database reached through DatabaseProvider, keeping
 * a history list and a favorites list that is capped at 20 entries when added through addFavorite.
 * Each public write method checks its input at once and returns an already-failed Completable on
 * bad input. Otherwise it returns a lazy Single that runs one of the package's Function classes,
 * or an inline lambda, on an io thread once subscribed. Those functions call back into
 * findExisting and trimHistory, so hash lookup and history trimming are shared by every write
 * path.
 */
package ru.zenrenix.taxophone.address.action;

import android.text.TextUtils;

import io.reactivex.Observable;
import io.reactivex.Single;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.address.action.store.AddressDao;
import ru.zenrenix.taxophone.core.database.DatabaseProvider;
import ru.zenrenix.taxophone.history.HistoryAddress;

public class AddressManager {

    /**
     * The street is cleared when this method is called, not when the Completable is subscribed, so
     * the caller's object is changed even if nothing is ever written. SaveAddressFunction then
     * sets the hit count and writes the row.
     */
    public static io.reactivex.Completable saveAddress(final HistoryAddress address) {

        if (address == null) {
            // Observable.error(...).ignoreElements() gives a Completable that fails with this
            // exception as soon as it is subscribed; no scheduler is involved.
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }

        address.setStreet(null);

        // Because observeOn comes before map, the database work in the function runs on an io
        // thread; the newThread scheduler only carries the just emission.
        return Single.just(address)
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new SaveAddressFunction(address))
                .ignoreElement();
    }

    /**
     * Runs on the caller's thread and is called just before a new row is written. When 30 or more
     * items exist, it deletes every item from index 29 onward in getHistory's sorted order and
     * keeps the first 29. Example: with 32 items, indexes 29, 30 and 31 are deleted.
     */
    static void trimHistory() {

        // Get history items list
        List<HistoryAddress> history = getHistory();

        if (history.size() >= 30) {
            for (int i = 0; i < history.size(); i++) {
                if (i >= 29) {

                    HistoryAddress item = history.get(i);
                    DatabaseProvider.getInstance()
                            .getDatabase()
                            .getAddressDao()
                            .delete(item);
                }
            }
        }
    }

    /**
     * Zero and negative ids are rejected before the database is touched; whatever the DAO returns
     * is passed back unchanged.
     */
    public static HistoryAddress getAddressById(long remoteId) throws IOException {

        if (remoteId <= 0) {
            throw new IOException("Saved address must be grate than 0");
        }

        return DatabaseProvider.getInstance()
                .getDatabase()
                .getAddressDao()
                .findById(remoteId);
    }

    /**
     * The list the DAO returns is sorted in place with ByDateComparator, and trimHistory relies on
     * this order to decide which items survive.
     */
    public static List<HistoryAddress> getHistory() {

        // Get history items list
        List<HistoryAddress> history = DatabaseProvider.getInstance()
                .getDatabase()
                .getAddressDao()
                .getHistory();

        // Sort history list
        Collections.sort(history, new HistoryAddress.ByDateComparator());

        return history;
    }

    public static List<HistoryAddress> getFavorites() {
        // Get favorite items list
        List<HistoryAddress> favorites = DatabaseProvider.getInstance()
                .getDatabase()
                .getAddressDao()
                .getFavorites();

        // Sort favorites list
        Collections.sort(favorites, new HistoryAddress.ByStreetComparator());

        return favorites;
    }

    /**
     * addFavorite fails when the favorites list already holds this many entries, so that method
     * never grows the list past 20.
     */
    public static int getFavoritesLimit() {
        return 20;
    }

    /**
     * The lookup is by the address hash, passed as findByName's argument, not by title or id;
     * callers treat a null result as no match.
     */
    static HistoryAddress findExisting(HistoryAddress newAddress) {

        return DatabaseProvider.getInstance()
                               .getDatabase()
                               .getAddressDao()
                               .findByName(newAddress.getHash());
    }

    /**
     * Validates like saveAddress but keeps the street; DeleteAddressFunction then sets the hit
     * count or trims history, and inserts the address.
     */
    public static io.reactivex.Completable addToHistory(final HistoryAddress address) {

        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }

        return Single.just(address)
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new DeleteAddressFunction(address))
                .ignoreElement();
    }

    public static io.reactivex.Completable addFavorite(final HistoryAddress address) {

        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getStreet())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }

        return Single.just(address)
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(newAddress -> {

                    // Check is the list of favorites isn't full
                    List<HistoryAddress> favorites = AddressManager.getFavorites();
                    // This runs before the existing-row check, so a full list fails even when the
                    // address would only update a history row.
                    if (favorites.size() >= AddressManager.getFavoritesLimit()) {
                        throw new IOException("Favorites list limit reached");
                    }

                    // Check if item exists in favorites
                    for (HistoryAddress favorite : favorites) {
                        // Names are compared ignoring case, so "Home" and "home" count as the same
                        // favorite.
                        if (favorite != null && favorite.getStreet() != null && favorite.getStreet().equalsIgnoreCase(address.getStreet())) {
                            throw new IOException("Item with the same name exists");
                        }
                    }

                    // Check is the address exists in history
                    HistoryAddress existingItem = findExisting(address);
                    // A history row with the same hash becomes a favorite by receiving the street
                    // and being written back, not by inserting a second row. If that row already
                    // has a street, it counts as a duplicate.
                    if (existingItem != null) {

                        if (TextUtils.isEmpty(existingItem.getStreet())) {

                            existingItem.setStreet(newAddress.getStreet());
                            DatabaseProvider.getInstance()
                                            .getDatabase()
                                            .getAddressDao()
                                            .update(existingItem.getTitle(),
                                                    existingItem.getSubtitle(),
                                                    existingItem.getCity(),
                                                    existingItem.getLat(),
                                                    existingItem.getLon(),
                                                    existingItem.getRegion(),
                                                    existingItem.getHits(),
                                                    existingItem.getCreatedAt(),
                                                    existingItem.getHash(),
                                                    existingItem.getStreet(),
                                                    existingItem.getRemoteId());

                            return existingItem;
                        } else {
                            throw new IOException("Item with the same name exists");
                        }
                    }

                    AddressDao dao = DatabaseProvider.getInstance().getDatabase().getAddressDao();
                    dao.insert(newAddress);

                    return newAddress;
                })
                .ignoreElement();
    }

    /**
     * itemId is the remote id the favorite had before the edit; UpdateAddressFunction deletes that
     * row when the id has changed.
     */
    public static io.reactivex.Completable updateAddress(final HistoryAddress address, final Integer itemId) {

        if (address == null) {
            return Observable.error(new IOException("Address can't be null")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getTitle())) {
            return Observable.error(new IOException("Address title can't be empty")).ignoreElements();
        }
        if (TextUtils.isEmpty(address.getStreet())) {
            return Observable.error(new IOException("Address name can't be empty")).ignoreElements();
        }

        return Single.just(address)
                .subscribeOn(io.reactivex.schedulers.Schedulers.newThread())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .map(new UpdateAddressFunction(address, itemId))
                .ignoreElement();
    }
}

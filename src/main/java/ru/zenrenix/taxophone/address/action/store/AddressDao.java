/*
 * Database access for HistoryAddress rows, called by AddressManager and its Function classes; the
 * lists it returns are sorted by the callers, not here.
 */
package ru.zenrenix.taxophone.address.action.store;

import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.history.HistoryAddress;

public interface AddressDao {

    List<HistoryAddress> getHistory();

    HistoryAddress findByName(String name);

    HistoryAddress findById(long remoteId);

    List<HistoryAddress> getFavorites();

    void insertAll(HistoryAddress... addresses);

    void insert(HistoryAddress address);

    /**
     * Each column is passed separately with remoteId last; callers take every argument from a
     * single address object.
     */
    void update(String title, String subtitle, String city, double latitude, double longitude, String region, int hits, Date createdAt,
                String hash, String street, int remoteId);

    void delete(HistoryAddress favorite);
}

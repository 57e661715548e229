/*
 * Used by addToHistory to record an address. If a row with the same hash exists, the address takes
 * that row's hit count plus one. Otherwise history is trimmed first. The address is then inserted.
 */
package ru.zenrenix.taxophone.address.action;

import io.reactivex.functions.Function;
import ru.zenrenix.taxophone.address.action.store.AddressDao;
import ru.zenrenix.taxophone.core.database.DatabaseProvider;
import ru.zenrenix.taxophone.history.HistoryAddress;

final class DeleteAddressFunction implements Function<HistoryAddress, HistoryAddress> {

    private final HistoryAddress address;

    DeleteAddressFunction(HistoryAddress address) {
        this.address = address;
    }

    @Override
    public HistoryAddress apply(HistoryAddress address) throws Exception {

        HistoryAddress existingItem = AddressManager.findExisting(this.address);

        if (existingItem != null) {
            this.address.setHits(existingItem.getHits() + 1);
        } else {
            AddressManager.trimHistory();
        }

        AddressDao dao = DatabaseProvider.getInstance().getDatabase().getAddressDao();
        // The emitted parameter is the same object as the field when this is built by
        // addToHistory.
        dao.insertAll(address);

        return address;
    }
}

/*
 * Used by saveAddress to write an address back. It looks up a row with the same hash. On a match
 * the hit count becomes that row's count plus one; otherwise history is trimmed first. Every field
 * is then passed to the DAO's update.
 */
package ru.zenrenix.taxophone.address.action;

import io.reactivex.functions.Function;
import ru.zenrenix.taxophone.core.database.DatabaseProvider;
import ru.zenrenix.taxophone.history.HistoryAddress;

final class SaveAddressFunction implements Function<HistoryAddress, HistoryAddress> {

    private final HistoryAddress address;

    SaveAddressFunction(HistoryAddress address) {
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

        // Unlike DeleteAddressFunction, this writes through update rather than insertAll, passing
        // each column separately with remoteId as the last argument.
        DatabaseProvider.getInstance()
                        .getDatabase()
                        .getAddressDao()
                        .update(this.address.getTitle(),
                                this.address.getSubtitle(),
                                this.address.getCity(),
                                this.address.getLat(),
                                this.address.getLon(),
                                this.address.getRegion(),
                                this.address.getHits(),
                                this.address.getCreatedAt(),
                                this.address.getHash(),
                                this.address.getStreet(),
                                this.address.getRemoteId());

        return address;
    }
}

/*
 * Used by updateAddress to rewrite an edited favorite. It rejects the edit if a favorite with a
 * different remote id already uses the same street name. When the id has changed, it removes the
 * row stored under the previous id. It then writes every field through the DAO's update.
 */
package ru.zenrenix.taxophone.address.action;

import java.io.IOException;
import java.util.List;

import io.reactivex.functions.Function;
import ru.zenrenix.taxophone.core.database.DatabaseProvider;
import ru.zenrenix.taxophone.history.HistoryAddress;

final class UpdateAddressFunction implements Function<HistoryAddress, HistoryAddress> {

    private final HistoryAddress address;
    private final Integer itemId;

    UpdateAddressFunction(HistoryAddress address, Integer itemId) {
        this.address = address;
        this.itemId = itemId;
    }

    @Override
    public HistoryAddress apply(HistoryAddress address) throws Exception {

        // Check if another favorite already has the same name
        List<HistoryAddress> favorites = AddressManager.getFavorites();
        for (HistoryAddress favorite : favorites) {
            // The remote id test lets a favorite keep its own name. Example: renaming favorite 7
            // to "Home" fails only if some favorite other than 7 is already named "home", in any
            // letter case.
            if (favorite != null && favorite.getStreet() != null && favorite.getStreet().equalsIgnoreCase(this.address.getStreet()) &&
                    !favorite.getRemoteId().equals(this.address.getRemoteId())) {
                throw new IOException("Item with the same name exists");
            }
        }

        // A null itemId skips deletion. Example: itemId 5 with remote id 7 deletes the row for 5
        // and then writes 7; itemId 7 deletes nothing.
        if (itemId != null && !itemId.equals(this.address.getRemoteId())) {
            // Delete item with previous identifier (remote id)
            HistoryAddress deletedItem = new HistoryAddress();
            deletedItem.setRemoteId(itemId);

            DatabaseProvider.getInstance()
                            .getDatabase()
                            .getAddressDao()
                            .delete(deletedItem);
        }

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

package ru.zenrenix.taxophone.core.favorites;

import java.io.IOException;

import ru.zenrenix.taxophone.address.action.AddressManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;

/**
 * Applies a favourite address opened from a launcher shortcut: the stored address becomes the
 * departure of the next order.
 */
public class FavoriteManager {
    private static FavoriteManager instance;

    private FavoriteManager() {
    }

    public static FavoriteManager getInstance() {
        if (instance == null) {
            synchronized (FavoriteManager.class) {
                if (instance == null) {
                    instance = new FavoriteManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the favourite with the given row id from Room; an unknown id leaves the order as it is.
     */
    public void selectFavorite(long favoriteId) {
        try {
            HistoryAddress favorite = AddressManager.getAddressById(favoriteId);
            if (favorite != null) {
                OrderManager.setPendingSelection(new AddressBeforeCreating(favorite));
            }
        } catch (IOException e) {
            // A read failure is only logged. Like an unknown id, it leaves the order unchanged and
            // nothing reaches the caller.
            Logger.getInstance().logException(e);
        }
    }
}

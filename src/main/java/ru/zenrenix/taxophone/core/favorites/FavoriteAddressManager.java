/*
 * Keeps one edited address in a lazily created singleton: setEditedAddress replaces it,
 * getEditedAddress returns it, and it stays null until first set.
 */
package ru.zenrenix.taxophone.core.favorites;

import ru.zenrenix.taxophone.address2.AddressBeforeCreating;

/**
 * Holds the favourite address being edited on the map of FavoriteAddressActivity.
 */
public class FavoriteAddressManager {
    private static FavoriteAddressManager instance;

    private AddressBeforeCreating editedAddress;

    private FavoriteAddressManager() {
    }

    /**
     * The second null check inside the lock stops two threads that both saw null from each
     * creating an instance.
     */
    public static FavoriteAddressManager getInstance() {
        if (instance == null) {
            synchronized (FavoriteAddressManager.class) {
                if (instance == null) {
                    instance = new FavoriteAddressManager();
                }
            }
        }
        return instance;
    }

    public AddressBeforeCreating getEditedAddress() {
        return editedAddress;
    }

    public void setEditedAddress(AddressBeforeCreating editedAddress) {
        this.editedAddress = editedAddress;
    }
}

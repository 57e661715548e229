package ru.zenrenix.taxophone.utils;

/**
 * An item shown in lists under a title (addresses, crews, taxi services).
 */
public interface TitledItem {

    /**
     * The text the item is listed under.
     */
    String getTitle();
}

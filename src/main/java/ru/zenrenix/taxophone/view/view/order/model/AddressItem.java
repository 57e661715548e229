/*
 * Turns three kinds of address (history rows, suggestions and order addresses) into one list row.
 * The row carries a title, an address line, a subtitle, a note and flags. Each constructor maps
 * the source fields differently, so a field's meaning depends on which constructor built the item.
 * A null source leaves every field at its default of null or false. getEntrance, isOnlyCoordinates
 * and getGranularity just reread stored fields under the name that fits one source.
 */
package ru.zenrenix.taxophone.view.view.order.model;

import android.text.TextUtils;

import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.address2.CoordinatesAddress;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.utils.TitledItem;

public class AddressItem implements TitledItem {

    public enum AddressGranularity {
        UNKNOWN, HOUSE, STREET, POINT
    }

    public AddressItem() {
    }

    /**
     * History rows: the subtitle becomes the address line and the city becomes the subtitle. A
     * non-empty street sets marked and favorite and is kept as the note.
     */
    public AddressItem(HistoryAddress address) {
        if (address == null)
            return;
        title = address.getTitle();
        this.address = address.getSubtitle();
        subtitle = address.getCity();
        marked = !TextUtils.isEmpty(address.getStreet());
        // The street field of a history row holds a favourite's name.
        favorite = marked;
        if (!TextUtils.isEmpty(address.getStreet()))
            note = address.getStreet();
    }

    /**
     * Suggestions: subtitle stays null and note holds the full address text. marked means the
     * suggestion is a full address.
     */
    public AddressItem(SuggestedAddress address) {
        if (address == null)
            return;
        title = address.getTitle();
        this.address = address.getSubtitle();
        subtitle = null;
        if (address.getType() != null) {
            // Maps by position, not by name: the source type's ordinal picks the
            // AddressGranularity constant at the same index, so ordinal 1 gives HOUSE. Any ordinal
            // above 3 throws ArrayIndexOutOfBoundsException.
            type = AddressGranularity.values()[address.getType().ordinal()];
        }
        marked = address.isFullAddress();
        note = address.getAddressText();
    }

    /**
     * Order addresses: district becomes the address line, entrance the subtitle, and name the
     * note. suggested is true only for a CoordinatesAddress, and marked is true when the address
     * has a comment. favorite stays false.
     */
    public AddressItem(AddressBeforeCreating address) {
        if (address == null)
            return;
        title = address.getTitle();
        this.address = address.getDistrict();
        subtitle = address.getEntrance();
        suggested = address instanceof CoordinatesAddress;
        marked = address.hasComment();
        note = address.getName();
    }

    private String title;
    private String subtitle;
    private String note;
    private AddressGranularity type;// used for suggested addresses
    private String address;
    private boolean marked;
    private boolean suggested;
    private boolean favorite;

    public String getSubtitle() {
        return subtitle;
    }

    public String getNote() {
        return note;
    }

    public AddressGranularity getType() {
        return type;
    }

    public String getAddress() {
        return address;
    }

    public boolean isMarked() {
        return marked;
    }

    public boolean isSuggested() {
        return suggested;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String getTitle() {
        return title;
    }

    public AddressGranularity getGranularity() {
        return getType();
    }

    /**
     * The entrance of an order address (kept as the subtitle).
     */
    public String getEntrance() {
        return getSubtitle();
    }

    /**
     * True for an address known only by its coordinates.
     */
    public boolean isOnlyCoordinates() {
        return isSuggested();
    }

    /**
     * True for a saved favourite: a history address with a name.
     */
    public boolean isFavorite() {
        return favorite;
    }

    /**
     * Returns the note only for favourites. A suggestion's or order address's note gives null
     * here.
     */
    public String getFavoriteName() {
        return favorite ? note : null;
    }
}

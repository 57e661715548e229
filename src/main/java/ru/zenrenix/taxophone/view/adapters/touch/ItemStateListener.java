/*
 * ItemTouchCallback casts each selected or cleared view holder to this type, so holders used with
 * it must implement it.
 */
package ru.zenrenix.taxophone.view.adapters.touch;

public interface ItemStateListener  {

    void onItemCleared();

    void onItemSelected();
}

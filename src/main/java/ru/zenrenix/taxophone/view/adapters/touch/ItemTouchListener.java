package ru.zenrenix.taxophone.view.adapters.touch;

public interface ItemTouchListener {

    /**
     * Called with the adapter position of the item swiped away.
     */
    void onItemDismiss(int position);

    void onItemMove(int fromPosition, int toPosition);
}

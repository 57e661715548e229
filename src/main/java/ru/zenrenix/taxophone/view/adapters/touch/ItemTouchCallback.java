/*
 * ItemTouchHelper callback that turns horizontal swipes on RecyclerView rows into dismiss events
 * and vertical drags into move events for an ItemTouchListener. Whether a row may be swiped is
 * decided per adapter position from the display state set through setOrderState and from
 * OrderManager's taximeter and route flags. Long-press drag is off, so a drag starts only when
 * code calls the helper's startDrag. View holders must implement ItemStateListener, because
 * selection and clearing cast them to it.
 */
package ru.zenrenix.taxophone.view.adapters.touch;

import android.graphics.Canvas;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTrackListView;

public class ItemTouchCallback extends ItemTouchHelper.Callback {

    private final ItemTouchListener listener;
    /**
     * Defaults to UNCREATED_ORDER, in which every row may be swiped, until setOrderState changes
     * it.
     */
    private MenuTrackListView.TrackListDisplayType orderState = MenuTrackListView.TrackListDisplayType.UNCREATED_ORDER;

    public ItemTouchCallback(ItemTouchListener listener) {
        this.listener = listener;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // In the idle state the holder passed in may be null, so the cast is done only while
        // swiping or dragging.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
            ItemStateListener listener = ((ItemStateListener) viewHolder);
            listener.onItemSelected();
        }

        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The adapter position is read when the swipe completes, so it reflects any earlier moves.
        listener.onItemDismiss(viewHolder.getAdapterPosition());
    }

    public void setOrderState(MenuTrackListView.TrackListDisplayType orderState) {
        this.orderState = orderState;
    }

    /**
     * With CREATED_ORDER, the taximeter off, the route preset and four tracks, position 3 returns
     * false and positions 1 and 2 return true. If the listener is not a TrackListAdapter, or its
     * track list is null or empty, control falls through and the swipe is allowed; any other
     * display state also allows it.
     */
    private boolean isSwipeAllowed(int position) {
        if (orderState == MenuTrackListView.TrackListDisplayType.UNCREATED_ORDER) return true;
        if (orderState == MenuTrackListView.TrackListDisplayType.CREATED_ORDER) {
            if (position == 0) return false; //restrict dismissing the first item
            boolean isTaximeterOn = OrderManager.getInstance().isTaximeterOn();
            boolean isRoutePreset = OrderManager.getInstance().isRoutePreset();
            //the last item can't be dismissed while the route is preset and the taximeter is off
            if (!isTaximeterOn && isRoutePreset) {
                if (listener instanceof TrackListAdapter) {
                    List<AddressBeforeCreating> addressesBeforeCreating = ((TrackListAdapter) listener).getTracks();
                    if (addressesBeforeCreating != null && !addressesBeforeCreating.isEmpty()) {
                        if (position == addressesBeforeCreating.size() - 1) {
                            return false;
                        } else {
                            return true;
                        }
                    }
                }
            } else {
                return true;
            }
        }
        return true;
    }

    private int getSwipeDirs(int position) {
        // A zero swipe mask makes ItemTouchHelper ignore swipes on that row, while START | END
        // allows both horizontal directions.
        return isSwipeAllowed(position) ?
                ItemTouchHelper.START | ItemTouchHelper.END :
                0;
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // The parent runs first so it can reset the view's translation, and then the holder is
        // told that the interaction ended.
        super.clearView(recyclerView, viewHolder);
        ItemStateListener listener = ((ItemStateListener) viewHolder);
        listener.onItemCleared();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        // Swiping stays enabled for the whole list; per-row blocking happens through getSwipeDirs
        // in getMovementFlags.
        return true;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        // While swiping, the row fades with distance, e.g. width 400 and dX -200 give alpha 0.5,
        // and dX -400 gives 0; the translation is applied here directly instead of through the
        // default drawing.
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            float width = (float)viewHolder.itemView.getWidth();
            float alpha = 1.0f - Math.abs(dX) / width;
            viewHolder.itemView.setAlpha(alpha);
            viewHolder.itemView.setTranslationX(dX);
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive);
        }
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Dragging is always allowed up and down, while the swipe directions depend on the row's
        // current adapter position.
        return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, getSwipeDirs(viewHolder.getAdapterPosition()));

    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {

        // Returning true for every move makes ItemTouchHelper treat the move as done, whatever the
        // listener does with the two positions.
        listener.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }
}

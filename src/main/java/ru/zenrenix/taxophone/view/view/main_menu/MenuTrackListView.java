/*
 * Drives an editable route list. refresh copies the order copy's address points into a
 * TrackListAdapter, and drags and swipes go through an ItemTouchHelper attached to the same
 * RecyclerView. onTracksChanged writes the adapter's list back to the copy before telling the
 * listener. The display type goes to both the adapter and the touch callback so that both work
 * from one order state. setUpdatedOrder has to be called before refresh for any addresses to
 * appear.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order2;
import ru.zenrenix.taxophone.view.adapters.TrackListAdapter;
import ru.zenrenix.taxophone.view.adapters.touch.ItemTouchCallback;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.model.EditAction;

/**
 * The order's route as a list: the addresses of the order copy given with setUpdatedOrder, which
 * can be reordered by dragging and removed by swiping. Every change is written back to that copy
 * and reported to the listener, which reads it back with getUpdatedOrder.
 */
public class MenuTrackListView extends BaseView implements TrackListAdapter.TrackListListener {

    public enum TrackListDisplayType {
        CREATED_ORDER,
        UNCREATED_ORDER
    }

    /**
     * Callbacks to the screen that owns the list. Every method has an empty default, so an
     * implementer overrides only the events it handles; this view itself calls only onTrackUpdated
     * and onListClosed.
     */
    public interface TrackListListener {
        default void onTrackUpdated() {
        }

        default void onAddressesClick() {
        }

        default void onAddressesDone() {
        }

        default void onArrivalAddressClick() {
        }

        default void onDepartureAddressClick() {
        }

        default void onEditActionSelected(EditAction action) {
        }

        default void onListClosed() {
        }

        default void onIdleEvent() {
        }

        default void onCrewListUpdatingDone() {
        }

        default void onPagerLoadTimeout() {
        }

        default void onRequirementsUnused() {
        }
    }

    private TrackListAdapter adapter;
    private ItemTouchCallback touchCallback;

    private TrackListDisplayType displayType = TrackListDisplayType.UNCREATED_ORDER;
    private Order2 updatedOrder;
    private TrackListListener listener;

    public MenuTrackListView(Context context) {
        super(context);
        initView();
    }

    public MenuTrackListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuTrackListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        RecyclerView recyclerView = new RecyclerView(getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        adapter = new TrackListAdapter();
        adapter.setListener(this);
        recyclerView.setAdapter(adapter);

        touchCallback = new ItemTouchCallback(adapter);
        ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
        touchHelper.attachToRecyclerView(recyclerView);
        // The adapter gets the helper's startDrag, so a drag can be started from the adapter's own
        // rows.
        adapter.setDragHelper(touchHelper::startDrag);

        addView(recyclerView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /**
     * Passes the same type to the adapter and the touch callback, keeping the rows and the gesture
     * handling on one order state.
     */
    public void setDisplayType(TrackListDisplayType displayType) {
        this.displayType = displayType;
        adapter.setMode(displayType);
        touchCallback.setOrderState(displayType);
    }

    public void setUpdatedOrder(Order2 updatedOrder) {
        this.updatedOrder = updatedOrder;
    }

    public Order2 getUpdatedOrder() {
        return updatedOrder;
    }

    public void setListener(TrackListListener listener) {
        this.listener = listener;
    }

    /**
     * Shows the addresses of the order copy again.
     */
    @Override
    public void refresh() {
        // Without an order copy the adapter keeps the tracks it already has and is only refreshed.
        if (updatedOrder != null) {
            adapter.setTracks(updatedOrder.getAddressPoints());
        }
        adapter.refresh();
    }

    /**
     * While shown, back closes the list through the listener.
     */
    @Override
    public boolean handleBack() {
        // With a hidden list or no listener, returning false leaves the back press to the caller.
        if (listener != null && isShown()) {
            listener.onListClosed();
            return true;
        }
        return false;
    }

    //region TrackListAdapter.TrackListListener

    @Override
    public void onTracksChanged() {
        // The copy takes the adapter's current address list, so getUpdatedOrder already reflects a
        // reorder or removal when the listener is told.
        if (updatedOrder != null) {
            updatedOrder.setAddressPoints(adapter.getTracks());
        }
        if (listener != null) {
            listener.onTrackUpdated();
        }
    }

    /**
     * Reports an order change to the listener without writing anything back to the copy.
     */
    @Override
    public void onOrderChanged() {
        if (listener != null) {
            listener.onTrackUpdated();
        }
    }

    //endregion
}

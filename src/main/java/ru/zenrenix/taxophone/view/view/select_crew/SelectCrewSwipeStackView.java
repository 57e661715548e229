/*
 * Shows a horizontal swipe stack, with a previous, a selected and a next item in three containers.
 * Each container holds its own copy of the item layout. A SwipeStackPager built in initViews
 * receives every touch event. TapDetector recognises quick taps and reports the selected item to
 * the ClickListener. setItems stores the list and positions the pager, bindItemView fills a view
 * through the ViewItemBinder, and selectItemAt changes the selection and notifies the
 * SelectionListener. setItemLayoutResource must be called for the containers to get content.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.utils.animation.SwipeStackPager;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.ViewItemBinder;

public class SelectCrewSwipeStackView<Item extends SelectCrewSwipeStackView.Identifiable> extends BaseView {

    /**
     * Null until setItems runs. bindItemView and selectItemAt index into it.
     */
    private List<Item> items;
    @Nullable
    private Item selectedItem;

    @LayoutRes
    private int itemLayoutResource;

    @Nullable
    private ClickListener<Item> clickListener;
    @Nullable
    private SelectionListener<Item> selectionListener;
    @Nullable
    private ViewItemBinder<Item> adapter;

    private SwipeStackPager swipeHelper;
    private ViewGroup previousItemContainer;
    private ViewGroup nextItemContainer;
    private ViewGroup selectedItemContainer;

    private TapDetector tapDetector;

    public SelectCrewSwipeStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectCrewSwipeStackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    //region Overrides

    @Override
    protected void onViewReset() {

    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the pager first. The tap check then runs on the same event.
        swipeHelper.handleTouch(event);

        // On ACTION_DOWN the up values are reset to -1, so a tap can be reported only on
        // ACTION_UP. The listener may receive a null selectedItem.
        if (tapDetector.isTap(event)) {
            if (clickListener != null) {
                clickListener.onItemClick(selectedItem);
            }
        }

        // Returning true consumes the whole gesture, so the later MOVE and UP events keep
        // arriving.
        return true;
    }

    //endregion

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        inflater.inflate(R.layout.layout_horizontal_swipe_stack_view, this, true);

        previousItemContainer = findViewById(R.id.previous_item_container);
        nextItemContainer = findViewById(R.id.next_item_container);
        selectedItemContainer = findViewById(R.id.selected_item_container);

        swipeHelper = ViewAnimations.createSwipeStackAnimator(this, previousItemContainer, selectedItemContainer, nextItemContainer);
        tapDetector = new TapDetector();
    }

    private void populateContainers() {
        previousItemContainer.removeAllViews();
        selectedItemContainer.removeAllViews();
        nextItemContainer.removeAllViews();

        // Old children were removed first, so repeated calls do not stack layouts. Each container
        // gets its own inflated copy.
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, previousItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, selectedItemContainer, true);
        LayoutInflater.from(getContext()).inflate(itemLayoutResource, nextItemContainer, true);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nextItemContainer.getLayoutParams();
        // The next container's left margin is set to the screen width, which starts it off-screen
        // to the right.
        params.leftMargin = ViewAnimations.getScreenWidth(getContext());
        nextItemContainer.requestLayout();
    }

    public void setItems(List<Item> items, Integer selectedItemIndex) {
        this.items = items;

        // Only a null index selects the first item, at index 0. An explicit index moves the pager
        // but leaves selectedItem unchanged.
        if (selectedItemIndex == null) {
            selectedItemIndex = 0;
            if (items != null && !items.isEmpty()) {
                selectedItem = items.get(selectedItemIndex);
            }
        }

        swipeHelper.showCardsAt(selectedItemIndex);

        String tag = null;
        if (items == null || items.isEmpty()) {
            // A null or empty list collapses the view to zero height and tags it
            // "ZERO_HEIGHT_TAG". Otherwise the tag is cleared to null. This needs existing layout
            // params.
            getLayoutParams().height = 0;
            tag = "ZERO_HEIGHT_TAG";
        } else getLayoutParams().height = LayoutParams.WRAP_CONTENT;

        setTag(tag);
    }

    public void bindItemView(int position, View view) {
        // Out-of-range positions are ignored. items and adapter must be set before this is called.
        if (position >= 0 && position < items.size()) {
            adapter.bind(view, items.get(position));
        }
    }

    public List<Item> getItems() {
        return items;
    }

    @Nullable
    public Item getSelectedItem() {
        return selectedItem;
    }

    public void selectItemAt(int index) {
        // The index must be within items. The listener then hears about the new selection.
        selectedItem = items.get(index);
        if (selectionListener != null) {
            selectionListener.onItemSelected(selectedItem);
        }
    }

    //region Setters

    public void setAdapter(@Nullable ViewItemBinder<Item> adapter) {
        this.adapter = adapter;
    }

    public void setClickListener(@Nullable ClickListener<Item> clickListener) {
        this.clickListener = clickListener;
    }

    public void setItemLayoutResource(@LayoutRes int itemLayoutResource) {
        this.itemLayoutResource = itemLayoutResource;
        // Changing the layout rebuilds all three containers and discards any views bound earlier.
        populateContainers();
    }

    public void setSelectedItem(@Nullable Item selectedItem) {
        if (selectedItem != null) {
            // A null current selection is always replaced.
            // Items are compared by id, not by equality.
            if (this.selectedItem == null || this.selectedItem.getId() != selectedItem.getId()) {
                this.selectedItem = selectedItem;
                if (isViewReady()) {
                    // The pager moves only once the view is ready. indexOf uses equals, and an
                    // item missing from the list gives -1.
                    swipeHelper.jumpToIndex(items.indexOf(selectedItem));
                }
            }
        }
    }

    public void setSelectionListener(@Nullable SelectionListener<Item> selectionListener) {
        this.selectionListener = selectionListener;
    }

    //endregion

    private static class TapDetector {

        private long downTime, upTime;
        private int downX, downY, upX, upY;

        /**
         * Example: a down at (100, 200) at 1000 ms and an up at (130, 210) at 1150 ms gives dx 30
         * < 45, dy 10 < 45 and 150 < 200, so it is a tap. An up at 1250 ms would not be.
         */
        boolean isTap(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                downTime = System.currentTimeMillis();
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();

                // Resetting the up values means a DOWN event on its own never counts as a tap.
                upX = -1;
                upY = -1;
                upTime = 0L;
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                upTime = System.currentTimeMillis();
                upX = (int) event.getRawX();
                upY = (int) event.getRawY();
            }

            if (hasValidCoordinates()) {
                boolean didTheUserMove = Math.abs(upX - downX) < 45
                        && Math.abs(upY - downY) < 45;
                boolean wasItQuickEnough = (upTime - downTime) < 200L;
                return didTheUserMove && wasItQuickEnough;
            } else return false;
        }

        private boolean hasValidCoordinates() {
            // -1 marks an up position not yet recorded, and 0 marks a missing time.
            return upX > -1 && upY > -1
                    && downX > -1 && downY > -1
                    && downTime > 0L && upTime > 0L;
        }
    }

    public interface Identifiable {
        int getId();
    }

    public interface ClickListener<Item> {
        void onItemClick(Item item);
    }

    public interface SelectionListener<Item> {
        void onItemSelected(Item item);
    }
}

/*
 * Animates a bottom panel of order views between sheet states. handleDrag turns raw touch events
 * into live height changes and, on release, chooses the SheetState to snap to; showOrderPanel,
 * hideOrderPanel and expandOrderPanel run the height and fade animations for those states. The
 * other methods are smaller transitions: sliding views off screen and back by bottom margin,
 * growing or shrinking a view while it fades, cross-fading a RecyclerView to new crews, and
 * swapping a container's children in a chained shrink-and-fade sequence. Drag progress lives in
 * static fields, so only one drag is tracked at a time, and collapsedHeight is shared with
 * expandOrderPanel, which overwrites it.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderCancelReasonsListView;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewButtonsView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectedCrewInfoView;
import ru.zenrenix.taxophone.view.view.order.model.SheetState;

/**
 * Animation helper class for managing order panel views.
 */
class OrderPanelAnimator {

    /**
     * Raw Y of the first ACTION_MOVE of the current drag. It stays fixed until ACTION_UP or
     * ACTION_CANCEL clears it, so dragDelta is the total travel since the drag began rather than
     * the movement per event.
     */
    private static Float lastDragY;
    /**
     * Total vertical travel since the drag began, negative when the finger moved up. It is null
     * outside a drag, and ACTION_UP then takes the nearest-anchor path instead of the fling path.
     */
    private static Float dragDelta;
    /**
     * Panel height captured on the first move. Each move sets the height to this value minus
     * dragDelta instead of adding per-event steps, so the panel follows the finger from where the
     * drag started.
     */
    private static Integer panelHeightMax;
    /**
     * Height of the collapsed default layout. handleDrag measures it only while it is null, and
     * every expandOrderPanel call overwrites it; nothing shown here resets it to null, so it
     * survives from one drag to the next.
     */
    private static Integer collapsedHeight;
    /**
     * Y of the last ACTION_DOWN or of the last move that resized the panel. handleDrag compares
     * the current Y with it to tell upward motion from downward. Release and cancel reset it to 0.
     */
    private static float lastTouchY;

    /**
     * Feeds one touch event into the drag tracking and returns the state the sheet should take.
     * Moves resize panelStateContainer live and return the given state unchanged. ACTION_UP
     * chooses a snap state and clears the drag fields, ACTION_CANCEL only clears them, and
     * ACTION_DOWN only records the touch Y. Every event of a gesture must arrive in order, because
     * the start point and the start height are taken from the first move.
     */
    static SheetState handleDrag(
            MotionEvent event,
            View draggableContainer,
            View panelStateContainer,
            View containerParent,
            View defaultLayout,
            View containerButtons,
            SheetState sheetState,
            int listInitialHeight,
            boolean isFillingListDrag
    ) {
        if (collapsedHeight == null) {
            collapsedHeight = ViewAnimations.measureHeight(defaultLayout);
        }
        float y = event.getRawY();

        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Find the max height once
            panelHeightMax = panelHeightMax == null ? panelStateContainer.getHeight() : panelHeightMax;

            // Start and delta values for check the direction of dragging
            lastDragY = lastDragY == null ? y : lastDragY;
            // Example: the drag began at Y 1000 with an 800 px panel. A finger at 900 gives
            // dragDelta -100, and the resize below sets 800 - (-100) = 900, so moving up grows the
            // panel.
            dragDelta = y - lastDragY;

            // dragMoveY is the highest point allowed for the buttons: the status bar height plus
            // the container's top margin. It is recomputed from resources on every move.
            int topMarginPx = (int) TaxophoneApplication.instance().getResources()
                    .getDimension(R.dimen.activity_available_crew_main_container_top_margin);
            int dragMoveY = ScreenUtils.getStatusBarHeight() + topMarginPx;
            int containerButtonsHeight = ViewAnimations.measureHeight(draggableContainer);
            // Lowest Y for the list: the screen height minus the draggable container and the
            // list's initial height. This value and dragMoveY bound both the resize checks and the
            // alpha range of the open-list text.
            int ordersListMaxY = ScreenUtils.getScreenHeight() - containerButtonsHeight - listInitialHeight;
            Rect containerButtonsRect = new Rect();
            // The on-screen bounds of the buttons container are the values compared against
            // dragMoveY and ordersListMaxY below.
            containerButtons.getGlobalVisibleRect(containerButtonsRect);
            int containerTopY = containerButtonsRect.top;

            // In a filling-list drag, resizing stops once the buttons' top rises above dragMoveY
            // or the finger goes below their bottom. When the sheet is already FULLY_EXPANDED it
            // also stops unless ordersListMaxY is still below the buttons' bottom.
            if (isFillingListDrag) {
                // Checks that listOfOrders full height not reached top of the screen and don't need to show orders list again
                boolean freeSpaceForAvailableOrdersList =
                        containerTopY >= dragMoveY && y <= containerButtonsRect.bottom &&
                                (ordersListMaxY > containerButtonsRect.bottom || sheetState != SheetState.FULLY_EXPANDED);
                if (freeSpaceForAvailableOrdersList) {
                    panelStateContainer.getLayoutParams().height = panelHeightMax - dragDelta.intValue();
                    panelStateContainer.requestLayout();
                    // The alpha follows the finger between the two limits. With dragMoveY 100,
                    // ordersListMaxY 1100 and the finger at 600, the alpha is (600 - 100) / 1000 =
                    // 0.5. Values outside the range are passed on without clamping.
                    if (draggableContainer instanceof SelectCrewButtonsView) {
                        ((SelectCrewButtonsView) draggableContainer).getOpenListTextView()
                                .setAlpha((y - dragMoveY) / (float) (ordersListMaxY - dragMoveY));
                    }
                } else {
                    // Returning here skips the lastTouchY update, so the next move is still
                    // compared against the last position that resized the panel.
                    return sheetState;
                }
            } else {
                // Include condition when openListTextview expanded(dragY > lastTouchY) or collapsed (dragY < lastTouchY)
                // Because at this moment containerButtonsRect.top =! dragMoveY and as result views not scrolled
                boolean isVisibleDragMoveY =
                        (containerTopY >= dragMoveY
                                && containerButtonsRect.bottom <= ordersListMaxY
                                && y > lastTouchY)
                                || y < lastTouchY;

                // Moving up (y below lastTouchY) always resizes. Moving down resizes only while
                // the buttons lie between dragMoveY and ordersListMaxY. A move with no vertical
                // change does nothing.
                if (isVisibleDragMoveY) {
                    panelStateContainer.getLayoutParams().height = panelHeightMax - dragDelta.intValue();
                    panelStateContainer.requestLayout();
                    if (draggableContainer instanceof SelectCrewButtonsView) {
                        ((SelectCrewButtonsView) draggableContainer).getOpenListTextView()
                                .setAlpha((y - dragMoveY) / (float) (ordersListMaxY - dragMoveY));
                    }
                } else {
                    return sheetState;
                }
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // fullScreenPointY is the parent height minus the draggable container, the collapsed
            // layout and the buttons, and defaultLayoutPointY is one collapsedHeight lower.
            // Example: 2000 - 300 - 400 - 200 = 1100, so defaultLayoutPointY is 1500.
            int fullScreenPointY = containerParent.getHeight()
                    - draggableContainer.getHeight()
                    - collapsedHeight
                    - containerButtons.getHeight();
            int defaultLayoutPointY = fullScreenPointY + collapsedHeight;
            // Travel of more than 150 px counts as a fling and moves one state in its direction.
            // Shorter travel snaps to the nearest of three anchor points. A null dragDelta,
            // meaning a release without any move, always takes the nearest-anchor path.
            if (dragDelta != null && Math.abs(dragDelta) > 150) {
                boolean isVisibleDefaultLayoutY = event.getRawY() > fullScreenPointY;
                // A release exactly on fullScreenPointY outside a filling-list drag matches
                // neither flag, so sheetState stays as it was passed in.
                boolean isVisibleFillingListLayoutY = event.getRawY() < fullScreenPointY || isFillingListDrag;
                // An upward fling ends FULLY_EXPANDED from above fullScreenPointY or in a
                // filling-list drag, and SINGLE_ITEM from below it. The open-list text fades out.
                if (dragDelta < 0) {
                    if (isVisibleFillingListLayoutY) {
                        sheetState = SheetState.FULLY_EXPANDED;
                    } else if (isVisibleDefaultLayoutY) {
                        sheetState = SheetState.SINGLE_ITEM;
                    }
                    if (draggableContainer instanceof SelectCrewButtonsView) {
                        View listAvailableOrdersTextView =
                                ((SelectCrewButtonsView) draggableContainer).getOpenListTextView();
                        listAvailableOrdersTextView.animate()
                                .alpha(0f).setDuration(100).start();
                    }
                } else {
                    // A downward fling steps the other way: to SINGLE_ITEM from above the point or
                    // in a filling-list drag, and to FULLY_COLLAPSED from below it. The open-list
                    // text fades back in.
                    if (isVisibleFillingListLayoutY) {
                        sheetState = SheetState.SINGLE_ITEM;
                    } else if (isVisibleDefaultLayoutY) {
                        sheetState = SheetState.FULLY_COLLAPSED;
                    }
                    if (draggableContainer instanceof SelectCrewButtonsView) {
                        View listAvailableOrdersTextView =
                                ((SelectCrewButtonsView) draggableContainer).getOpenListTextView();
                        listAvailableOrdersTextView.animate()
                                .alpha(1f).setDuration(100).start();
                    }
                }
            } else {
                int topMarginPx = (int) TaxophoneApplication.instance().getResources()
                        .getDimension(R.dimen.activity_available_crew_main_container_top_margin);
                int dragMoveY = ScreenUtils.getStatusBarHeight() + topMarginPx;

                // The nearest anchor wins: dragMoveY gives FULLY_EXPANDED, fullScreenPointY gives
                // SINGLE_ITEM and defaultLayoutPointY gives FULLY_COLLAPSED. With anchors 100,
                // 1100 and 1500, a release at 1250 gives distances 1150, 150 and 250, so
                // SINGLE_ITEM. Ties fall to the lower state: a release at 1300 (200 against 200)
                // gives FULLY_COLLAPSED.
                float distanceFromFill = Math.abs(event.getRawY() - dragMoveY);
                float distanceFromDefault = Math.abs(event.getRawY() - fullScreenPointY);
                float distanceFromCollapsed = Math.abs(event.getRawY() - defaultLayoutPointY);

                if (distanceFromFill < distanceFromDefault) {
                    sheetState = SheetState.FULLY_EXPANDED;
                } else if (distanceFromDefault < distanceFromCollapsed) {
                    sheetState = SheetState.SINGLE_ITEM;
                } else {
                    sheetState = SheetState.FULLY_COLLAPSED;
                }
            }
            // Clearing these fields makes the next gesture capture its own start Y and panel
            // height. collapsedHeight is kept.
            lastDragY = null;
            dragDelta = null;
            panelHeightMax = null;
            lastTouchY = 0f;
            return sheetState;
        } else if (event.getAction() != MotionEvent.ACTION_DOWN) {
            // ACTION_CANCEL resets the drag like a release but keeps the caller's state. Any other
            // action, such as a pointer event, is ignored.
            if (event.getAction() == MotionEvent.ACTION_CANCEL) {
                lastDragY = null;
                dragDelta = null;
                panelHeightMax = null;
                lastTouchY = 0f;
            }
            return sheetState;
        }

        // Save Y position
        lastTouchY = y;
        return sheetState;
    }

    /**
     * Shrinks the panel to a thin hint. panelStateContainer animates to a small fixed height, the
     * default layout and the orders list fade out, system info fades out when the panel is opened,
     * and the status header grows in if order status is on. containerButtons must be a
     * SelectCrewButtonsView, because the cast throws otherwise. endCallback runs when the panel
     * height animation ends.
     */
    static void showOrderPanel(
            View panelStateContainer,
            View defaultLayout,
            View listOfOrders,
            View emptyListLayout,
            View systemInfoContainer,
            View containerButtons,
            View orderMessageBox,
            OrderStatusView orderStatusView,
            SheetState sheetState,
            boolean isOpenedPanel,
            boolean isOrderStatusOn,
            PropertyAnimator.EndCallback endCallback
    ) {
        Resources resources = TaxophoneApplication.instance().getResources();
        // The target height is small_margin plus micro_margin, plus medium_icon_size only when
        // status is on. Each dimension is truncated to an int before the values are added.
        int orderStatusViewHeight = isOrderStatusOn
                ? (int) resources.getDimension(R.dimen.medium_icon_size) : 0;
        int systemInfoHintHeight = (int) resources.getDimension(R.dimen.small_margin)
                + (int) resources.getDimension(R.dimen.micro_margin)
                + orderStatusViewHeight;

        if (!isOrderStatusOn) {
            emptyListLayout.setVisibility(View.GONE);
        }

        PropertyAnimator listAnimator = new PropertyAnimator(panelStateContainer,
                ViewAnimations.AnimatedProperty.HEIGHT,
                panelStateContainer.getHeight(),
                systemInfoHintHeight,
                250);
        if (endCallback != null) {
            listAnimator.setEndCallback(endCallback);
        }

        // The message box becomes GONE only in the end callback, so it keeps its space while it
        // fades.
        if (isOrderStatusOn && orderMessageBox != null && orderMessageBox.getVisibility() == View.VISIBLE) {
            PropertyAnimator alphaHint = new PropertyAnimator(orderMessageBox,
                    ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);
            alphaHint.setEndCallback(() -> orderMessageBox.setVisibility(View.GONE));
            alphaHint.start();
        }

        // The header is rebuilt when its measured height differs from the expected status height
        // or when it is not visible. It is first collapsed to 0 and made transparent, then grown
        // and faded in together over 250 ms. When the growth ends its height returns to wrap
        // content, so later content changes can resize it.
        if (isOrderStatusOn && (orderStatusView.getStatusView().getMeasuredHeight() != orderStatusView.getOrderStatusHeight()
                || orderStatusView.getStatusView().getVisibility() != View.VISIBLE)) {
            ViewAnimations.collapseHeight(orderStatusView.getStatusView());
            orderStatusView.getStatusView().setAlpha(0f);
            orderStatusView.getStatusView().setVisibility(View.VISIBLE);

            PropertyAnimator alphaNewHeaderHeight = new PropertyAnimator(orderStatusView.getStatusView(), ViewAnimations.AnimatedProperty.HEIGHT, 0, orderStatusView.getOrderStatusHeight(), 250);
            PropertyAnimator alphaNewHeader = new PropertyAnimator(orderStatusView.getStatusView(), ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);

            alphaNewHeaderHeight.setEndCallback(() -> {
                ViewAnimations.setWrapContentHeight(orderStatusView.getStatusView());
                orderStatusView.setStatusViewCollapsed(false);
            });
            alphaNewHeaderHeight.start();
            alphaNewHeader.start();
        }

        listAnimator.start();

        // The alpha animators below start from a fixed 1 rather than the current value. The zero
        // checks keep an already hidden view from jumping to full opacity and fading out again.
        if (defaultLayout.getHeight() != 0) {
            PropertyAnimator alphaGone = new PropertyAnimator(defaultLayout,
                    ViewAnimations.AnimatedProperty.HEIGHT,
                    defaultLayout.getHeight(),
                    0,
                    250);
            alphaGone.start();
        }

        //check if view is visible
        if (defaultLayout.getAlpha() != 0f) {
            PropertyAnimator alphaGone = new PropertyAnimator(defaultLayout,
                    ViewAnimations.AnimatedProperty.ALPHA,
                    1, 0, 150);
            alphaGone.start();
        }

        if (listOfOrders.getAlpha() != 0f) {
            PropertyAnimator alphaGone = new PropertyAnimator(listOfOrders,
                    ViewAnimations.AnimatedProperty.ALPHA,
                    1, 0, 150);
            alphaGone.start();
        }

        // System info fades out only when the panel is opened.
        if (isOpenedPanel && systemInfoContainer.getAlpha() != 0f) {
            PropertyAnimator alphaGone = new PropertyAnimator(systemInfoContainer,
                    ViewAnimations.AnimatedProperty.ALPHA,
                    1, 0, 150);
            alphaGone.start();
        }

        SelectCrewButtonsView selectCrewButtonsView = (SelectCrewButtonsView) containerButtons;
        View listAvailableOrdersTextView = selectCrewButtonsView.getOpenListTextView();
        Crew currentOrderCrew = OrderManager.getInstance().getCrew();

        // If the open-list text is partly transparent, it fades in and the buttons' order state is
        // reset, but only when no crew is assigned. If it is fully opaque, it is animated to 1
        // again and made VISIBLE at the end, which brings it back if it was hidden while its alpha
        // stayed 1.
        if (listAvailableOrdersTextView.getAlpha() < 1) {
            if (currentOrderCrew == null) {
                listAvailableOrdersTextView.animate()
                        .alpha(1f).setDuration(250).start();
                selectCrewButtonsView.setOrderState(false, sheetState);
            }
        } else {
            listAvailableOrdersTextView.animate()
                    .alpha(1f)
                    .setDuration(250)
                    .withEndAction(() -> listAvailableOrdersTextView.setVisibility(View.VISIBLE))
                    .start();
        }
    }

    /**
     * Restores the panel from the hint. panelStateContainer grows to the list's initial height,
     * the empty-list layout, system info, default layout and buttons return through fades, and the
     * status header collapses. When no crew is assigned, draggableContainer is cast to
     * SelectCrewButtonsView and must be one.
     */
    static void hideOrderPanel(
            View draggableContainer,
            View panelStateContainer,
            View containerParent,
            View systemInfoContainer,
            View defaultLayout,
            View emptyListLayout,
            View orderMessageBox,
            View containerButtons,
            View statusMessageBox,
            OrderStatusView orderStatusView,
            SheetState sheetState,
            boolean isVisibleSystemInfo,
            boolean isOrderStatusOn,
            boolean isOrderStatusHeaderHidden,
            PropertyAnimator.EndCallback endCallback
    ) {
        Crew currentOrderCrew = OrderManager.getInstance().getCrew();

        orderMessageBox.setVisibility(View.GONE);

        int topMarginPx = (int) TaxophoneApplication.instance().getResources()
                .getDimension(R.dimen.activity_available_crew_main_container_top_margin);
        // Example: parent 2000, draggable 300 and top margin 48 give 1652. With no crew, the
        // message's initial height is added (120 gives 1772). A status header that is shown adds
        // its own height on top.
        int listInitialHeight = containerParent.getHeight() - draggableContainer.getHeight() - topMarginPx;
        if (currentOrderCrew == null) {
            SelectCrewButtonsView selectCrewButtonsView = (SelectCrewButtonsView) draggableContainer;
            listInitialHeight += selectCrewButtonsView.getMessageInitialHeight();
        }

        if (isOrderStatusOn && !isOrderStatusHeaderHidden) {
            listInitialHeight += orderStatusView.getOrderStatusHeight();
        }

        PropertyAnimator listAnimator = new PropertyAnimator(panelStateContainer,
                ViewAnimations.AnimatedProperty.HEIGHT,
                panelStateContainer.getHeight(),
                listInitialHeight,
                250);
        if (endCallback != null) {
            listAnimator.setEndCallback(endCallback);
        }

        // The status message box appears only if it was not already visible. The empty list and
        // system info are hidden at once while the box fades in from 0.
        if (isOrderStatusOn && statusMessageBox != null && statusMessageBox.getVisibility() != View.VISIBLE) {
            statusMessageBox.setAlpha(0f);
            statusMessageBox.setVisibility(View.VISIBLE);
            emptyListLayout.setVisibility(View.GONE);
            systemInfoContainer.setVisibility(View.GONE);
            PropertyAnimator alphaHint = new PropertyAnimator(statusMessageBox, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);
            alphaHint.start();
        }

        // The header collapses from the status height to 0, ends GONE and is marked collapsed. Its
        // top divider is hidden at once. A header that was never measured (height 0) or is hidden
        // is skipped.
        if (isOrderStatusOn && orderStatusView.getStatusView().getMeasuredHeight() != 0 && !isOrderStatusHeaderHidden) {
            orderStatusView.getStatusView().setVisibility(View.VISIBLE);
            orderStatusView.getStatusView().setAlpha(1f);
            orderStatusView.topDivider.setAlpha(0f);

            PropertyAnimator alphaCollapseHide = new PropertyAnimator(orderStatusView.getStatusView(), ViewAnimations.AnimatedProperty.HEIGHT, orderStatusView.getOrderStatusHeight(), 0, 250);
            alphaCollapseHide.setEndCallback(() -> {
                orderStatusView.getStatusView().setVisibility(View.GONE);
                orderStatusView.setStatusViewCollapsed(true);
            });

            alphaCollapseHide.start();
        }

        // A hidden header only needs its alpha taken to 0.
        if (isOrderStatusOn && isOrderStatusHeaderHidden) {
            PropertyAnimator alphaGone = new PropertyAnimator(orderStatusView.getStatusView(),
                    ViewAnimations.AnimatedProperty.ALPHA,
                    1, 0, 250);
            alphaGone.start();
        }

        listAnimator.start();

        // When the empty-list layout is not visible and the sheet is not FULLY_EXPANDED, the
        // layout fades in over 450 ms after the message box has faded. When the sheet is
        // FULLY_EXPANDED, the layout appears directly, and only if status is off.
        if (emptyListLayout.getVisibility() != View.VISIBLE) {
            if (!SheetState.FULLY_EXPANDED.equals(sheetState)) {
                PropertyAnimator alphaGone = new PropertyAnimator(orderMessageBox,
                        ViewAnimations.AnimatedProperty.ALPHA,
                        1, 0, 250);
                alphaGone.setEndCallback(() -> {
                    orderMessageBox.setVisibility(View.GONE);
                    emptyListLayout.setAlpha(0f);
                    emptyListLayout.setVisibility(View.VISIBLE);
                    PropertyAnimator appear = new PropertyAnimator(emptyListLayout,
                            ViewAnimations.AnimatedProperty.ALPHA,
                            0, 1, 450);
                    appear.start();
                });
                alphaGone.start();
            } else if (!isOrderStatusOn) {
                emptyListLayout.setAlpha(0f);
                emptyListLayout.setVisibility(View.VISIBLE);
                PropertyAnimator appear = new PropertyAnimator(emptyListLayout,
                        ViewAnimations.AnimatedProperty.ALPHA,
                        0, 1, 450);
                appear.start();
            }
        }

        if (!isOrderStatusOn) {
            systemInfoContainer.setVisibility(View.VISIBLE);
            PropertyAnimator appear = new PropertyAnimator(systemInfoContainer,
                    ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
            // A height under 10 px is treated as collapsed. The container first grows from 0 to
            // its measured height and then fades in, but only if it is not already opaque.
            // Otherwise it just fades in.
            if (systemInfoContainer.getHeight() < 10) {
                PropertyAnimator appearToHeight = new PropertyAnimator(systemInfoContainer,
                        ViewAnimations.AnimatedProperty.HEIGHT, 0, ViewAnimations.measureHeight(systemInfoContainer), 250);
                appearToHeight.setEndCallback(() -> {
                    if (systemInfoContainer.getAlpha() != 1f) {
                        appear.start();
                    }
                });
                appearToHeight.start();
            } else {
                appear.start();
            }
        }

        defaultLayout.setBackground(ContextCompat.getDrawable(TaxophoneApplication.instance(),
                R.drawable.shape_transparent_to_gray_gradient));
        if (defaultLayout.getAlpha() != 1f) {
            PropertyAnimator alphaGone = new PropertyAnimator(defaultLayout,
                    ViewAnimations.AnimatedProperty.ALPHA,
                    0, 1, 150);
            alphaGone.start();
        }

        // The buttons are forced opaque and visible. When system info is visible, the fade
        // restarts from 0 so the buttons appear gradually instead.
        containerButtons.setAlpha(1f);
        containerButtons.setVisibility(View.VISIBLE);
        if (isVisibleSystemInfo) {
            PropertyAnimator alphaGone = new PropertyAnimator(containerButtons,
                    ViewAnimations.AnimatedProperty.ALPHA,
                    0, 1, 150);
            alphaGone.start();
        }

        // setOrderState receives whether a crew is assigned. Without a crew the open-list text is
        // hidden, with a fade if it shows at all and at once otherwise. With a crew its visibility
        // is left as it is.
        if (draggableContainer instanceof SelectCrewButtonsView) {
            SelectCrewButtonsView selectCrewButtonsView = (SelectCrewButtonsView) draggableContainer;
            selectCrewButtonsView.setOrderState(currentOrderCrew != null, sheetState);
            View listAvailableOrdersTextView = selectCrewButtonsView.getOpenListTextView();
            if (listAvailableOrdersTextView.getAlpha() > 0) {
                if (currentOrderCrew == null) {
                    listAvailableOrdersTextView.animate()
                            .alpha(0f)
                            .setDuration(250)
                            .withEndAction(() -> listAvailableOrdersTextView.setVisibility(View.GONE))
                            .start();
                }
            } else {
                if (currentOrderCrew == null) {
                    listAvailableOrdersTextView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Moves the panel to its single-item arrangement. panelStateContainer shrinks to the collapsed
     * default layout plus margins, the empty list cross-fades to the default layout, the message
     * box collapses, system info fades out, the buttons fade out on auto open, and the status
     * header is restored. availableOrdersListContainer becomes GONE only after the height
     * animation, and after endCallback has run.
     */
    static void expandOrderPanel(
            View panelStateContainer,
            View defaultLayout,
            View orderMessageBox,
            View systemInfoContainer,
            View iconIsOnOrderIndicator,
            View emptyListLayout,
            View containerButtons,
            SheetState sheetState,
            boolean isAutoOpen,
            View containerButtonsDrag,
            View availableOrdersListContainer,
            OrderStatusView orderStatusView,
            boolean isOrderStatusOn,
            boolean isOrderStatusHeaderHidden,
            PropertyAnimator.EndCallback endCallback
    ) {
        Resources resources = TaxophoneApplication.instance().getResources();
        // collapsedHeight is set here and shared with handleDrag: 0 for a layout tagged
        // ZERO_HEIGHT_TAG, the measured height for swipe-stack and selected-crew layouts, and
        // twice the measured height for any other layout. Example: a measured 180 gives 180 or
        // 360.
        if (defaultLayout.getTag() != null && defaultLayout.getTag().toString().equals("ZERO_HEIGHT_TAG")) {
            collapsedHeight = 0;
        } else {
            collapsedHeight = !(defaultLayout instanceof SelectCrewSwipeStackView
                    || defaultLayout instanceof SelectedCrewInfoView)
                    ? 2 * ViewAnimations.measureHeight(defaultLayout) : ViewAnimations.measureHeight(defaultLayout);
        }
        // The target height is collapsedHeight plus small_margin and micro_margin, plus
        // medium_icon_size and smallest_margin when the on-order indicator is visible.
        int systemInfoHintHeight = collapsedHeight
                + (int) resources.getDimension(R.dimen.small_margin)
                + (int) resources.getDimension(R.dimen.micro_margin);
        if (iconIsOnOrderIndicator.getVisibility() == View.VISIBLE) {
            systemInfoHintHeight += (int) resources.getDimension(R.dimen.medium_icon_size)
                    + (int) resources.getDimension(R.dimen.smallest_margin);
        }

        PropertyAnimator listAnimator = new PropertyAnimator(panelStateContainer,
                ViewAnimations.AnimatedProperty.HEIGHT,
                panelStateContainer.getHeight(),
                systemInfoHintHeight,
                250);
        listAnimator.setEndCallback(() -> {
            if (endCallback != null) {
                endCallback.onFinished();
            }
            availableOrdersListContainer.setVisibility(View.GONE);
        });

        listAnimator.start();

        // The cross-fade is skipped only in SINGLE_ITEM when the empty list is already transparent
        // and the default layout is showing. Otherwise the empty list fades out over 250 ms, and
        // then the default layout fades in from 0 over 450 ms.
        if (!(SheetState.SINGLE_ITEM.equals(sheetState)
                && emptyListLayout.getAlpha() == 0f && defaultLayout.getAlpha() != 0f)) {
            PropertyAnimator alphaGone = new PropertyAnimator(emptyListLayout,
                    ViewAnimations.AnimatedProperty.ALPHA,
                    1, 0, 250);
            alphaGone.setEndCallback(() -> {
                emptyListLayout.setVisibility(View.GONE);
                defaultLayout.setAlpha(0f);
                defaultLayout.setVisibility(View.VISIBLE);
                PropertyAnimator appear = new PropertyAnimator(defaultLayout,
                        ViewAnimations.AnimatedProperty.ALPHA,
                        0, 1, 450);
                appear.start();
            });
            alphaGone.start();
        }

        // The message box shrinks and fades at the same time and becomes GONE when the shrink
        // ends. A box that already has zero height goes GONE at once.
        if (orderMessageBox.getHeight() != 0) {
            PropertyAnimator alphaGone = new PropertyAnimator(orderMessageBox,
                    ViewAnimations.AnimatedProperty.HEIGHT,
                    orderMessageBox.getHeight(),
                    0,
                    250);

            alphaGone.setEndCallback(() -> orderMessageBox.setVisibility(View.GONE));
            alphaGone.start();
        } else {
            orderMessageBox.setVisibility(View.GONE);
        }

        if (orderMessageBox.getAlpha() != 0f) {
            PropertyAnimator alphaGone = new PropertyAnimator(orderMessageBox,
                    ViewAnimations.AnimatedProperty.ALPHA,
                    1, 0, 150);
            alphaGone.start();
        }

        //check if view is visible
        if (systemInfoContainer.getAlpha() != 0f) {
            PropertyAnimator alphaGone = new PropertyAnimator(systemInfoContainer,
                    ViewAnimations.AnimatedProperty.ALPHA,
                    1, 0, 150);
            alphaGone.start();
        }

        if (isAutoOpen && containerButtons.getAlpha() != 0f) {
            PropertyAnimator alphaGone = new PropertyAnimator(containerButtons,
                    ViewAnimations.AnimatedProperty.ALPHA,
                    1, 0, 150);
            alphaGone.start();
        }
        // The open-list text fades to full only when it is visible, partly transparent and no crew
        // is assigned.
        if (containerButtonsDrag instanceof SelectCrewButtonsView) {
            SelectCrewButtonsView selectCrewButtonsView = (SelectCrewButtonsView) containerButtonsDrag;
            View listAvailableOrdersTextView = selectCrewButtonsView.getOpenListTextView();
            Crew currentOrderCrew = OrderManager.getInstance().getCrew();
            if (listAvailableOrdersTextView.getVisibility() == View.VISIBLE &&
                    listAvailableOrdersTextView.getAlpha() < 1 && currentOrderCrew == null) {
                listAvailableOrdersTextView.animate()
                        .alpha(1f)
                        .setDuration(250)
                        .start();
            }
        }

        // The header is grown again from 0 when a fresh measurement disagrees with its measured
        // height or it is not visible. Its divider returns after the growth. A header that was
        // never measured or is hidden is skipped.
        if (isOrderStatusOn && orderStatusView.getStatusView().getMeasuredHeight() != 0 && !isOrderStatusHeaderHidden) {
            if (ViewAnimations.measureHeight(orderStatusView.getStatusView()) != orderStatusView.getStatusView().getMeasuredHeight() ||
                    orderStatusView.getStatusView().getVisibility() != View.VISIBLE) {
                ViewAnimations.collapseHeight(orderStatusView.getStatusView());

                orderStatusView.getStatusView().setVisibility(View.VISIBLE);
                orderStatusView.getStatusView().setAlpha(0f);

                PropertyAnimator alphaNewHeaderHeight = new PropertyAnimator(orderStatusView.getStatusView(), ViewAnimations.AnimatedProperty.HEIGHT, 0, orderStatusView.getOrderStatusHeight(), 250);

                alphaNewHeaderHeight.setEndCallback(() -> {
                    orderStatusView.topDivider.setAlpha(1f);
                    ViewAnimations.setWrapContentHeight(orderStatusView.getStatusView());
                });
                alphaNewHeaderHeight.start();
            }
        }

        // This separate fade covers a hidden header and one left partly transparent, including one
        // just regrown from alpha 0 above.
        if (isOrderStatusOn && (isOrderStatusHeaderHidden || orderStatusView.getStatusView().getAlpha() < 1)) {
            PropertyAnimator alphaNewHeader = new PropertyAnimator(orderStatusView.getStatusView(), ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);
            alphaNewHeader.start();
        }
    }

    /**
     * Pushes the driver info and the default layout down off screen by animating their bottom
     * margin from 0 to minus the screen height, while the buttons fade out. All three use 250 ms
     * with an accelerating curve and start together. endCallback is tied to the buttons' fade.
     */
    static void slideOutViews(View driverInfoView, View defaultLayout, View containerButtons, PropertyAnimator.EndCallback endCallback) {
        PropertyAnimator orderAssignedTextSlideOut = ViewAnimations.createViewAnimator(driverInfoView,
                ViewAnimations.AnimatedProperty.MARGIN_BOTTOM,
                0, -ScreenUtils.getScreenHeight(),
                250);

        orderAssignedTextSlideOut.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator answerButtonsSlideOut = ViewAnimations.createViewAnimator(defaultLayout,
                ViewAnimations.AnimatedProperty.MARGIN_BOTTOM,
                0, -ScreenUtils.getScreenHeight(),
                250);

        answerButtonsSlideOut.setInterpolator(new AccelerateInterpolator());

        // The buttons are forced opaque and visible so the fade always starts from full.
        if (containerButtons.getAlpha() != 1) {
            containerButtons.setAlpha(1f);
        }

        if (containerButtons.getVisibility() != View.VISIBLE) {
            containerButtons.setVisibility(View.VISIBLE);
        }

        PropertyAnimator alphaOut = ViewAnimations.createViewAnimator(containerButtons,
                ViewAnimations.AnimatedProperty.ALPHA,
                1, 0,
                250);

        // After the fade the buttons are GONE and their alpha is reset to 1, so a later
        // setVisibility call shows them opaque.
        alphaOut.setEndCallback(() -> {
            containerButtons.setVisibility(View.GONE);
            containerButtons.setAlpha(1f);
            if (endCallback != null) {
                endCallback.onFinished();
            }
        });

        alphaOut.setInterpolator(new AccelerateInterpolator());

        orderAssignedTextSlideOut.start();
        answerButtonsSlideOut.start();
        alphaOut.start();
    }

    /**
     * Reverses slideOutViews. Both margins run from minus the screen height back to 0 while the
     * buttons fade in from 0. endCallback is tied to the buttons' fade.
     */
    static void slideInViews(View driverInfoView, View defaultLayout, View containerButtons, PropertyAnimator.EndCallback endCallback) {
        PropertyAnimator orderAssignedTextSlideIn = ViewAnimations.createViewAnimator(driverInfoView,
                ViewAnimations.AnimatedProperty.MARGIN_BOTTOM,
                -ScreenUtils.getScreenHeight(), 0,
                250);

        orderAssignedTextSlideIn.setInterpolator(new AccelerateInterpolator());

        PropertyAnimator answerButtonsSlideIn = ViewAnimations.createViewAnimator(defaultLayout,
                ViewAnimations.AnimatedProperty.MARGIN_BOTTOM,
                -ScreenUtils.getScreenHeight(), 0,
                250);

        answerButtonsSlideIn.setInterpolator(new AccelerateInterpolator());

        if (containerButtons.getAlpha() != 0)
            containerButtons.setAlpha(0f);

        if (containerButtons.getVisibility() != View.VISIBLE)
            containerButtons.setVisibility(View.VISIBLE);

        PropertyAnimator alphaIn = ViewAnimations.createViewAnimator(containerButtons,
                ViewAnimations.AnimatedProperty.ALPHA,
                0, 1,
                250);

        alphaIn.setInterpolator(new AccelerateInterpolator());

        if (endCallback != null) {
            alphaIn.setEndCallback(endCallback);
        }

        orderAssignedTextSlideIn.start();
        answerButtonsSlideIn.start();
        alphaIn.start();
    }

    /**
     * Reveals the view by growing its height from 0 to targetHeightPx over 250 ms while its alpha
     * reaches 1 in 150 ms. finishCallback sits on the longer height animation, so it runs after
     * both have finished.
     */
    static void showView(View containerButtons, int targetHeightPx, PropertyAnimator.EndCallback finishCallback) {
        containerButtons.setVisibility(View.VISIBLE);
        containerButtons.setAlpha(0f);

        PropertyAnimator alphaAnimator = new PropertyAnimator(containerButtons, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
        PropertyAnimator heightAnimator = new PropertyAnimator(containerButtons, ViewAnimations.AnimatedProperty.HEIGHT, 0, targetHeightPx, 250);

        alphaAnimator.start();
        heightAnimator.setEndCallback(finishCallback);
        heightAnimator.start();
    }

    /**
     * Fades the list out over the given duration, swaps in the new crews and reattaches the
     * adapter while the list is invisible, then fades it in. The whole transition takes twice the
     * duration; 200 ms gives 400 ms.
     */
    static void swapAdapterWithFade(RecyclerView recyclerView, CrewInfoAdapter adapter, List<Crew> newDataSet, int duration) {
        PropertyAnimator oldInfoFadeOutAnimator = new PropertyAnimator(recyclerView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, duration);
        oldInfoFadeOutAnimator.setEndCallback(() -> {
            PropertyAnimator newInfoFadeInAnimator = new PropertyAnimator(recyclerView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, duration);

            adapter.setCrews(newDataSet);
            recyclerView.setAdapter(adapter);

            newInfoFadeInAnimator.start();
        });

        oldInfoFadeOutAnimator.start();
    }

    /**
     * Shrinks containerBottom to listAccelerationHeight over 150 ms while defaultLayout fades in
     * from 0 and the container's first child fades out. The background is white during the shrink
     * and is cleared at the end, before the callback runs.
     */
    static void collapseContainer(View containerBottom, View defaultLayout, int listAccelerationHeight, OrderAccelerationListView.AccelerationCallback onAccelerationCompletedCallback) {
        PropertyAnimator heightAnimator = new PropertyAnimator(containerBottom, ViewAnimations.AnimatedProperty.HEIGHT, containerBottom.getHeight(), listAccelerationHeight, 150);

        if (defaultLayout.getAlpha() != 0) {
            defaultLayout.setAlpha(0f);
        }

        PropertyAnimator alphaAnimator = new PropertyAnimator(defaultLayout, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
        PropertyAnimator readAloudAnimator = null;

        if (containerBottom instanceof ViewGroup) {
            ViewGroup containerBottomGroup = (ViewGroup) containerBottom;
            // The first child is the view that fades out. It is skipped when the container is not
            // a ViewGroup or has no children.
            if (containerBottomGroup.getChildCount() > 0) {
                View readAloudView = containerBottomGroup.getChildAt(0);
                if (readAloudView != null) {
                    readAloudAnimator = new PropertyAnimator(readAloudView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
                }
            }
        }

        heightAnimator.setEndCallback(() -> {
            containerBottom.setBackground(null);
            if (onAccelerationCompletedCallback != null) {
                onAccelerationCompletedCallback.onCompleted();
            }
        });

        containerBottom.setBackgroundColor(Color.WHITE);
        heightAnimator.start();
        alphaAnimator.start();
        if (readAloudAnimator != null) {
            readAloudAnimator.start();
        }
    }

    /**
     * Swaps the content of containerBottom through a chain of 150 ms steps. defaultLayout fades
     * out, the container height animates to defaultLayoutHeight, its children are replaced by
     * containerBottomContent, the content fades in, and finally the height becomes wrap content,
     * defaultLayout is marked hidden and the callback runs. containerBottom must be a ViewGroup
     * with RelativeLayout.LayoutParams, because the casts throw otherwise.
     */
    static void replaceContainerContent(View containerBottom, View defaultLayout, View containerBottomContent, View orderMessageBox, View systemInfoContainer, boolean isOrderMessageBoxVisible, int defaultLayoutHeight, OrderAccelerationListView.AccelerationCallback onAccelerationCompletedCallback) {
        // System info is hidden with its alpha reset to 1, so it reappears opaque when shown
        // again.
        systemInfoContainer.setVisibility(View.GONE);
        systemInfoContainer.setAlpha(1f);
        containerBottom.setBackgroundResource(R.drawable.bottom_container_background);

        PropertyAnimator hintTextZoneAnimatorOut = null;

        // The message box fade runs alongside the chain and is not part of it.
        if (isOrderMessageBoxVisible) {
            hintTextZoneAnimatorOut = new PropertyAnimator(orderMessageBox, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            hintTextZoneAnimatorOut.setEndCallback(() -> orderMessageBox.setVisibility(View.VISIBLE));
        }

        PropertyAnimator containerHeightAnimator = new PropertyAnimator(containerBottom, ViewAnimations.AnimatedProperty.HEIGHT, containerBottom.getHeight(), defaultLayoutHeight, 150);
        PropertyAnimator readAloudAnimatorOut = new PropertyAnimator(defaultLayout, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
        PropertyAnimator containerBottomContentAnimatorIn = new PropertyAnimator(containerBottomContent, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);

        // The height change starts only once defaultLayout has fully faded out.
        readAloudAnimatorOut.setEndCallback(containerHeightAnimator::start);

        containerBottomContentAnimatorIn.setEndCallback(() -> {
            RelativeLayout.LayoutParams orderLayoutParams = (RelativeLayout.LayoutParams) containerBottom.getLayoutParams();
            orderLayoutParams.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
            containerBottom.setLayoutParams(orderLayoutParams);
            containerBottom.requestLayout();

            // The replaced list view is now hidden
            if (defaultLayout instanceof OrderAccelerationListView) {
                ((OrderAccelerationListView) defaultLayout).setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);
            } else if (defaultLayout instanceof OrderCancelReasonsListView) {
                ((OrderCancelReasonsListView) defaultLayout).setDisplayState(OrderAccelerationListView.DisplayState.HIDDEN);
            }

            if (onAccelerationCompletedCallback != null) {
                onAccelerationCompletedCallback.onCompleted();
            }
            orderMessageBox.setClickable(false);
        });

        // removeAllViews runs before addView. containerBottomContent must not have another parent,
        // because addView throws IllegalStateException for a child that already has one.
        containerHeightAnimator.setEndCallback(() -> {
            ViewGroup groupContainer = (ViewGroup) containerBottom;
            groupContainer.removeAllViews();
            groupContainer.addView(containerBottomContent);
            containerBottom.setBackgroundColor(Color.TRANSPARENT);
            containerBottomContentAnimatorIn.start();
        });

        if (hintTextZoneAnimatorOut != null) {
            hintTextZoneAnimatorOut.start();
        }
        readAloudAnimatorOut.start();
    }

    /**
     * Reverses replaceContainerContent. defaultLayout grows to the height of containerBottom minus
     * the top margin (1200 - 48 = 1152), then its children are replaced by orderMessageBox, and
     * the message box, buttons and combined container fade in. systemInfoContainer may be null.
     * defaultLayout must be a ViewGroup.
     */
    static void restoreContainerContent(View containerBottom, View defaultLayout, View systemInfoContainer, View orderMessageBox, View containerButtons, View orderMsgAndButtonsContainer) {
        // System info fades only when fully opaque. Its alpha goes back to 1 once it is GONE.
        if (systemInfoContainer != null && systemInfoContainer.getAlpha() == 1f) {
            PropertyAnimator fadeAnimator = new PropertyAnimator(systemInfoContainer, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
            fadeAnimator.setEndCallback(() -> {
                systemInfoContainer.setVisibility(View.GONE);
                systemInfoContainer.setAlpha(1f);
            });
            fadeAnimator.start();
        }

        int targetHeight = containerBottom.getHeight() - Math.round(TaxophoneApplication.instance().getResources().getDimension(R.dimen.activity_available_crew_main_container_top_margin));
        PropertyAnimator containerHeightAnimatorIn = new PropertyAnimator(defaultLayout, ViewAnimations.AnimatedProperty.HEIGHT, defaultLayout.getHeight(), targetHeight, 150);
        // The three views are made transparent before they become visible. That way the alpha
        // checks below start each fade from 0.
        containerHeightAnimatorIn.setEndCallback(() -> {
            orderMessageBox.setAlpha(0f);
            containerButtons.setAlpha(0f);
            containerButtons.setVisibility(View.VISIBLE);
            orderMsgAndButtonsContainer.setAlpha(0f);
            orderMsgAndButtonsContainer.setVisibility(View.VISIBLE);

            ViewGroup defaultLayoutGroup = (ViewGroup) defaultLayout;
            defaultLayoutGroup.removeAllViews();
            defaultLayoutGroup.addView(orderMessageBox);

            if (systemInfoContainer != null) {
                systemInfoContainer.setVisibility(View.VISIBLE);
            }

            if (containerButtons.getAlpha() == 0f) {
                new PropertyAnimator(containerButtons, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150).start();
            }

            if (orderMessageBox.getAlpha() == 0f) {
                new PropertyAnimator(orderMessageBox, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250).start();
            }

            // Only the combined container's fade sets the display state to VISIBLE and makes the
            // buttons clickable, so both happen after that container is fully shown.
            if (orderMsgAndButtonsContainer.getAlpha() == 0f) {
                PropertyAnimator alphaAnimator = new PropertyAnimator(orderMsgAndButtonsContainer, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 150);
                alphaAnimator.setEndCallback(() -> {
                    orderMsgAndButtonsContainer.setVisibility(View.VISIBLE);
                    if (orderMessageBox instanceof OrderAccelerationListView) {
                        ((OrderAccelerationListView) orderMessageBox).setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
                    } else if (orderMessageBox instanceof OrderCancelReasonsListView) {
                        ((OrderCancelReasonsListView) orderMessageBox).setDisplayState(OrderAccelerationListView.DisplayState.VISIBLE);
                    }
                    containerButtons.setClickable(true);
                });
                alphaAnimator.start();
            }
        });

        containerHeightAnimatorIn.start();
    }

    /**
     * Works like collapseContainer, except that contentView fades out from 1 to 0 instead of
     * fading in.
     */
    static void collapseChildContainer(View childContainer, View contentView, int listAccelerationHeight, OrderAccelerationListView.AccelerationCallback onAccelerationCompletedCallback) {
        PropertyAnimator heightAnimator = new PropertyAnimator(childContainer, ViewAnimations.AnimatedProperty.HEIGHT,
                childContainer.getHeight(), listAccelerationHeight, 150);
        PropertyAnimator alphaAnimator = new PropertyAnimator(contentView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
        PropertyAnimator readAloudAnimator = null;

        if (childContainer instanceof ViewGroup) {
            ViewGroup childContainerGroup = (ViewGroup) childContainer;
            if (childContainerGroup.getChildCount() > 0) {
                View readAloudView = childContainerGroup.getChildAt(0);
                if (readAloudView != null) {
                    readAloudAnimator = new PropertyAnimator(readAloudView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
                }
            }
        }

        heightAnimator.setEndCallback(() -> {
            childContainer.setBackground(null);
            if (onAccelerationCompletedCallback != null) {
                onAccelerationCompletedCallback.onCompleted();
            }
        });

        childContainer.setBackgroundColor(Color.WHITE);
        heightAnimator.start();
        alphaAnimator.start();
        if (readAloudAnimator != null) {
            readAloudAnimator.start();
        }
    }

    /**
     * The height animates from targetHeightPx, not from the current height, down to 0 over 250 ms.
     * The 150 ms fade runs only if the view is not already transparent. finishCallback sits on the
     * height animation, and the view keeps its visibility unless the callback changes it.
     */
    static void hideView(View containerButtons, int targetHeightPx, PropertyAnimator.EndCallback finishCallback) {
        PropertyAnimator alphaAnimator = null;
        if (containerButtons.getAlpha() > 0) {
            alphaAnimator = new PropertyAnimator(containerButtons, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 150);
        }
        PropertyAnimator heightAnimator = new PropertyAnimator(containerButtons, ViewAnimations.AnimatedProperty.HEIGHT, targetHeightPx, 0, 250);
        heightAnimator.setEndCallback(finishCallback);
        if (alphaAnimator != null) {
            alphaAnimator.start();
        }
        heightAnimator.start();
    }
}

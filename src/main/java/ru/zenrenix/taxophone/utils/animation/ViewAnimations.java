/*
 * Gathers static entry points that screens call to animate the order panel, menu tabs, pins, crew
 * groups, special transport bundles and text. Most methods check the views they require for null,
 * then pass everything on to OrderPanelAnimator, LayoutAnimations, BundleInfoAnimator,
 * ScreenLayoutHelper, ColorAnimator, TranslationAnimator or TextFadeAnimations, with some fixed
 * numbers filled in. When a guard fails, the method returns without animating and without calling
 * the callback. The only shared state is the static animationDuration, which is 0 until
 * setAnimationDuration runs and is read by animateWithDefaultDuration and animateSelectCrewFull. A
 * few helpers measure views or set layout heights directly.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.transition.TransitionManager;

import java.util.List;

import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.CrewInfoAdapter;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.OrderAccelerationListView;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectCrewGroupsView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;
import ru.zenrenix.taxophone.view.view.order.model.SheetState;
import ru.zenrenix.taxophone.view.view.select_crew.OrderStatusView;
import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;

/**
 * Facade for application view transitions and panel animations.
 */
public class ViewAnimations {

    /**
     * The height in pixels that the order form may fill (the room its container's parent gives),
     * which the form's animations size it against. MainActivity sets it through
     * setAnimationDuration whenever that parent is laid out.
     */
    private static int animationDuration;

    /**
     * Names the view attribute a PropertyAnimator drives: the four margins, width, height or
     * alpha. Start and end values are ints, so ALPHA is driven between whole values such as 0 and
     * 1, as TextFadeAnimations does.
     */
    public enum AnimatedProperty {
        MARGIN_TOP,
        MARGIN_LEFT,
        MARGIN_RIGHT,
        MARGIN_BOTTOM,
        WIDTH,
        HEIGHT,
        ALPHA
    }

    /**
     * Requires both views and a positive cornerRadius; with a radius of 0 it returns at once and
     * the acceleration callback is never called. Delegates to
     * OrderPanelAnimator.collapseChildContainer, whereas animateOrderAcceleration runs the same
     * checks but calls collapseContainer.
     */
    public static void startOrderAcceleration(View fromView, View toView, int cornerRadius,
                                               OrderAccelerationListView.AccelerationCallback callback) {
        if (fromView == null || toView == null || cornerRadius <= 0) return;
        OrderPanelAnimator.collapseChildContainer(fromView, toView, cornerRadius, callback);
    }

    /**
     * Fills a fresh DisplayMetrics from the default display and returns its width in pixels. If
     * the window service is unavailable, the metrics stay unfilled and the caller gets 0.
     */
    public static int getScreenWidth(Context context) {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        if (wm != null) wm.getDefaultDisplay().getMetrics(displayMetrics);
        return displayMetrics.widthPixels;
    }

    /**
     * Slide distance for the given view.
     */
    public static float getViewHeight(View view) {
        // Returns the same distance that slideViewOut, animateSlidingViews and animateSlideLayout
        // use as their offsets, not a measured height.
        return TranslationAnimator.getSlideDistance(view);
    }

    /**
     * The swipe step equals one bundle item's height as BundleInfoAnimator reports it, so changing
     * that height changes the swipe offset too.
     */
    public static int getSwipeOffset() {
        return BundleInfoAnimator.getBundleItemHeight();
    }

    /**
     * Builds a new SwipeStackPager on each call from the swipe view and its three stacked layers;
     * nothing is null-checked here.
     */
    public static SwipeStackPager createSwipeStackAnimator(
            SelectCrewSwipeStackView swipeView, ViewGroup topView,
            ViewGroup middleView, ViewGroup bottomView) {
        return new SwipeStackPager(swipeView, topView, middleView, bottomView);
    }

    /**
     * Wraps one property animation of view from fromValue to toValue over duration. Callers
     * configure it and call start() themselves, as TextFadeAnimations does.
     */
    public static PropertyAnimator createViewAnimator(
            View view, AnimatedProperty property, int fromValue, int toValue, int duration) {
        return new PropertyAnimator(view, property, fromValue, toValue, duration);
    }

    /**
     * Measures with an AT_MOST limit of 2000 pixels on both axes, so a view that wants 2500 pixels
     * of height reports 2000. The call overwrites the view's current measured size. A null view
     * gives 0.
     */
    public static int measureHeight(View view) {
        if (view == null) return 0;
        view.measure(
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
        );
        return view.getMeasuredHeight();
    }

    /**
     * Same measurement as measureHeight, but returns the measured width, likewise capped at 2000
     * and 0 for a null view.
     */
    public static int measureWidth(View view) {
        if (view == null) return 0;
        view.measure(
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST)
        );
        return view.getMeasuredWidth();
    }

    /**
     * Hides the card through BundleInfoAnimator.animateCardHide; all three views are required.
     */
    public static void startGroupTransition(View mainPanel, View flipContainer,
                                             ViewGroup rootLayout, PropertyAnimator.EndCallback callback) {
        if (mainPanel == null || flipContainer == null || rootLayout == null) return;
        BundleInfoAnimator.animateCardHide(mainPanel, flipContainer, rootLayout, callback);
    }

    /**
     * Only bottomView, leftView and rightLabel are checked; leftLabel, topLabel and topView are
     * passed on as given. bottomView gets its slide distance negated in the params' second slot,
     * leftView and rightLabel get theirs positive, and topView gets the full screen height in the
     * fourth slot.
     */
    public static void animateSlidingViews(View bottomView, View leftView, View rightLabel,
                                            View topView, View leftLabel, View topLabel) {
        if (bottomView == null || leftView == null || rightLabel == null) return;
        ScreenLayoutHelper.animateSlideDownPanels(
                bottomView, new TranslationAnimator.TranslationParams(0, -TranslationAnimator.getSlideDistance(bottomView), 0, 0),
                leftView, new TranslationAnimator.TranslationParams(0, TranslationAnimator.getSlideDistance(leftView), 0, 0),
                rightLabel, new TranslationAnimator.TranslationParams(0, TranslationAnimator.getSlideDistance(rightLabel), 0, 0),
                leftLabel, topLabel, topView, new TranslationAnimator.TranslationParams(0, 0, 0, ScreenUtils.getScreenHeight()));
    }

    /**
     * Delegates to OrderPanelAnimator.hideView with value unchanged; animateViewTranslation is the
     * counterpart that calls showView.
     */
    public static void animateToValue(View view, int value, PropertyAnimator.EndCallback callback) {
        if (view == null) return;
        OrderPanelAnimator.hideView(view, value, callback);
    }

    /**
     * Decides the compact menu layout from order and special transport state, read fresh from both
     * singletons on each call. It is true when special transport is active, when the order is
     * cancelable, when a route is active with sound on, or when a route is active for an
     * auto-created order whose isAllowedToOrder() is false. Example: no special transport, route
     * active, sound off, ordering allowed and not cancelable gives false.
     */
    private static boolean shouldUseCompactLayout() {
        OrderManager orderManager = OrderManager.getInstance();
        boolean isSpecialActive = SpecialTransportManager.getInstance().isActive();
        return (!isSpecialActive && orderManager.isRouteActive() && !orderManager.isAllowedToOrder() && orderManager.isAutoCreated())
                || (!isSpecialActive && orderManager.isSoundOn() && orderManager.isRouteActive())
                || isSpecialActive
                || OrderManager.getInstance().isCancelable();
    }

    /**
     * Passes the touch event to OrderPanelAnimator.handleDrag and returns whatever SheetState it
     * produces. No argument is null-checked.
     */
    public static SheetState processTouchEvent(MotionEvent event, View root,
                                                View orderPanel, View accelerationPanel,
                                                View timerView, View menuBar,
                                                SheetState dragState, int dragLimit, boolean passToMenu) {
        return OrderPanelAnimator.handleDrag(event, root, orderPanel, accelerationPanel, timerView, menuBar, dragState, dragLimit, passToMenu);
    }

    /**
     * Unguarded pass-through to showOrderPanel. The callee takes accelerationPanel before
     * flipLayout and sheetLayout, unlike this signature, so keep the two orders in step when
     * adding parameters.
     */
    public static void animateOrderStatus(View orderPanel, View orderInfoPanel, View pinView,
                                           View flipLayout, View sheetLayout, View accelerationPanel,
                                           View overlay, OrderStatusView statusView,
                                           SheetState sheetState, boolean withArrival,
                                           boolean showPin, PropertyAnimator.EndCallback callback) {
        OrderPanelAnimator.showOrderPanel(orderPanel, orderInfoPanel, pinView, accelerationPanel,
                flipLayout, sheetLayout, overlay, statusView, sheetState, withArrival, showPin, callback);
    }

    /**
     * Unguarded pass-through to hideOrderPanel. The callee gets menuTabsContent right after
     * pinView and menuTabs after sheetLayout, so its argument order differs from this signature.
     */
    public static void animateSelectCrewTransition(View root, View orderAccelerationPanel,
                                                    View pinView, View menuTabs, View menuTabsContent,
                                                    View flipLayout, View sheetLayout,
                                                    View overlay, View timerView,
                                                    OrderStatusView statusView, SheetState sheetState,
                                                    boolean showCompact, boolean showArrival, boolean fullMode,
                                                    PropertyAnimator.EndCallback callback) {
        OrderPanelAnimator.hideOrderPanel(root, orderAccelerationPanel, pinView, menuTabsContent,
                flipLayout, sheetLayout, menuTabs, overlay, timerView, statusView, sheetState,
                showCompact, showArrival, fullMode, callback);
    }

    /**
     * Unguarded pass-through to expandOrderPanel, with the arguments in the same order.
     */
    public static void animateMenuTransition(View menuTabs, View menuTabsContent, View overlay,
                                              View menuBar, View menuContent, View orderPanel,
                                              View pinView, SheetState sheetState, boolean startSelectCrew,
                                              View leftBorder, View rightBorder, OrderStatusView statusView,
                                              boolean extraSectionVisible, boolean showArrivalBlock,
                                              PropertyAnimator.EndCallback callback) {
        OrderPanelAnimator.expandOrderPanel(menuTabs, menuTabsContent, overlay, menuBar, menuContent,
                orderPanel, pinView, sheetState, startSelectCrew, leftBorder, rightBorder, statusView,
                extraSectionVisible, showArrivalBlock, callback);
    }

    /**
     * Requires all three views and delegates to slideOutViews; animateTabsOut has the same checks
     * but calls slideInViews.
     */
    public static void animateTabsIn(View stackPanel, View container, View overlay,
                                      PropertyAnimator.EndCallback callback) {
        if (stackPanel == null || overlay == null || container == null) return;
        OrderPanelAnimator.slideOutViews(stackPanel, container, overlay, callback);
    }

    public static void animateTabsOut(View stackPanel, View container, View overlay,
                                       PropertyAnimator.EndCallback callback) {
        if (stackPanel == null || overlay == null || container == null) return;
        OrderPanelAnimator.slideInViews(stackPanel, container, overlay, callback);
    }

    /**
     * Reads the static animationDuration at call time, so the value is 0 until
     * setAnimationDuration has run. All three views are required.
     */
    public static void animateWithDefaultDuration(View draggedView, View panel, View extraInfo, boolean secondFrame) {
        if (draggedView == null || panel == null || extraInfo == null) return;
        // The panel takes the form's height (animationDuration) less the reference view.
        LayoutAnimations.adjustHeight(draggedView, panel, extraInfo, animationDuration, secondFrame);
    }

    /**
     * Switches the height to WRAP_CONTENT and requests layout at once, with no animation. The view
     * must already have layout params.
     */
    public static void setWrapContentHeight(View targetView) {
        if (targetView == null) return;
        ViewGroup.LayoutParams layoutParams = targetView.getLayoutParams();
        layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        targetView.setLayoutParams(layoutParams);
        targetView.requestLayout();
    }

    /**
     * Stores the value read by animateWithDefaultDuration and animateSelectCrewFull. It is static,
     * so one value serves every caller until the next call.
     */
    public static void setAnimationDuration(int duration) {
        animationDuration = duration;
    }

    /**
     * Expands the crew groups through animateGroupsExpand when all five views are present;
     * animateCrewGroupsOut runs the same checks into animateGroupsCollapse.
     */
    public static void animateCrewGroupsIn(View mainPanel, View flipLayout,
                                            ViewGroup cardLayout, ViewGroup backLayout, ViewGroup rootLayout,
                                            PropertyAnimator.EndCallback callback) {
        if (mainPanel == null || flipLayout == null || cardLayout == null || backLayout == null || rootLayout == null) return;
        BundleInfoAnimator.animateGroupsExpand(mainPanel, flipLayout, cardLayout, backLayout, rootLayout, callback);
    }

    public static void animateCrewGroupsOut(View mainPanel, View flipLayout,
                                             ViewGroup cardLayout, ViewGroup backLayout, ViewGroup rootLayout,
                                             PropertyAnimator.EndCallback callback) {
        if (mainPanel == null || flipLayout == null || cardLayout == null || backLayout == null || rootLayout == null) return;
        BundleInfoAnimator.animateGroupsCollapse(mainPanel, flipLayout, cardLayout, backLayout, rootLayout, callback);
    }

    /**
     * Shows the group card through animateGroupShow, the counterpart of the animateCardHide call
     * in startGroupTransition.
     */
    public static void animateGroupsTransition(View mainPanel, View flipLayout,
                                                ViewGroup rootLayout, PropertyAnimator.EndCallback callback) {
        if (mainPanel == null || flipLayout == null || rootLayout == null) return;
        BundleInfoAnimator.animateGroupShow(mainPanel, flipLayout, rootLayout, callback);
    }

    /**
     * Moves the view by its slide distance, placed in the params' first slot, through
     * ScreenLayoutHelper.translateView.
     */
    public static void slideViewOut(View view) {
        if (view == null) return;
        ScreenLayoutHelper.translateView(view, new TranslationAnimator.TranslationParams(
                TranslationAnimator.getSlideDistance(view), 0, 0, 0));
    }

    public static void animateSlideLayout(View sheetLayout, View menuTabs, View menuTabsContent,
                                           View menuContent, View menuBar, View pinView,
                                           boolean showMenuTabsContent) {
        if (sheetLayout == null || menuTabs == null || menuTabsContent == null) return;
        // Visibility of menuTabsContent is fixed before the panels move; INVISIBLE keeps its
        // layout space, unlike GONE.
        menuTabsContent.setVisibility(showMenuTabsContent ? View.VISIBLE : View.INVISIBLE);
        // sheetLayout gets its slide distance negated in the first slot, menuTabs and
        // menuTabsContent get theirs positive, and menuContent gets the screen height in the third
        // slot. menuBar, pinView and menuContent are not null-checked.
        ScreenLayoutHelper.animateSlideUpPanels(
                sheetLayout, new TranslationAnimator.TranslationParams(-TranslationAnimator.getSlideDistance(sheetLayout), 0, 0, 0),
                menuTabs, new TranslationAnimator.TranslationParams(TranslationAnimator.getSlideDistance(menuTabs), 0, 0, 0),
                menuTabsContent, new TranslationAnimator.TranslationParams(TranslationAnimator.getSlideDistance(menuTabsContent), 0, 0, 0),
                menuBar, pinView, menuContent, new TranslationAnimator.TranslationParams(0, 0, ScreenUtils.getScreenHeight(), 0));
    }

    public static void animateBackgroundColor(View target, int fromColor, int toColor) {
        // If the two colors are equal, nothing is animated.
        if (target == null || fromColor == toColor) return;
        ColorAnimator.animateBackgroundColor(target, fromColor, toColor);
    }

    /**
     * Resets both panels to full opacity first, so the hide animation begins from alpha 1 whatever
     * a previous animation left. contentView and flipLayout are not checked.
     */
    public static void animatePinViews(View bottomView, View topView, View contentView,
                                        View flipLayout, PinView.HideCallback callback) {
        if (bottomView == null || topView == null) return;
        if (bottomView.getAlpha() != 1f) bottomView.setAlpha(1f);
        if (topView.getAlpha() != 1f) topView.setAlpha(1f);
        ScreenLayoutHelper.animatePanelsOut(bottomView, topView, contentView, flipLayout, callback);
    }

    /**
     * No null checks are done, and target must already have layout params. beginDelayedTransition
     * is called before setLayoutParams so the transition captures the scene before the height
     * changes; with animate false, the new height just applies on the next layout.
     */
    public static void setHeightWithTransition(ViewGroup container, View target, int targetHeight, boolean animate) {
        ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
        layoutParams.height = targetHeight;
        if (animate) {
            TransitionManager.beginDelayedTransition(container);
        }
        target.setLayoutParams(layoutParams);
    }

    /**
     * Same opacity reset and checks as animatePinViews, but ends in animatePanelsIn.
     */
    public static void animatePinViewsOut(View bottomView, View topView, View contentView,
                                           View flipLayout, PinView.HideCallback callback) {
        if (bottomView == null || topView == null) return;
        if (bottomView.getAlpha() != 1f) bottomView.setAlpha(1f);
        if (topView.getAlpha() != 1f) topView.setAlpha(1f);
        ScreenLayoutHelper.animatePanelsIn(bottomView, topView, contentView, flipLayout, callback);
    }

    /**
     * Requires the list and the adapter; items is passed on unchecked, with a fixed 150 for
     * swapAdapterWithFade.
     */
    public static void setAdapterItems(RecyclerView recyclerView, CrewInfoAdapter adapter,
                                             List<Crew> items) {
        if (recyclerView == null || adapter == null) return;
        OrderPanelAnimator.swapAdapterWithFade(recyclerView, adapter, items, 150);
    }

    /**
     * Delegates to OrderPanelAnimator.showView with height unchanged.
     */
    public static void animateViewTranslation(View target, int height,
                                               PropertyAnimator.EndCallback callback) {
        if (target == null) return;
        OrderPanelAnimator.showView(target, height, callback);
    }

    /**
     * Skips the animation when both colors are equal, as animateBackgroundColor does.
     */
    public static void animateTextView(TextView textView, int fromColor, int toColor) {
        if (textView == null || fromColor == toColor) return;
        ColorAnimator.animateTextColor(textView, fromColor, toColor);
    }

    /**
     * Uses an exact float comparison: a view at alpha 0.5f asked for 0.5f does nothing, while a
     * request for 0.49f still animates.
     */
    public static void animateAlpha(View view, float alpha) {
        if (view == null || view.getAlpha() == alpha) return;
        ColorAnimator.animateAlpha(view, alpha);
    }

    /**
     * Hides the additional group through LayoutAnimations.hideAdditionalGroup with the fixed 200
     * and 100 also used by animateMenuTabs. button is not checked.
     */
    public static void animateMenuButton(MenuTabsAndButtonView menuTabs, View menuTabsContent,
                                          DraggableImageButton button, boolean pulse, int height) {
        if (menuTabs == null || menuTabsContent == null) return;
        LayoutAnimations.hideAdditionalGroup(menuTabs, menuTabsContent, button, pulse, 200, 100, height);
    }

    /**
     * The compact-layout and special-transport flags are computed from the singletons at call
     * time. The callee takes rightMargin last, after those flags. leftBorder, button and
     * rightBorder are not checked.
     */
    public static void animateMenuWithButtons(View menuTabs, View tabsLayout, View menuContent,
                                               View[] views, View leftBorder, DraggableImageButton button,
                                               View rightBorder, int leftMargin, int rightMargin,
                                               PropertyAnimator.EndCallback callback) {
        if (menuTabs == null || tabsLayout == null || menuContent == null || views == null) return;
        LayoutAnimations.fadeInAndShow(menuTabs, tabsLayout, menuContent, views,
                leftBorder, button, rightBorder, leftMargin, callback, 200, 100,
                shouldUseCompactLayout(), SpecialTransportManager.getInstance().isActive(), rightMargin);
    }

    /**
     * Same checks as startOrderAcceleration, but delegates to
     * OrderPanelAnimator.collapseContainer.
     */
    public static void animateOrderAcceleration(View fromView, View toView, int cornerRadius,
                                                 OrderAccelerationListView.AccelerationCallback callback) {
        if (fromView == null || toView == null || cornerRadius <= 0) return;
        OrderPanelAnimator.collapseContainer(fromView, toView, cornerRadius, callback);
    }

    /**
     * Unlike the other acceleration entry points, cornerRadius is not checked here. The callee
     * takes isSelectCrew before cornerRadius.
     */
    public static void animateOrderAccelerationPanels(View toView, View orderInfoPanel, View fromView,
                                                       View topPanel, View bottomPanel,
                                                       int cornerRadius, boolean isSelectCrew,
                                                       OrderAccelerationListView.AccelerationCallback callback) {
        if (toView == null || orderInfoPanel == null || fromView == null || topPanel == null || bottomPanel == null) return;
        OrderPanelAnimator.replaceContainerContent(toView, orderInfoPanel, fromView, topPanel,
                bottomPanel, isSelectCrew, cornerRadius, callback);
    }

    /**
     * All seven views are required; callback and startCallback are passed on unchecked, with a
     * fixed 250.
     */
    public static void animateCrewGroupsMenu(View rootLayout, View selectCrewPanel,
                                              View topPanel, MenuSelectCrewGroupsView groupsView,
                                              View menuBar, View menuTabs, View centerLayout,
                                              PropertyAnimator.EndCallback callback,
                                              PropertyAnimator.StartCallback startCallback,
                                              boolean animateChildVisibility, boolean isExpanding) {
        if (rootLayout == null || selectCrewPanel == null || topPanel == null || groupsView == null
                || menuBar == null || menuTabs == null || centerLayout == null) return;
        LayoutAnimations.animateCrewGroupsMenu(rootLayout, selectCrewPanel, topPanel, groupsView,
                menuBar, menuTabs, centerLayout, callback, startCallback,
                animateChildVisibility, isExpanding, 250);
    }

    /**
     * All six views are required; gap and height go to animateExpandWidth unchanged.
     */
    public static void animatePinIn(View pinView, View trafficView, View trackingView,
                                     View statusView, View alertView, View dismissView,
                                     int gap, int height, PinView.HideCallback callback) {
        if (pinView == null || trafficView == null || trackingView == null
                || statusView == null || alertView == null || dismissView == null) return;
        ScreenLayoutHelper.animateExpandWidth(pinView, trafficView, trackingView, statusView,
                alertView, dismissView, gap, height, callback);
    }

    /**
     * animateEntrance, animateExit, animateFadeOut and animateSlideIn each require both views and
     * pass 250 to LayoutAnimations, calling collapseHeight, collapseWithFade, collapseHeightToView
     * and fadeInAndGrow respectively.
     */
    public static void animateEntrance(View view, View collapseTarget, PropertyAnimator.EndCallback callback) {
        if (view == null || collapseTarget == null) return;
        LayoutAnimations.collapseHeight(view, collapseTarget, callback, 250);
    }

    public static void animateExit(View view, View collapseTarget, PropertyAnimator.EndCallback callback) {
        if (view == null || collapseTarget == null) return;
        LayoutAnimations.collapseWithFade(view, collapseTarget, callback, 250);
    }

    /**
     * Only holderView is required; bundleItems and listener are passed on to animateBundleShow
     * unchecked.
     */
    public static void animateSpecialTransportBundle(View holderView, View[] bundleItems,
                                                      SpecialTransportBundleInfoView.ActionListener listener,
                                                      boolean animate) {
        if (holderView == null) return;
        BundleInfoAnimator.animateBundleShow(holderView, bundleItems, listener, animate);
    }

    /**
     * Sets the height to 0 at once, without animation. The view must already have layout params.
     */
    public static void collapseHeight(View view) {
        if (view == null) return;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = 0;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    /**
     * Counterpart of animateMenuButton: shows the group through showAdditionalGroup with the same
     * 200 and 100, but takes no pulse flag.
     */
    public static void animateMenuTabs(MenuTabsAndButtonView menuTabs, View menuTabsContent,
                                        DraggableImageButton button, int height) {
        if (menuTabs == null || menuTabsContent == null) return;
        LayoutAnimations.showAdditionalGroup(menuTabs, menuTabsContent, button, 200, 100, height);
    }

    /**
     * The callee order differs from this signature. rightBorder, an int here unlike in
     * animateMenuWithButtons, goes before leftMargin and leftBorder, and horizontalMargin comes
     * last, after the compact flag computed at call time.
     */
    public static void animateMenuTabsWithButton(View menuTabs, View tabsLayout, View menuContent,
                                                  View[] views, View leftBorder, DraggableImageButton button,
                                                  int rightBorder, int leftMargin, int horizontalMargin,
                                                  PropertyAnimator.EndCallback callback) {
        if (menuTabs == null || tabsLayout == null || menuContent == null || views == null) return;
        LayoutAnimations.showArrivalAddresses(menuTabs, tabsLayout, menuContent, views,
                rightBorder, leftMargin, leftBorder, button, callback, 200, 100,
                shouldUseCompactLayout(), horizontalMargin);
    }

    /**
     * All six views are required before restoreContainerContent runs.
     */
    public static void animateOrderViews(View orderInfoPanel, View pinView, View sheetLayout,
                                          View topPanel, View bottomPanel, View accelerationPanel) {
        if (orderInfoPanel == null || pinView == null || sheetLayout == null
                || topPanel == null || bottomPanel == null || accelerationPanel == null) return;
        OrderPanelAnimator.restoreContainerContent(orderInfoPanel, pinView, sheetLayout,
                topPanel, bottomPanel, accelerationPanel);
    }

    /**
     * The last argument is 250 when entering and 312 when leaving, so isEntering false gives 312.
     * The static animationDuration, 0 before setAnimationDuration, is passed just before it.
     * leftBorderLayout is the only view not checked.
     */
    public static void animateSelectCrewFull(View rootLayout, View topPanel, View bottomPanel,
                                              MenuTabsAndButtonView menuTabs, View pinTopView,
                                              MenuSelectCrewGroupsView groupsView, View orderPanel,
                                              View leftBorderLayout, View rightBorderLayout,
                                              PropertyAnimator.EndCallback callback,
                                              boolean isEntering, boolean isGroupsMenuVisible,
                                              boolean fromTopBottom, boolean hasPinLines,
                                              boolean focusOnGroups, boolean isOrderTarget,
                                              boolean shouldShowMenu, boolean shouldHideMenu,
                                              boolean shouldExpandPort) {
        if (rootLayout == null || topPanel == null || bottomPanel == null || menuTabs == null
                || pinTopView == null || groupsView == null || orderPanel == null
                || rightBorderLayout == null) return;
        LayoutAnimations.animateMenuTransition(rootLayout, topPanel, bottomPanel, menuTabs, pinTopView,
                groupsView, orderPanel, leftBorderLayout, rightBorderLayout, callback, isEntering,
                isGroupsMenuVisible, fromTopBottom, hasPinLines, focusOnGroups, isOrderTarget,
                shouldShowMenu, shouldHideMenu, shouldExpandPort, animationDuration,
                isEntering ? 250 : 312);
    }

    /**
     * The four views are required; rightBorder and leftBorder keep that order into
     * animateHideThenResize.
     */
    public static void animatePinPair(View trafficView, View trackingView, View statusView,
                                       View dismissView, int rightBorder, int leftBorder,
                                       PinView.HideCallback callback) {
        if (trafficView == null || trackingView == null || statusView == null || dismissView == null) return;
        ScreenLayoutHelper.animateHideThenResize(trafficView, trackingView, statusView, dismissView,
                rightBorder, leftBorder, callback);
    }

    public static void animateFadeOut(View view, View collapseTarget, PropertyAnimator.EndCallback callback) {
        if (view == null || collapseTarget == null) return;
        LayoutAnimations.collapseHeightToView(view, collapseTarget, callback, 250);
    }

    public static void animateSlideIn(View view, View collapseTarget, PropertyAnimator.EndCallback callback) {
        if (view == null || collapseTarget == null) return;
        LayoutAnimations.fadeInAndGrow(view, collapseTarget, callback, 250);
    }

    /**
     * Only holderView is required; bundleItems, listener, delay and duration go to
     * animateBundleHide as given.
     */
    public static void animateSpecialTransportBundleWithDelay(View holderView, View[] bundleItems,
                                                               SpecialTransportBundleInfoView.ActionListener listener,
                                                               int delay, int duration) {
        if (holderView == null) return;
        BundleInfoAnimator.animateBundleHide(holderView, bundleItems, listener, delay, duration);
    }

    /**
     * Both text views are required; if either is null, neither view fades and the callback never
     * fires. fadeOutTextViews follows the same rule.
     */
    public static void fadeInTextViews(TextView primary, TextView secondary,
                                        PropertyAnimator.EndCallback callback, int duration) {
        if (primary == null || secondary == null) return;
        TextFadeAnimations.fadeIn(primary, secondary, callback, duration);
    }

    public static void fadeOutTextViews(TextView primary, TextView secondary,
                                         PropertyAnimator.EndCallback callback, int duration) {
        if (primary == null || secondary == null) return;
        TextFadeAnimations.fadeOut(primary, secondary, callback, duration);
    }

    /**
     * Sets the height to the measured height plus additionalHeight, so a view measuring 300 with
     * 48 added gets 348. The view must already have layout params.
     */
    public static void addToMeasuredHeight(View view, int additionalHeight) {
        if (view == null) return;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Measured under the 2000-pixel cap of measureHeight, so the sum can exceed 2000 only by
        // additionalHeight.
        int measuredHeight = measureHeight(view);
        layoutParams.height = measuredHeight + additionalHeight;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }
}

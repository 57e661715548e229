/*
 * Static helpers that choreograph the main-menu panels by animating view heights, alpha and bottom
 * margins with PropertyAnimator and ViewAnimations. Most methods build several animators up front,
 * then start them back to back with the same duration so they run together. Work that must wait,
 * such as hiding a view, restoring wrap-content height or fading content in, is chained through
 * end callbacks. Several methods read and change the OrderManager singleton, which decides whether
 * the route offset from getExtraBottomOffset is added and whether the order panel is hidden.
 * Whenever a panel's bottom margin changes, animateBottomMargin moves the draggable button along
 * with it.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.main_menu.ArrivalAddressViews;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectAddressesView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectCrewGroupsView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuTabsAndButtonView;

/**
 * Holds no fields, so all shared state lives in the views passed in and in the OrderManager
 * singleton. The methods touch views directly, so they must be called on the UI thread.
 */
class LayoutAnimations {

    /**
     * Computes the remaining height as the parent height minus the reference view's measured
     * height. It also subtracts the button's laid-out height while a route is active. Example:
     * parent 1000, reference measuring 300, button 80 and an active route give 1000 - 300 - 80 =
     * 620. Without a route the result is 700. No lower bound is applied.
     */
    static void adjustHeight(View view, View referenceView, View buttonView, int parentheight, boolean isRouteActive) {
        int height = parentheight - ViewAnimations.measureHeight(referenceView);
        if (isRouteActive)
            height = height - buttonView.getHeight();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        layoutParams.height = height;
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    /**
     * Both animators start from the same layoutParams.bottomMargin that the caller read from the
     * panel, and both end at newValue. The button therefore travels over exactly the panel's
     * margin range, whatever its own margin was. Translations are zeroed first, so the margin
     * change is the only vertical offset while the animation runs.
     */
    static void animateBottomMargin(final DraggableImageButton buttonView, final View panelView, ViewGroup.MarginLayoutParams layoutParams, int newValue, int animDuration) {

        if (buttonView != null)
            buttonView.setTranslationY(0);
        if (panelView != null)
            panelView.setTranslationY(0);
        PropertyAnimator animator = ViewAnimations.createViewAnimator(panelView, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, layoutParams.bottomMargin, newValue, animDuration);
        // new Handler() binds to the looper of the thread running the callback. post() puts the
        // translation reset after the current message, so it runs once the animator's final frame
        // has been handled.
        animator.setEndCallback(() -> new Handler().post(() -> {
            if (panelView != null)
            panelView.setTranslationY(0);
        }));
        PropertyAnimator b_animator = null;
        if (buttonView != null) {
            // The button animator reuses the panel's starting margin instead of reading its own
            // layout params. This keeps the two animations in step frame by frame.
            b_animator = ViewAnimations.createViewAnimator(buttonView, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, layoutParams.bottomMargin, newValue, animDuration);
            b_animator.setEndCallback(() -> {
                    // Once the slide ends, the button's top bound and its Y are both pinned to the
                    // available screen height. Later drags are then limited from the new resting
                    // spot, and the button is made clickable again.
                    float targetTopBound = ScreenLayoutHelper.getAvailableHeight();
                    buttonView.setTopBoundY(targetTopBound);
                    buttonView.setY(targetTopBound);
                    buttonView.requestLayout();
                    buttonView.setClickable(true);
                    buttonView.setTranslationY(0);
            });
        }

        // The panel starts before the button. With equal durations the two finish together.
        animator.animate();
        if (b_animator != null)
            b_animator.animate();
    }

    /**
     * Shrinks the container from its current laid-out height to 0 while secondContainer fades from
     * 1 to 0 over the same time. Only the height animation carries endCallback. A container that
     * has not been laid out yet reports height 0, so its animation runs from 0 to 0.
     */
    static void collapseHeight(View container, View secondContainer, PropertyAnimator.EndCallback endCallback, int animTime) {
        int containerHeight = container.getHeight();
        PropertyAnimator animatorChat = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.HEIGHT, containerHeight, 0, animTime);
        animatorChat.setEndCallback(endCallback);
        PropertyAnimator secondPropertyAnimator = new PropertyAnimator(secondContainer, ViewAnimations.AnimatedProperty.ALPHA, 1,0, animTime);
        animatorChat.animate();
        secondPropertyAnimator.animate();
    }

    /**
     * Grows the container from 0 up to the target's measured height. Only this one animator runs,
     * and it carries endCallback.
     */
    static void collapseHeightToView(View container, View targetContainer, PropertyAnimator.EndCallback endCallback, int animTime) {
        int toHeight = ViewAnimations.measureHeight(targetContainer);
        PropertyAnimator animator = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.HEIGHT, 0, toHeight, animTime);
        animator.setEndCallback(endCallback);
        animator.animate();
    }

    /**
     * This method follows one of two paths. If the additional group is showing, it fades out, then
     * collapses to zero height, and the panel margin drops by the group's height. If the group is
     * already hidden and OrderManager asks for a panel shift, only the margin is moved.
     */
    static void hideAdditionalGroup(MenuTabsAndButtonView buttonView, View targetContainer, DraggableImageButton draggableImageButton,
                                    boolean checkRoute, int animTime, int alphaTime, int extraMargin) {
        // The parent is switched to wrap-content so it can shrink while the group's height
        // animates to zero.
        ViewAnimations.setWrapContentHeight((View) buttonView.getParent());
        View container = buttonView.getAdditionalGroup();
        // The measured height is read once, before any animation. It serves both as the start of
        // the height collapse and as the amount taken off the panel's bottom margin.
        int containerHeight = container.getMeasuredHeight();
        // The fade-and-collapse path runs only when the group is visible and its laid-out height
        // is not exactly 25. Any other state falls through to the shift-only path.
        if (container.getHeight() != 25 && container.getVisibility() == View.VISIBLE) {
            // Forcing full opacity keeps the fade from jumping when a previous fade stopped
            // partway.
            if (container.getAlpha() != 1)
                container.setAlpha(1);
            PropertyAnimator alphaAnimator = ViewAnimations.createViewAnimator(container,
                    ViewAnimations.AnimatedProperty.ALPHA, 1, 0, alphaTime);
            // The group is set INVISIBLE first, so it keeps its space while its height collapses.
            // When the collapse ends it becomes GONE and its height is reset to wrap-content,
            // which lets a later show measure its natural height again.
            alphaAnimator.setEndCallback(() -> {
                container.setVisibility(View.INVISIBLE);
                PropertyAnimator heightAnimator = ViewAnimations.createViewAnimator(container,
                        ViewAnimations.AnimatedProperty.HEIGHT, containerHeight, 0, animTime);
                heightAnimator.setEndCallback(() -> {
                    container.setVisibility(View.GONE);
                    ViewAnimations.setWrapContentHeight(container);
                });
                if (draggableImageButton != null)
                    draggableImageButton.setTranslationY(0);
                if (targetContainer != null) {
                    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) targetContainer.getLayoutParams();
                    // The panel drops by the group's height. Example: extraMargin 40 and
                    // containerHeight 120 give 40 - 120 = -80. With checkRoute, an active route
                    // and a density of 2.0, a further 120 is taken off, giving -200.
                    int newValue = extraMargin - containerHeight;
                    // Because of short-circuit evaluation, getExtraBottomOffset, which can clear
                    // the driver-found flag, is called only when checkRoute is true and a route is
                    // active.
                    if (checkRoute && OrderManager.getInstance().isRouteActive())
                        newValue -= getExtraBottomOffset();
                    // If the margin is already at the target, no margin animation is started,
                    // which avoids restarting the button and panel slide.
                    if (layoutParams.bottomMargin != newValue) {
                        targetContainer.setTranslationY(0);
                        animateBottomMargin(draggableImageButton, targetContainer, layoutParams, newValue, animTime);
                    }
                }
                // The collapse starts right after the margin animation. Both use animTime, so the
                // panel settles as the group reaches zero.
                heightAnimator.animate();
            });
            alphaAnimator.animate();
        } else if (OrderManager.getInstance().isPanelShiftRequired()) {
            if (draggableImageButton != null)
                draggableImageButton.setTranslationY(0);
            if (targetContainer != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) targetContainer.getLayoutParams();
                int newValue = extraMargin - containerHeight;
                if (layoutParams.bottomMargin != newValue) {
                    int targetValue = OrderManager.getInstance().isRouteActive() ? newValue - getExtraBottomOffset() : newValue;
                    targetContainer.setTranslationY(0);
                    animateBottomMargin(draggableImageButton, targetContainer, layoutParams, targetValue, animTime);
                }
            }
        }
    }

    /**
     * The container starts from the content's measured height rather than its own current height,
     * and collapses to 0 while the content fades out. endCallback belongs to the collapse, so it
     * fires when the height reaches zero.
     */
    static void collapseWithFade(View container, View content, PropertyAnimator.EndCallback endCallback, int animTime) {
        int contentHeight = ViewAnimations.measureHeight(content);
        PropertyAnimator collapseAnimator = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.HEIGHT, contentHeight, 0, animTime);
        PropertyAnimator fadeAnimator = new PropertyAnimator(content, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, animTime);

        collapseAnimator.setEndCallback(endCallback);
        fadeAnimator.animate();
        collapseAnimator.animate();
    }

    /**
     * The alpha is reset on the content, and the fade-in runs on the content too. The container
     * height grows to the content's last measured height, which is 0 if the content was never
     * measured.
     */
    static void fadeInAndGrow(View container, View content, PropertyAnimator.EndCallback endCallback, int animTime) {
        int contentHeight = content.getMeasuredHeight();
        content.setAlpha(0);
        PropertyAnimator fadeAnimator = new PropertyAnimator(content, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, animTime);
        // Although the variable is named collapseAnimator, it grows the container from 0 upward.
        // endCallback fires when that growth ends, not when the fade ends.
        PropertyAnimator collapseAnimator = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.HEIGHT, 0, contentHeight, animTime);
        collapseAnimator.setEndCallback(endCallback);
        fadeAnimator.animate();
        collapseAnimator.animate();
    }

    /**
     * The only animation this method runs is a fade of the container from fully opaque to
     * transparent. Every later step is handed to ViewTransitionAction, which runs as the fade's
     * end callback and receives the views, heights, flags and margins passed in.
     */
    static void fadeInAndShow(View container, View content, View shadowView, View[] controls,
                              View target_container, DraggableImageButton buttonView, View panelView,
                              int panelMargin, PropertyAnimator.EndCallback endCallback,
                              int target_panel_height, int animTime, boolean is_xsacale,
                              boolean is_normal_state, int extraMargin) {
        // The container is forced to be opaque and visible, so the fade always starts from a fully
        // shown state.
        if (container.getAlpha() != 1)
            container.setAlpha(1);
        if (container.getVisibility() != View.VISIBLE)
            container.setVisibility(View.VISIBLE);
        // The laid-out height is captured before the fade and passed to ViewTransitionAction as
        // contentHeight.
        int contentHeight = container.getHeight();
        PropertyAnimator animator = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, animTime);
        animator.setEndCallback(new ViewTransitionAction(container, controls, contentHeight, target_panel_height, content, panelMargin, shadowView,
                endCallback, is_xsacale, buttonView, target_container, extraMargin, panelView, is_normal_state));

        animator.animate();
    }

    /**
     * Swaps the menu container's content for the crew-groups view. The container's height animates
     * from its current height, less the groups title container, to the next content's height. At
     * the same time the current content fades out and the groups title fades in. Depending on
     * selected, the title or the start menu's first child also animates its height.
     */
    static void animateCrewGroupsMenu(View container, View content, View curr_content, MenuSelectCrewGroupsView groupsTitle,
                                      View groupsTabs, View groupsTitleCont,
                                      View startMenuView, PropertyAnimator.EndCallback endCallback,
                                      PropertyAnimator.StartCallback startCallback, boolean show_additional_group,
                                      boolean selected, int animTime) {

        // The address view is refreshed before any measuring, so nextContentHeight reflects its
        // current rows.
        if (content instanceof MenuSelectAddressesView) {
            ((MenuSelectAddressesView) content).refreshLayout();
        }

        int menuHeight = container.getMeasuredHeight();
        int hideAdditionalButtonsHeight = ViewAnimations.measureHeight(groupsTitleCont);
        // This value is the start, not the end, of the container animation below. Example: a
        // container measuring 500 with a title container measuring 80 starts at 420 and animates
        // to nextContentHeight.
        int targetMenuHeight = menuHeight - hideAdditionalButtonsHeight;
        int nextContentHeight = ViewAnimations.measureHeight(content);

        PropertyAnimator crewGroupsContAnim = null;
        PropertyAnimator crewGroupsAlphaAnim = null;
        PropertyAnimator crewGroupsAnim = null;
        if (groupsTitle != null) {
            groupsTitle.setVisibility(View.VISIBLE);
            if (selected) {
                // When the groups are selected, the title is grown from 0 only if its measured
                // height differs from its original height, or if the start menu measures nothing.
                // The target is the larger of the original and measured heights, so a title
                // squeezed by an earlier collapse still returns to full size.
                if (groupsTitle.getMeasuredHeight() != groupsTitle.getViewOriginalHeight() || ViewAnimations.measureHeight(startMenuView) == 0) {
                    ViewAnimations.setWrapContentHeight(startMenuView);
                    int targetGroupsHeight = Math.max(groupsTitle.getViewOriginalHeight(), ViewAnimations.measureHeight(groupsTitle));
                    crewGroupsContAnim = new PropertyAnimator(groupsTitle, ViewAnimations.AnimatedProperty.HEIGHT,
                            0, targetGroupsHeight, animTime);
                    // Resetting to wrap-content after the grow lets the title follow later content
                    // changes instead of staying at a fixed pixel height.
                    crewGroupsContAnim.setEndCallback(() -> ViewAnimations.setWrapContentHeight(groupsTitle));
                }
            } else {
                if (startMenuView != null) {
                    if (startMenuView.getHeight() != ViewGroup.LayoutParams.WRAP_CONTENT) {
                        ViewAnimations.setWrapContentHeight(startMenuView);
                        // When the groups are not selected, the start menu's first child collapses
                        // from its measured height to 0 and then becomes GONE. A child that
                        // already measures 0 gets no animator.
                        if (startMenuView instanceof ViewGroup) {
                            ViewGroup parent = (ViewGroup) startMenuView;
                            if (parent.getChildCount() > 0) {
                                View fictionView = parent.getChildAt(0);
                                if (fictionView != null) {
                                    int height = ViewAnimations.measureHeight(fictionView);
                                    if (height != 0) {
                                        crewGroupsAnim = new PropertyAnimator(fictionView, ViewAnimations.AnimatedProperty.HEIGHT,
                                                height, 0, animTime);
                                        crewGroupsAnim.setEndCallback(() -> {
                                            fictionView.setVisibility(View.GONE);
                                            ViewAnimations.setWrapContentHeight(fictionView);
                                        });
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // In both branches the title is made transparent before its fade-in is built, so the
            // fade starts from zero opacity and not from any leftover alpha.
            groupsTitle.setAlpha(0);
            crewGroupsAlphaAnim = new PropertyAnimator(groupsTitle, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, animTime);
        }

        PropertyAnimator additionalGroupAnimHeight = null;
        // The additional group grows only if the first child of groupsTitleCont is a
        // MenuTabsAndButtonView. It grows from 0 to that view's stored buttons height, then goes
        // back to wrap-content.
        if (show_additional_group && groupsTitleCont instanceof ViewGroup) {
            ViewGroup layout = (ViewGroup) groupsTitleCont;
            if (layout.getChildCount() > 0) {
                View view = layout.getChildAt(0);
                if (view instanceof MenuTabsAndButtonView) {
                    MenuTabsAndButtonView button_view = (MenuTabsAndButtonView) view;
                    button_view.getAdditionalGroup().setVisibility(View.VISIBLE);
                    additionalGroupAnimHeight = new PropertyAnimator(button_view.getAdditionalGroup(), ViewAnimations.AnimatedProperty.HEIGHT,
                            0, button_view.getButtonsViewHeight(), animTime);
                    additionalGroupAnimHeight.setEndCallback(() -> ViewAnimations.setWrapContentHeight(button_view.getAdditionalGroup()));
                }
            }
        }

        PropertyAnimator contentAnim = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.HEIGHT,
                targetMenuHeight, nextContentHeight, animTime);
        // The group tabs are shown only after the container has reached its new height, and
        // endCallback runs after that.
        contentAnim.setEndCallback(() -> {
            groupsTabs.setVisibility(View.VISIBLE);
            if (endCallback != null)
                endCallback.onFinished();
        });

        PropertyAnimator contentAnimAlpha = new PropertyAnimator(curr_content,
                ViewAnimations.AnimatedProperty.ALPHA, 1, 0, animTime);

        // startCallback runs synchronously before any animator starts, so it can still change
        // views before the first frame.
        if (startCallback != null)
            startCallback.start();

        // All animators here share animTime. Their start order only decides which one is updated
        // first on each frame.
        if (additionalGroupAnimHeight != null)
            additionalGroupAnimHeight.animate();
        if (crewGroupsContAnim != null)
            crewGroupsContAnim.animate();
        if (crewGroupsAlphaAnim != null)
            crewGroupsAlphaAnim.animate();
        if (crewGroupsAnim != null)
            crewGroupsAnim.animate();
        contentAnimAlpha.animate();
        contentAnim.animate();
    }

    /**
     * Shows the additional button group. The group grows, then fades in, and the order panel is
     * raised by the group's height. Extra steps apply when the order can be cancelled.
     */
    static void showAdditionalGroup(MenuTabsAndButtonView buttonView, View targetContainer, DraggableImageButton draggableImageButton,
                                    int animTime, int alphaTime, int extraMargin) {
        View container = buttonView.getAdditionalGroup();
        boolean isAutoCreated = OrderManager.getInstance().isAutoCreated();
        ViewGroup.MarginLayoutParams layoutParams = null;
        int newValue = 0;
        // The stored buttons height is used when it is set. A value of 0 falls back to measuring
        // the group itself.
        int initialTargetHeight = buttonView.getButtonsViewHeight() != 0 ?
                buttonView.getButtonsViewHeight()
                :
                ViewAnimations.measureHeight(buttonView.getAdditionalGroup());

        // This path runs only while the group is not visible and the order was auto-created. Both
        // the button view and its parent are switched to wrap-content, so they can grow along with
        // the group.
        if (container.getVisibility() != View.VISIBLE && isAutoCreated) {
            ViewAnimations.setWrapContentHeight(buttonView);
            ViewAnimations.setWrapContentHeight((View) buttonView.getParent());
            container.setVisibility(View.VISIBLE);
            PropertyAnimator animator = ViewAnimations.createViewAnimator(container,
                    ViewAnimations.AnimatedProperty.HEIGHT, 0, initialTargetHeight, animTime);
            // The fade-in is chained after the height growth, so the buttons appear only once
            // their full space is open.
            animator.setEndCallback(() -> {
                ViewAnimations.setWrapContentHeight(container);
                container.setAlpha(0);
                ViewAnimations.createViewAnimator(container, ViewAnimations.AnimatedProperty.ALPHA,0, 1, alphaTime).animate();
            });
            animator.animate();
            if (draggableImageButton != null)
                draggableImageButton.setTranslationY(0);
            // Both early returns leave the group animation already running. They only skip moving
            // the panel.
            if (targetContainer == null)
                return;
            layoutParams = (ViewGroup.MarginLayoutParams) targetContainer.getLayoutParams();
            newValue = extraMargin + initialTargetHeight;
            if (layoutParams.bottomMargin == newValue)
                return;

            targetContainer.setTranslationY(0);
            // For a cancellable order, OrderManager is told to hide the order view, and the route
            // offset is added when a route is active. Example: extraMargin 40 plus a height of 120
            // gives 160. With an active route at a density of 2.0 it becomes 280.
            if (OrderManager.getInstance().isCancelable()) {
                OrderManager.getInstance().setVisible(false);
                if (OrderManager.getInstance().isRouteActive())
                    newValue = newValue + getExtraBottomOffset();
            }
        } else {
            if (container.getAlpha() == 1 || !isAutoCreated)
                return;
            if (container.getVisibility() == View.VISIBLE)
                return;
            ViewAnimations.createViewAnimator(container, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, alphaTime).animate();
            if (draggableImageButton != null)
                draggableImageButton.setTranslationY(0);
            if (targetContainer == null)
                return;
            layoutParams = (ViewGroup.MarginLayoutParams) targetContainer.getLayoutParams();
            newValue = extraMargin + initialTargetHeight;
            if (layoutParams.bottomMargin == newValue)
                return;
            targetContainer.setTranslationY(0);
            if (OrderManager.getInstance().isCancelable()) {
                OrderManager.getInstance().setVisible(false);
                if (OrderManager.getInstance().isRouteActive())
                    newValue = newValue + getExtraBottomOffset();
            }
        }

        // The margin slide uses alphaTime rather than animTime, so its length matches the fade
        // rather than the height growth.
        animateBottomMargin(draggableImageButton, targetContainer, layoutParams, newValue, alphaTime);
    }

    /**
     * Returns the extra panel offset used while a route is active. If the driver-found flag is
     * set, it clears that flag and returns 0. The call therefore has a side effect: two calls in a
     * row can return 0 and then the full offset.
     */
    static int getExtraBottomOffset() {
        if (OrderManager.getInstance().isDriverFound()) {
            OrderManager.getInstance().setDriverFound(false);
            return 0;
        }
        DisplayMetrics displaymetrics = TaxophoneApplication.instance().getResources().getDisplayMetrics();
        // Converts 60 density-independent units to pixels and truncates the result. Example: a
        // density of 2.625 gives 157.5, which becomes 157.
        return (int) ( 60 * displaymetrics.density);
    }

    static void showArrivalAddresses(View container, View groupTitle, View startMenuView,
                                     View[] controls, int targetMenuHeight, int nextMenuHeight,
                                     View targetContainer, DraggableImageButton draggableImageButton,
                                     PropertyAnimator.EndCallback endCallback, int animTime,
                                     int alphaTime, boolean needMove, int extraMargin) {
        // The container is set INVISIBLE, so it takes up layout space while its height grows from
        // 0 but shows nothing until the fade-in.
        container.setVisibility(View.INVISIBLE);
        PropertyAnimator heightAnimator = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.HEIGHT, 0, targetMenuHeight, animTime);
        PropertyAnimator groupTitleAnim = new PropertyAnimator(groupTitle, ViewAnimations.AnimatedProperty.HEIGHT,
                groupTitle.getHeight(), nextMenuHeight, animTime);
        PropertyAnimator heightAnim2 = new PropertyAnimator(startMenuView, ViewAnimations.AnimatedProperty.HEIGHT,
                startMenuView.getHeight(), nextMenuHeight, animTime);
        // The start menu's parent starts from the start menu's height, not its own. It ends at
        // nextMenuHeight together with the start menu and the group title.
        PropertyAnimator heightAnim3 = new PropertyAnimator(((View)startMenuView.getParent()), ViewAnimations.AnimatedProperty.HEIGHT,
                startMenuView.getHeight(), nextMenuHeight, animTime);

        // The reveal is tied to the parent's animation. The parent goes back to wrap-content, the
        // container becomes visible at alpha 0 and refreshes if it holds arrival addresses, then
        // it fades in over alphaTime. Controls are shown, and endCallback runs, only when that
        // fade ends.
        heightAnim3.setEndCallback(() -> {
            ViewAnimations.setWrapContentHeight(((View)startMenuView.getParent()));
            container.setVisibility(View.VISIBLE);
            container.setAlpha(0);
            if (container instanceof ArrivalAddressViews)
                ((ArrivalAddressViews)container).refresh();

            PropertyAnimator alpha_anim = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, alphaTime);
            alpha_anim.animate();
            alpha_anim.setEndCallback(() -> {
                if (controls != null
                        && controls.length > 0) {
                    for (View control : controls) {
                        if (control != null)
                            control.setVisibility(View.VISIBLE);
                    }
                }
                if (endCallback != null)
                    endCallback.onFinished();
            });
        });

        if (needMove) {
            if (draggableImageButton != null)
                draggableImageButton.setTranslationY(0);
            if (targetContainer != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) targetContainer.getLayoutParams();
                // The panel rises by the new menu height. Example: extraMargin 40 and
                // targetMenuHeight 300 give 340. For a cancellable order the order view is hidden
                // even when the margin is already at that value.
                int newValue = extraMargin + targetMenuHeight;
                if (OrderManager.getInstance().isCancelable())
                    OrderManager.getInstance().setVisible(false);
                if (layoutParams.bottomMargin != newValue) {
                    targetContainer.setTranslationY(0);
                    animateBottomMargin(draggableImageButton, targetContainer, layoutParams, newValue, animTime);
                }
            }
        }

        // The four height animators start together and share animTime. The fade-in is chained
        // after them.
        heightAnimator.animate();
        groupTitleAnim.animate();
        heightAnim2.animate();
        heightAnim3.animate();
    }

    /**
     * Moves the main menu to a new height while groups, additional buttons and the groups margin
     * are shown or hidden according to the flags. availableHeight starts at targetMenuHeight. Each
     * piece that will take space outside the menu is subtracted from it, and each piece that will
     * disappear is added back. The result is where the menu animation ends.
     */
    static void animateMenuTransition(View mainMenu, View menuButtons, View startMenuView,
                                      MenuTabsAndButtonView buttonView, View fillView,
                                      MenuSelectCrewGroupsView groupsTitle, View groupsMargin, View groupsTabs,
                                      View groupsMarginCont, PropertyAnimator.EndCallback endCallback,
                                      boolean showGroups, boolean hide_groups,
                                      boolean hideAdditionalButtons, boolean showAdditionalButtons,
                                      boolean needFillView, boolean removeGroupsView, boolean block_button_and_tab,
                                      boolean addGroupsMargin, boolean change_buttons_mode, int targetMenuHeight,
                                      int animTime) {
        int startMenuHeight = mainMenu.getMeasuredHeight();
        // The fill view's measured height is removed only when change_buttons_mode is set.
        // Otherwise nothing is taken off here.
        int hideAdditionalButtonsHeight = change_buttons_mode ? ViewAnimations.measureHeight(fillView) : 0;
        int availableHeight = targetMenuHeight - hideAdditionalButtonsHeight;
        // The start menu's laid-out height is used when it is above 0. Before layout, the button
        // view's measured height is used instead.
        if (showGroups) {
            if (startMenuView.getHeight() > 0)
                availableHeight -= startMenuView.getHeight();
            else
                availableHeight -= ViewAnimations.measureHeight(buttonView);
        }
        if (!hideAdditionalButtons && showGroups)
            availableHeight -= Math.max(groupsTitle.getViewOriginalHeight(), ViewAnimations.measureHeight(groupsTitle));

        PropertyAnimator menuButtonsHeight = null;
        PropertyAnimator menuButtonsAlpha = null;
        if (groupsTitle != null) {
            // the groups tabs are animated instead of the title when present
            View groupsView = groupsTabs != null ? groupsTabs : groupsTitle;
            // The groups view collapses and fades out only if it has some height, either laid out
            // or measured. It becomes GONE at the end, so it no longer takes space.
            if (hideAdditionalButtons) {
                if (groupsView.getHeight() != 0 || ViewAnimations.measureHeight(groupsView) != 0) {
                    ViewAnimations.setWrapContentHeight(groupsMarginCont);
                    menuButtonsHeight = new PropertyAnimator(groupsView,
                            ViewAnimations.AnimatedProperty.HEIGHT, ViewAnimations.measureHeight(groupsView),
                            0, animTime);
                    menuButtonsHeight.setEndCallback(() -> groupsView.setVisibility(View.GONE));
                    groupsView.setAlpha(1);
                    menuButtonsAlpha = new PropertyAnimator(groupsView,
                            ViewAnimations.AnimatedProperty.ALPHA, 1, 0,
                            animTime);
                }
            } else if (showAdditionalButtons) {
                groupsView.setVisibility(View.VISIBLE);
                menuButtonsHeight = new PropertyAnimator(groupsView,
                        ViewAnimations.AnimatedProperty.HEIGHT,
                        0, ViewAnimations.measureHeight(groupsTitle),
                        animTime);
                menuButtonsHeight.setEndCallback(() -> groupsView.setVisibility(View.VISIBLE));
                groupsView.setAlpha(0);
                menuButtonsAlpha = new PropertyAnimator(groupsView,
                        ViewAnimations.AnimatedProperty.ALPHA, 0, 1,
                        animTime);
            }
        }

        PropertyAnimator additionalButtonsContainerAlpha = null;
        PropertyAnimator additionalButtonsContainerHeight = null;
        // The additional group grows from 0 to the stored buttons height while fading in. That
        // height is taken from the menu's available space.
        if (needFillView) {
            buttonView.getAdditionalGroup().setVisibility(View.VISIBLE);
            additionalButtonsContainerHeight = new PropertyAnimator(buttonView.getAdditionalGroup(), ViewAnimations.AnimatedProperty.HEIGHT,
                    0, buttonView.getButtonsViewHeight(), animTime);
            additionalButtonsContainerHeight.setEndCallback(() -> ViewAnimations.setWrapContentHeight(buttonView.getAdditionalGroup()));
            buttonView.getAdditionalGroup().setAlpha(0);
            additionalButtonsContainerAlpha = new PropertyAnimator(buttonView.getAdditionalGroup(), ViewAnimations.AnimatedProperty.ALPHA,
                    0, 1, animTime);

            availableHeight -= buttonView.getButtonsViewHeight();
        }

        PropertyAnimator additionalGroupHeight = null;
        PropertyAnimator additionalGroupAlpha = null;
        // The group collapses from its measured height to 0 and fades out. Its height is added
        // back when showGroups, addGroupsMargin or block_button_and_tab is true. The condition
        // reduces to these three flags, because block_button_and_tab on its own already passes.
        if (hide_groups) {
            ViewAnimations.setWrapContentHeight(startMenuView);
            int heightNewValue = ViewAnimations.measureHeight(buttonView.getAdditionalGroup());
            additionalGroupHeight = new PropertyAnimator(buttonView.getAdditionalGroup(),
                    ViewAnimations.AnimatedProperty.HEIGHT, heightNewValue,
                    0, animTime);
            additionalGroupHeight.setEndCallback(() -> buttonView.getAdditionalGroup().setVisibility(View.GONE));
            additionalGroupAlpha = new PropertyAnimator(buttonView.getAdditionalGroup(),
                    ViewAnimations.AnimatedProperty.ALPHA, 1, 0, animTime);

            // добавляем высоту меню кнопок так как она скроется и не учтется в расчетах
            if (showGroups && !block_button_and_tab
                    || addGroupsMargin || block_button_and_tab)
                availableHeight += heightNewValue;
        } else if (removeGroupsView) {
            ViewAnimations.setWrapContentHeight(startMenuView);
            // The group is brought back only when it is not shown. It grows from its current
            // height to its measured height.
            if (!buttonView.getAdditionalGroup().isShown()) {
                buttonView.getAdditionalGroup().setVisibility(View.VISIBLE);
                int heightNewValue = ViewAnimations.measureHeight(buttonView.getAdditionalGroup());
                additionalGroupHeight = new PropertyAnimator(buttonView.getAdditionalGroup(),
                        ViewAnimations.AnimatedProperty.HEIGHT, buttonView.getAdditionalGroup().getHeight(),
                        heightNewValue, animTime);
                int startMenuViewHeight = startMenuView.getHeight();
                // The group's height is taken from the menu only when the start menu is less than
                // 1.5 times the group's height. Example: 150 / 120 = 1.25 subtracts it, while 200
                // / 120 ≈ 1.67 does not. The zero check skips the ratio when the group measures
                // nothing.
                if (heightNewValue != 0 && (double) startMenuViewHeight / (double) heightNewValue < 1.5)
                    availableHeight -= heightNewValue;
            }
            // The fade-in is added only if the group is not already fully opaque.
            if (buttonView.getAdditionalGroup().getAlpha() != 1)
                additionalGroupAlpha = new PropertyAnimator(buttonView.getAdditionalGroup(),
                        ViewAnimations.AnimatedProperty.ALPHA, 0, 1, animTime);
        }

        PropertyAnimator groupsTitleAnim = null;
        if (!showGroups && groupsTitle != null) {
            groupsTitleAnim = new PropertyAnimator(groupsTitle,
                    ViewAnimations.AnimatedProperty.ALPHA, 1, 0, animTime);
            // Alpha goes back to 1 after the fade-out ends, so the title is opaque again for the
            // next time it is shown.
            groupsTitleAnim.setEndCallback(() -> groupsTitle.setAlpha(1));
        }

        PropertyAnimator amCont = null;
        // The margin container grows only when it currently measures 0, groups are being shown and
        // the buttons are not being hidden. It grows to the same larger-of-original-or-measured
        // title height used above.
        if (groupsMarginCont != null
                && groupsMarginCont.getMeasuredHeight() == 0
                && groupsTitle != null && !hideAdditionalButtons && showGroups) {
            int groupHeight = Math.max(groupsTitle.getViewOriginalHeight(), ViewAnimations.measureHeight(groupsTitle));
            amCont = new PropertyAnimator(groupsMarginCont, ViewAnimations.AnimatedProperty.HEIGHT,
                    groupsMarginCont.getMeasuredHeight(), groupHeight, animTime);
        }
        groupsMargin.setVisibility(View.GONE);
        // Density is truncated before it is multiplied. Example: a density of 2.75 becomes 2,
        // giving 10 pixels rather than 13.
        int plus_height = 5 * (int) TaxophoneApplication.instance().getResources().getDisplayMetrics().density;
        // The menu starts plus_height above its measured height and ends at availableHeight.
        // endCallback fires when this resize finishes.
        PropertyAnimator menuAnim = new PropertyAnimator(mainMenu, ViewAnimations.AnimatedProperty.HEIGHT,
                plus_height + startMenuHeight, availableHeight, animTime);
        menuAnim.setEndCallback(endCallback);

        PropertyAnimator contAmin = new PropertyAnimator(menuButtons,
                ViewAnimations.AnimatedProperty.ALPHA, 1, 0, animTime);
        // Every optional animator is started only if its flag built it. The menu buttons fade and
        // the menu resize always run, and they start last.
        if (additionalGroupHeight != null)
            additionalGroupHeight.animate();
        if (additionalGroupAlpha != null)
            additionalGroupAlpha.animate();
        if (menuButtonsHeight != null)
            menuButtonsHeight.animate();
        if (menuButtonsAlpha != null)
            menuButtonsAlpha.animate();
        if (additionalButtonsContainerHeight != null)
            additionalButtonsContainerHeight.animate();
        if (additionalButtonsContainerAlpha != null)
            additionalButtonsContainerAlpha.animate();
        if (amCont != null)
            amCont.animate();
        if (groupsTitleAnim != null)
            groupsTitleAnim.animate();
        contAmin.animate();
        menuAnim.animate();
    }

    /**
     * Hides the container and its controls at once, then collapses the container to 0. Meanwhile
     * the content, the shadow view and the shadow's parent move to targetHeight. If needMove is
     * set, the panel margin drops by startHeight.
     */
    static void collapseContainer(View container, View[] controls, int startHeight, int animTime,
                                  View content, int targetHeight, View shadowView,
                                  PropertyAnimator.EndCallback endCallback, boolean needMove,
                                  DraggableImageButton draggableImageButton, View targetContainer,
                                  int extraMargin, View panelView, boolean checkAdditionalGroup) {
        // INVISIBLE keeps the container's space during the collapse, so nearby views move only as
        // its height shrinks.
        container.setVisibility(View.INVISIBLE);
        if (controls != null && controls.length > 0) {
            for (View control : controls) {
                if (control != null)
                    control.setVisibility(View.INVISIBLE);
            }
        }
        PropertyAnimator heightAnimator = new PropertyAnimator(container, ViewAnimations.AnimatedProperty.HEIGHT, startHeight, 0, animTime);
        PropertyAnimator contentAnimator = new PropertyAnimator(content, ViewAnimations.AnimatedProperty.HEIGHT,
                content.getHeight(), targetHeight, animTime);
        View parent = (View) shadowView.getParent();
        // The parent starts from the shadow view's height, not its own, so the parent and the
        // shadow animate over the same range.
        PropertyAnimator parentAnimator = new PropertyAnimator(parent, ViewAnimations.AnimatedProperty.HEIGHT,
                shadowView.getHeight(), targetHeight, animTime);
        PropertyAnimator shadowAnimator = new PropertyAnimator(shadowView, ViewAnimations.AnimatedProperty.HEIGHT,
                shadowView.getHeight(), targetHeight, animTime);
        // When the shadow finishes, the parent and the shadow both go back to wrap-content, and
        // only then does endCallback run.
        shadowAnimator.setEndCallback(() -> {
            ViewAnimations.setWrapContentHeight(parent);
            ViewAnimations.setWrapContentHeight(shadowView);
            if (endCallback != null)
                endCallback.onFinished();
        });

        if (needMove) {
            if (draggableImageButton != null)
                draggableImageButton.setTranslationY(0);
            if (targetContainer != null) {
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) targetContainer.getLayoutParams();
                // Example: extraMargin 40 and startHeight 300 give -260. If the extra check below
                // passes at a density of 2.0, the target becomes -380.
                int newValue = extraMargin - startHeight;
                MenuTabsAndButtonView buttonView = null;
                if (panelView instanceof MenuTabsAndButtonView)
                    buttonView = (MenuTabsAndButtonView) panelView;
                // The route offset is taken off only when checkAdditionalGroup is set, the order
                // was auto-created, panelView is a MenuTabsAndButtonView, and its additional
                // group's laid-out height is above 25.
                if (checkAdditionalGroup && OrderManager.getInstance().isAutoCreated() && buttonView != null
                        && buttonView.getAdditionalGroup().getHeight() > 25)
                    newValue -= getExtraBottomOffset();
                if (layoutParams.bottomMargin != newValue) {
                    targetContainer.setTranslationY(0);
                    animateBottomMargin(draggableImageButton, targetContainer, layoutParams, newValue, animTime);
                }
            }
        }

        // All four height animators share animTime. Only the shadow animator carries the end work.
        heightAnimator.animate();
        contentAnimator.animate();
        parentAnimator.animate();
        shadowAnimator.animate();
    }
}

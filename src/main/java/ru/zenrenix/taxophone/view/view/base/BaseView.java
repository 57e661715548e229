package ru.zenrenix.taxophone.view.view.base;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Base of the app's custom views. Once attached and laid out the view is ready: the first time
 * setupView() runs, and every time updateView() brings the view up to date through the hooks
 * subclasses override: onShow (builds what the view shows, e.g. a pager's adapter), onBind,
 * onOrderStateUpdate, then refresh, which by default runs
 * refreshView, refreshViews, refreshState, reloadOrder, refreshContent (by default refreshItems)
 * and updateContent.
 * onViewShown() runs whenever a ready view becomes visible and reset() hands over to onViewReset().
 */
public abstract class BaseView extends CustomViewsControllerView {

    private boolean viewReady;
    private boolean viewSetUp;

    public BaseView(Context context) {
        super(context);
    }

    public BaseView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BaseView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onReady() {
        // Set before any hook runs so onLayout does not call onReady again while setupView or
        // updateView lays the view out.
        viewReady = true;
        if (!viewSetUp) {
            // Marked before setupView runs so a nested onReady cannot run it a second time.
            viewSetUp = true;
            setupView();
        }
        // Unlike setupView, this runs on every onReady call.
        updateView();
        if (isShown()) onViewShown();
    }

    /**
     * A view attached before its first layout gets ready here, once it has been laid out.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After the first layout this no longer calls onReady; any later call must come from the
        // superclass.
        if (!viewReady) onReady();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // The visibility may belong to an ancestor (changedView); isShown confirms the whole chain
        // is visible before onViewShown runs.
        if (viewReady && visibility == VISIBLE && isShown()) onViewShown();
    }

    /**
     * Brings the whole view up to date by running its content hooks in order.
     */
    public void updateView() {
        // onShow runs first because it builds what onBind, onOrderStateUpdate and refresh then
        // fill.
        onShow();
        onBind();
        onOrderStateUpdate();
        refresh();
    }

    /**
     * Redraws the view from its current data; by default runs refreshView, refreshViews,
     * refreshState, reloadOrder, refreshContent and updateContent.
     */
    public void refresh() {
        refreshView();
        refreshViews();
        refreshState();
        reloadOrder();
        refreshContent();
        updateContent();
    }

    /**
     * Returns the view to its initial state.
     */
    public void reset() {
        onViewReset();
    }

    /**
     * Called by the owner when it is resumed (and right after a map marker view is inflated):
     * brings the view up to date once it is ready for updates.
     */
    public void onViewResumed() {
        // isViewReady is not checked, so with the default isReadyForUpdates this updates a view
        // that has not yet been laid out.
        if (isReadyForUpdates()) updateView();
    }

    /**
     * Frees what the view holds (subscriptions, adapters) when its owner is done with it.
     */
    public void release() {
    }

    /**
     * Handles a back press inside the view; true when the view consumed it. Subclasses override
     * onBackPressed, handleBackPressed or handleBack.
     */
    public boolean onBackPressed() {
        // Overriding a higher level of this chain bypasses the levels below it.
        return handleBackPressed();
    }

    public boolean handleBackPressed() {
        return handleBack();
    }

    public boolean handleBack() {
        return false;
    }

    //region Hooks

    /**
     * Runs once, the first time the view is ready.
     */
    protected void setupView() {
    }

    protected void onOrderStateUpdate() {
    }

    protected void onBind() {
    }

    protected void refreshView() {
    }

    protected void refreshViews() {
    }

    protected void refreshState() {
    }

    protected void reloadOrder() {
    }

    protected void refreshContent() {
        refreshItems();
    }

    protected void refreshItems() {
    }

    public void updateContent() {
    }

    protected void onViewShown() {
    }

    protected void onViewReset() {
    }

    protected void onShow() {
    }

    //endregion

    //region State

    /**
     * True once the view has been attached and laid out.
     */
    protected boolean isViewReady() {
        return viewReady;
    }

    /**
     * isReady, isReadyToRefresh and isInitialized all report the same flag as isViewReady.
     */
    protected boolean isReady() {
        return isViewReady();
    }

    protected boolean isReadyToRefresh() {
        return isViewReady();
    }

    protected boolean isInitialized() {
        return isViewReady();
    }

    /**
     * True when onViewResumed may update the view. Views whose content does not depend on being
     * attached (a map marker drawn off screen) are always ready; subclasses that wait for
     * something, such as the map, override this.
     */
    protected boolean isReadyForUpdates() {
        return true;
    }

    /**
     * True while the view and all its ancestors are visible.
     */
    protected boolean isViewShown() {
        return isShown();
    }

    /**
     * These names all report isShown().
     */
    protected boolean isViewActive() {
        return isViewShown();
    }

    protected boolean isActive() {
        return isViewShown();
    }

    protected boolean isOpened() {
        return isViewShown();
    }

    protected boolean isMenuVisible() {
        return isViewShown();
    }

    protected boolean isDisplayed() {
        return isViewShown();
    }

    protected boolean shouldUseAnimations() {
        return getShouldUseAnimationsToReplaceViews();
    }

    //endregion
}

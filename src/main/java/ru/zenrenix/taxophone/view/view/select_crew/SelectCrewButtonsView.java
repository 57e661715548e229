/*
 * Provides the button bar of the crew-selection screen, with confirm, auto-search and cancel
 * buttons and an "open list" hint text. The constructor inflates the layout, finds the views,
 * loads the icons and wires the confirm and auto-search clicks. onViewReset sets the button texts,
 * wires the cancel click and recomputes the guidelines. Each click updates OrderManager or
 * CrewCache and then goes to the optional Listener. setOrderState and setConfirmVisible change
 * which views show, and updateGuidelines then moves the two guidelines according to how many
 * buttons are visible.
 */
package ru.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.transition.TransitionManager;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.dialogs.ConfirmMessageDialog;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.animation.ScreenLayoutHelper;
import ru.zenrenix.taxophone.utils.animation.ViewAnimations;
import ru.zenrenix.taxophone.view.activities.base.DialogActivity;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.ConstrainedTextView;
import ru.zenrenix.taxophone.view.view.order.model.CrewSortOrder;
import ru.zenrenix.taxophone.view.view.order.model.SheetState;

/**
 * Представление с кнопками управления заказом/списком экипажей.
 */
public class SelectCrewButtonsView extends BaseView {

    /**
     * Root of the inflated layout. updateGuidelines uses it as the scene root for its fade
     * transition.
     */
    private ConstraintLayout rootLayout;
    private View cancelOrderButton;
    private View confirmButton;
    private View autoSearchButton;
    private TextView openListText;
    /**
     * Start and end guidelines whose guidePercent updateGuidelines changes, so the button row
     * widens or narrows.
     */
    private Guideline startGuideline;
    private Guideline endGuideline;

    @Nullable
    private Listener listener;

    /**
     * Height of the hint text measured on its first global layout. It stays 0 until then.
     * setOrderState uses it as the animation value and getMessageInitialHeight exposes it.
     */
    private int messageInitialHeight;
    /**
     * Selects which CrewCache list hasAvailableCrews checks. It starts as NEAREST.
     */
    private CrewSortOrder filterState = CrewSortOrder.NEAREST;
    /**
     * Set by an auto-search click or by markSearchStarted. Nothing in this class sets it back to
     * false.
     */
    private boolean searchStarted;

    public SelectCrewButtonsView(Context context) {
        super(context);
        initViews();
    }

    public SelectCrewButtonsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    public SelectCrewButtonsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initViews();
    }

    //region BaseView

    @Override
    public void onViewReset() {
        // The button texts come first and updateGuidelines comes last, so the guideline
        // percentages reflect the visibility the buttons have at the end of the reset.
        setConfirmButtonText();
        setAutoSearchButtonText();
        setCancelButtonText();
        setupCancelButton();
        updateGuidelines();
    }

    //endregion

    private void initViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // attachToRoot is true, so the inflated children sit under this view and the findViewById
        // calls in findViews can reach them.
        inflater.inflate(R.layout.layout_select_crew_activity_buttons_view, this, true);

        // findViews must run first, because every later setup step dereferences the fields it
        // fills.
        findViews();
        loadButtonImages();
        setupConfirmButton();
        setupAutoSearchButton();
        setupOpenList();
    }

    private void findViews() {
        rootLayout = findViewById(R.id.root);

        cancelOrderButton = findViewById(R.id.cancel_order_button);
        confirmButton = findViewById(R.id.confirm_button);
        // Confirm starts gone and fully transparent. setConfirmVisible restores alpha 1 before
        // showing it, and setOrderState fades it through ScreenLayoutHelper.
        confirmButton.setVisibility(GONE);
        confirmButton.setAlpha(0f);

        autoSearchButton = findViewById(R.id.auto_search_button);

        openListText = findViewById(R.id.select_crew_open_list);

        startGuideline = findViewById(R.id.guideline_0);
        endGuideline = findViewById(R.id.guideline_1);
    }

    private void setupOpenList() {
        openListText.setText(R.string.select_crew_open_list);
        // The hint is VISIBLE but transparent, so it takes part in layout and gets a real measured
        // height.
        openListText.setAlpha(0f);
        openListText.setVisibility(VISIBLE);
        openListText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself at once, so only the first layout pass is handled.
                openListText.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                // The height is read while the hint is still VISIBLE. The branches below may then
                // set it GONE.
                messageInitialHeight = openListText.getMeasuredHeight();
                if (!CrewCache.getInstance().isFeatureSixEnabled()) {
                    openListText.setVisibility(View.GONE);
                } else {
                    // With the feature on, the hint shows only when OrderManager has no selected
                    // crew and the cache has crews.
                    openListText.setVisibility(OrderManager.getInstance().getCrew() == null && CrewCache.getInstance().hasCrews() ? View.VISIBLE : View.GONE);
                    openListText.setAlpha(1f);
                }
            }
        });
    }

    /**
     * Each button contains an order_button_image child. A missing button or image is skipped.
     */
    private void loadButtonImages() {
        if (confirmButton != null) {
            ImageView confirmButtonImage = confirmButton.findViewById(R.id.order_button_image);
            if (confirmButtonImage != null) {
                confirmButtonImage.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_confirm));
            }
        }

        if (autoSearchButton != null) {
            ImageView autoSearchButtonImage = autoSearchButton.findViewById(R.id.order_button_image);
            if (autoSearchButtonImage != null) {
                autoSearchButtonImage.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_auto_search));
            }
        }

        if (cancelOrderButton != null) {
            ImageView cancelOrderButtonImage = cancelOrderButton.findViewById(R.id.order_button_image);
            if (cancelOrderButtonImage != null) {
                cancelOrderButtonImage.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_order_cancel));
                // Only the cancel icon gets its padding enlarged, by a factor of 1.25.
                enlargePadding(cancelOrderButtonImage);
            }
        }
    }

    private void setupConfirmButton() {
        View orderButtonClickableBack = confirmButton.findViewById(R.id.order_button_clickable_back);
        if (orderButtonClickableBack != null) {
            // The click is set on the order_button_clickable_back child, not on the button view
            // itself.
            orderButtonClickableBack.setOnClickListener(this::onCallClick);
        }
    }

    private void onCallClick(View view) {
        // The order id is regenerated and the cache marked ready only when a listener exists. The
        // tracking event below is sent either way.
        if (listener != null) {
            OrderManager.getInstance().regenerateOrderId();
            CrewCache.getInstance().setReady(true);
            listener.onCallClicked();
        }

        TrackingFacade.getInstance().trackEvent("by_call_button");
    }

    private void setupAutoSearchButton() {
        View orderButtonClickableBack = autoSearchButton.findViewById(R.id.order_button_clickable_back);
        if (orderButtonClickableBack != null) {
            orderButtonClickableBack.setOnClickListener(this::onAutoSearchClick);
        }
    }

    private void onAutoSearchClick(View view) {
        // The search flag, the tracking event and clearing the selected crew happen even with no
        // listener. Regenerating the id happens only with one.
        searchStarted = true;
        TrackingFacade.getInstance().trackAutoSearch();
        OrderManager.getInstance().setCrew(null);
        if (listener != null) {
            OrderManager.getInstance().regenerateOrderId();
            listener.onAutoSearchClicked();
        }
    }

    private void setupCancelButton() {
        View orderButtonClickableBack = cancelOrderButton.findViewById(R.id.order_button_clickable_back);
        if (orderButtonClickableBack != null) {
            orderButtonClickableBack.setOnClickListener(this::onOrderButtonClick);
        }
    }

    private void onOrderButtonClick(View view) {
        // Passes two callbacks. On success, onOpenListRequested ends in onOrderRetry. On error,
        // onOrderError shows a dialog and logs the error.
        if (listener != null)
            listener.onCancelRequested(() -> onOpenListRequested(), error -> onOrderError(error));
    }

    private void onOpenListRequested() {
        if (listener != null)
            listener.onOrderRetry();
    }

    private void onOrderError(Throwable error) {
        showCancelOrderError();
        Logger.getInstance().logException(error);
    }

    private void showCancelOrderError() {
        ConfirmMessageDialog confirmDialog = new ConfirmMessageDialog();
        confirmDialog.setTitle(getContext().getString(R.string.dialog_about_unable_to_cancel_order_title));
        confirmDialog.setMessage(getContext().getString(R.string.dialog_about_unable_to_cancel_order_msg));
        confirmDialog.setPositiveText(getContext().getString(R.string.app_ok));
        // Requires the view's context to be a DialogActivity. The cast throws ClassCastException
        // for any other context.
        DialogActivity ctx = (DialogActivity) getContext();
        confirmDialog.showSafely(ctx.getSupportFragmentManager(), null, ctx);
    }

    private void enlargePadding(ImageView cancelOrderButtonImage) {
        // Each side is scaled and truncated: a padding of 8 px becomes (int) 10.0 = 10, and 7 px
        // becomes (int) 8.75 = 8.
        double coef = 1.25;
        cancelOrderButtonImage.setPadding(
                (int) (cancelOrderButtonImage.getPaddingLeft() * coef),
                (int) (cancelOrderButtonImage.getPaddingTop() * coef),
                (int) (cancelOrderButtonImage.getPaddingRight() * coef),
                (int) (cancelOrderButtonImage.getPaddingBottom() * coef));
        cancelOrderButtonImage.requestLayout();
    }

    //region Public API

    public void setFilterState(CrewSortOrder sortOrder) {
        // Only stored here. It takes effect the next time setOrderState calls hasAvailableCrews.
        filterState = sortOrder;
    }

    public void setOrderState(boolean isOrder, @Nullable SheetState sheetState) {
        // A null sheetState counts as not SINGLE_ITEM.
        boolean isSingleItem = sheetState != null && sheetState.equals(SheetState.SINGLE_ITEM);
        // Confirm fades in only when there is an order and the sheet shows a single item.
        // Otherwise it fades out.
        ScreenLayoutHelper.fadeVisibility(confirmButton, isOrder && isSingleItem, null);

        // With an order, a visible hint is animated and then hidden by hideOpenList, which also
        // updates the guidelines. Without an order, a hidden hint is brought back only if a
        // selectable crew exists.
        if (isOrder) {
            if (openListText.getVisibility() == View.VISIBLE) {
                ViewAnimations.animateToValue(openListText, messageInitialHeight, () -> {
                    hideOpenList();
                });
            }
        } else if (openListText.getVisibility() == View.GONE) {
            if (hasAvailableCrews()) {
                ViewAnimations.animateViewTranslation(openListText, messageInitialHeight, () -> {
                    resetOpenListAlpha();
                });
            }
        }
    }

    private void hideOpenList() {
        openListText.setVisibility(GONE);
        updateGuidelines();
    }

    private void resetOpenListAlpha() {
        openListText.setAlpha(1f);
        updateGuidelines();
    }

    private boolean hasAvailableCrews() {
        List<Crew> listToDisplay = null;
        // Maps the sort order to a CrewCache list. Any other value leaves the list null, and the
        // method returns false.
        if (filterState.equals(CrewSortOrder.NEAREST)) {
            listToDisplay = CrewCache.getInstance().getCrewsFiltered();
        } else if (filterState.equals(CrewSortOrder.MOST_RATED)) {
            listToDisplay = CrewCache.getInstance().getCrewsCopy();
        } else if (filterState.equals(CrewSortOrder.FAVOURITE)) {
            listToDisplay = CrewCache.getInstance().getCrewsWithoutDuplicates();
        }

        List<Crew> exceptBusyCrews = new ArrayList<>();
        if (listToDisplay != null && !listToDisplay.isEmpty()) {
            // Example: three crews where one is null and one is rejected by isCrewSelectable leave
            // one entry, so the result is true.
            for (Crew item : listToDisplay) {
                // Null entries are skipped; only crews that isCrewSelectable accepts are counted.
                if (item != null && OrderManager.getInstance().isCrewSelectable(item)) {
                    exceptBusyCrews.add(item);
                }
            }
            return !exceptBusyCrews.isEmpty();
        }
        return false;
    }

    public void markSearchStarted() {
        searchStarted = true;
    }

    public void setConfirmVisible(boolean visible) {
        // The alpha is reset because findViews left confirm at 0, which would otherwise keep it
        // invisible.
        if (confirmButton.getAlpha() != 1f) confirmButton.setAlpha(1f);

        confirmButton.setVisibility(visible ? VISIBLE : GONE);
        updateGuidelines();
    }

    public void setListener(@Nullable Listener listener) {
        this.listener = listener;
    }

    //endregion

    //region Helpers

    private void setConfirmButtonText() {
        if (confirmButton != null) {
            ConstrainedTextView confirmButtonText = confirmButton.findViewById(R.id.button_text);
            if (confirmButtonText != null) {
                // The string resource is lowercased before setLimitedText gets it.
                confirmButtonText.setLimitedText(getResources().getString(R.string.bottom_view_confirm_bnt_txt).toLowerCase());
            }
        }
    }

    private void setAutoSearchButtonText() {
        if (autoSearchButton != null) {
            ConstrainedTextView autoSearchText = autoSearchButton.findViewById(R.id.button_text);
            if (autoSearchText != null) {
                autoSearchText.setLimitedText(getResources().getString(R.string.select_crew_view_auto_search_button).toLowerCase());
            }
        }
    }

    private void setCancelButtonText() {
        if (cancelOrderButton != null) {
            ConstrainedTextView cancelOrderButtonText = cancelOrderButton.findViewById(R.id.button_text);
            if (cancelOrderButtonText != null) {
                cancelOrderButtonText.setLimitedText(getResources().getString(R.string.tariff_increased_dialog_cancel_btn).toLowerCase());
            }
        }
    }

    private void updateGuidelines() {
        // The delayed transition must start before the layout params change, so the guideline
        // moves animate with a 500 ms fade.
        Transition transition = new Fade().setDuration(500);
        TransitionManager.beginDelayedTransition(rootLayout, transition);

        ConstraintLayout.LayoutParams startParams = (ConstraintLayout.LayoutParams) startGuideline.getLayoutParams();
        float startPercent = getStartGuidelinePercent();
        // Params are reassigned only when the percent differs, which avoids a layout request when
        // nothing changes.
        if (startParams.guidePercent != startPercent) {
            startParams.guidePercent = startPercent;
            startGuideline.setLayoutParams(startParams);
        }

        ConstraintLayout.LayoutParams endParams = (ConstraintLayout.LayoutParams) endGuideline.getLayoutParams();
        float endPercent = getEndGuidelinePercent();
        if (endParams.guidePercent != endPercent) {
            endParams.guidePercent = endPercent;
            endGuideline.setLayoutParams(endParams);
        }
    }

    private float getEndGuidelinePercent() {
        // Example: exactly two visible buttons give 0.12 and 0.88, which is 76% of the width
        // between the guidelines. Any other count gives 0.07 and 0.93, which is 86%.
        if (hasTwoVisibleButtons()) {
            return 0.88f;
        } else {
            return 0.93f;
        }
    }

    private float getStartGuidelinePercent() {
        if (hasTwoVisibleButtons()) {
            return 0.12f;
        } else {
            return 0.07f;
        }
    }

    private boolean hasTwoVisibleButtons() {
        int visibleCount = 0;

        if (confirmButton.getVisibility() == VISIBLE) {
            visibleCount++;
        }

        if (autoSearchButton.getVisibility() == VISIBLE) {
            visibleCount++;
        }

        if (cancelOrderButton.getVisibility() == VISIBLE) {
            visibleCount++;
        }

        // Only exactly two counts. One or three visible buttons both fall back to the wider
        // layout.
        return visibleCount == 2;
    }

    //endregion

    public int getMessageInitialHeight() {
        return messageInitialHeight;
    }

    public View getOpenListTextView() {
        return openListText;
    }

    public boolean isSearchStarted() {
        return searchStarted;
    }

    public interface Listener {
        void onCallClicked();

        void onOrderRetry();

        void onAutoSearchClicked();

        /**
         * The callbacks use OrderStatusView types. This view passes lambdas that lead to
         * onOrderRetry or onOrderError.
         */
        void onCancelRequested(OrderStatusView.DialogCallback callback, OrderStatusView.ErrorCallback errorCallback);
    }
}

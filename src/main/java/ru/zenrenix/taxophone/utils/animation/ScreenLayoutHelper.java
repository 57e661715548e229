/*
 * Static helpers that move the main screen's panels between layouts. Some run PropertyAnimator or
 * TranslationAnimator animations on margins, widths, alpha and translations, and others set bottom
 * margins, positions and visibility directly. Switch bottom margins come from
 * getSwitchBottomMargin, which reads order, special-transport and crew-type state from their
 * managers on every call. So applySwitchMargin, applyMenuBottomMargin, getAvailableHeight and the
 * panel animations all use the value of that moment. Several methods come in mirrored pairs: slide
 * down and up, panels out and in, expand width and hide then resize. The paired methods use the
 * same offsets in reverse.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.res.Resources;
import android.view.View;
import android.widget.FrameLayout;

import androidx.constraintlayout.widget.ConstraintLayout;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.DraggableImageButton;
import ru.zenrenix.taxophone.view.view.PinView;
import ru.zenrenix.taxophone.view.view.PreScreenButtonsView;
import ru.zenrenix.taxophone.view.view.main_menu.MainActivityMenuView;

public class ScreenLayoutHelper {

    /**
     * Both offsets are read once when the class loads, so they keep the screen size of that
     * moment. negativeHalfScreenWidth is used as a bottom margin that pushes a view down by half
     * the screen width; a 1080 px wide screen gives -540.
     */
    private final static int negativeScreenHeight = -ScreenUtils.getScreenHeight();
    private final static int negativeHalfScreenWidth = -(ScreenUtils.getScreenWidth() / 2);

    /**
     * Fades marker and timer out. Once the marker fade ends, it animates the widths of view and
     * addressContainer together from i to i2. hideCallback may be null; when given, it runs when
     * the addressContainer width animation ends. Every step lasts 200 ms.
     */
    static void animateExpandWidth(View view, View marker, View timer, View addressInfoView, View exitToShiftContainer, View addressContainer, int i, int i2, PinView.HideCallback hideCallback) {
        PropertyAnimator createViewAnimator = ViewAnimations.createViewAnimator(marker, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 200);
        PropertyAnimator createViewAnimator2 = ViewAnimations.createViewAnimator(timer, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 200);
        PropertyAnimator createViewAnimator3 = ViewAnimations.createViewAnimator(addressInfoView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 200);
        PropertyAnimator createViewAnimator4 = ViewAnimations.createViewAnimator(exitToShiftContainer, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 200);
        PropertyAnimator createViewAnimator5 = ViewAnimations.createViewAnimator(view, ViewAnimations.AnimatedProperty.WIDTH, i, i2, 200);
        PropertyAnimator createViewAnimator6 = ViewAnimations.createViewAnimator(addressContainer, ViewAnimations.AnimatedProperty.WIDTH, i, i2, 200);
        createViewAnimator6.setEndCallback(() -> {
            if (hideCallback != null) {
                hideCallback.onAddressHidden();
            }
        });
        // Chaining on the marker fade makes the width change wait for the fade-out. The timer fade
        // and the optional fades run alongside it.
        createViewAnimator.setEndCallback(() -> {
            createViewAnimator5.onFinished();
            createViewAnimator6.onFinished();
        });
        // addressInfoView and exitToShiftContainer are faded only when visible and not fully
        // transparent, so a view that is already hidden is not run through a 1 to 0 fade again.
        if (addressInfoView.getVisibility() == View.VISIBLE && addressInfoView.getAlpha() != 0.0f) {
            createViewAnimator3.onFinished();
        }
        if (exitToShiftContainer.getVisibility() == View.VISIBLE && exitToShiftContainer.getAlpha() != 0.0f) {
            createViewAnimator4.onFinished();
        }
        createViewAnimator2.onFinished();
        createViewAnimator.onFinished();
    }

    /**
     * Only acts on views inside a FrameLayout; other layout params are left untouched. The params
     * are set back so the changed margin is applied on the next layout pass.
     */
    public static void resetBottomMargin(View view) {
        if (view.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            ((FrameLayout.LayoutParams) view.getLayoutParams()).bottomMargin = 0;
            view.setLayoutParams(view.getLayoutParams());
            view.requestLayout();
            view.invalidate();
        }
    }

    /**
     * Reverse of animateExpandWidth: fades view2 and view3 in, and only after view3 is visible widens
     * view and view4 from i to i2.
     */
    static void animateHideThenResize(View view, View view2, View view3, View view4, int i, int i2, PinView.HideCallback hideCallback) {
        PropertyAnimator createViewAnimator = ViewAnimations.createViewAnimator(view2, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 200);
        PropertyAnimator createViewAnimator2 = ViewAnimations.createViewAnimator(view3, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 200);
        createViewAnimator.onFinished();
        // view2 fades in alongside this fade. Only the end of view3's fade starts the width step,
        // so the widths change after view3 is fully shown.
        createViewAnimator2.setEndCallback(() -> {
            PropertyAnimator createViewAnimator3 = ViewAnimations.createViewAnimator(view, ViewAnimations.AnimatedProperty.WIDTH, i, i2, 200);
            PropertyAnimator createViewAnimator4 = ViewAnimations.createViewAnimator(view4, ViewAnimations.AnimatedProperty.WIDTH, i, i2, 200);
            createViewAnimator4.setEndCallback(() -> {
                if (hideCallback != null) {
                    hideCallback.onAddressHidden();
                }
            });
            createViewAnimator3.onFinished();
            createViewAnimator4.onFinished();
        });
        createViewAnimator2.onFinished();
    }

    /**
     * Translation is cleared so the margin alone decides the position. The view must sit in a
     * ConstraintLayout, since the params are cast without a check.
     */
    public static void applySmallBottomMargin(View view) {
        view.setTranslationY(0.0f);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.small_margin);
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    /**
     * Starts from a dimension resource, using the special-transport one when special transport is
     * active. It then subtracts fixed dp amounts, converted to pixels with the display density,
     * for each state that leaves out a control.
     */
    public static int getSwitchBottomMargin() {
        boolean isRouteActive = OrderManager.getInstance().isRouteActive();
        boolean isActive = SpecialTransportManager.getInstance().isActive();
        Resources resources = TaxophoneApplication.instance().getResources();
        float density = TaxophoneApplication.instance().getResources().getDisplayMetrics().density;
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
        boolean isPartnerType = selectedType != null && selectedType.isPartnerOrDelivery();
        int dimension = (int) resources.getDimension(isActive ? R.dimen.pre_main_switch_margin_bottom_sp_transport : R.dimen.pre_main_switch_button_margin_bottom);
        // 60 dp comes off when neither special transport nor a route is active, or whenever the
        // selected crew type is partner or delivery. At density 2.0 that is 120 px.
        if (!(isActive || isRouteActive) || isPartnerType) {
            dimension -= (int) (density * 60.0f);
        }
        // 65 dp comes off when sound is on and special transport is not active.
        if (OrderManager.getInstance().isSoundOn() && !isActive) {
            dimension -= (int) (65.0f * density);
        }
        // 90 dp comes off when no crew types are available for the current sound setting.
        if (!CrewTypeManager.getInstance().hasTypes(OrderManager.getInstance().isSoundOn())) {
            dimension -= (int) (90.0f * density);
        }
        // A last 60 dp comes off only when the order was auto-created, ordering is not allowed and
        // special transport is off. Example at density 2.0 with a 400 px base, nothing active,
        // sound on, types present and not auto-created: 400 - 120 - 130 = 150 px.
        return (!OrderManager.getInstance().isAutoCreated() || OrderManager.getInstance().isAllowedToOrder() || isActive) ? dimension : dimension - ((int) (density * 60.0f));
    }

    private static int getPreScreenSwitchBottomMargin() {
        // Fixed margin for the pre-screen layout. animatePanelsOut and animatePanelsIn move views
        // between it and getSwitchBottomMargin.
        return (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.pre_screen_switch_bottom_margin);
    }

    /**
     * Starts up to six 200 ms animations at once. view, view2, view3 and the optional view5 and
     * view6 are translated by their params, with view6 sharing translationParams3 so it moves with
     * view3. The optional view4 has its bottom margin animated from 0 to negativeHalfScreenWidth.
     * view4, view5 and view6 may each be null and are then skipped.
     */
    static void animateSlideDownPanels(View view, TranslationAnimator.TranslationParams translationParams, View view2, TranslationAnimator.TranslationParams translationParams2, View view3, TranslationAnimator.TranslationParams translationParams3, View view4, View view5, View view6, TranslationAnimator.TranslationParams translationParams4) {
        TranslationAnimator translationAnimator = new TranslationAnimator(view3, translationParams3, 200);
        TranslationAnimator translationAnimator2 = view6 != null ? new TranslationAnimator(view6, translationParams3, 200) : null;
        PropertyAnimator propertyAnimator = null;
        if (view4 != null) {
            // view4 is forced fully opaque so it stays visible while it slides off.
            if (view4.getAlpha() != 1.0f) {
                view4.setAlpha(1.0f);
            }
            propertyAnimator = ViewAnimations.createViewAnimator(view4, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, 0, negativeHalfScreenWidth, 200);
        }
        TranslationAnimator translationAnimator3 = new TranslationAnimator(view, translationParams, 200);
        TranslationAnimator translationAnimator4 = view5 != null ? new TranslationAnimator(view5, translationParams4, 200) : null;
        TranslationAnimator translationAnimator5 = new TranslationAnimator(view2, translationParams2, 200);
        translationAnimator.start();
        if (translationAnimator2 != null) {
            translationAnimator2.start();
        }
        if (propertyAnimator != null) {
            propertyAnimator.onFinished();
        }
        translationAnimator3.start();
        if (translationAnimator4 != null) {
            translationAnimator4.start();
        }
        translationAnimator5.start();
    }

    public static void hidePreScreenButtons(DraggableImageButton draggableImageButton, PreScreenButtonsView preScreenButtonsView) {
        draggableImageButton.setVisibility(View.GONE);
        preScreenButtonsView.setVisibility(View.GONE);
    }

    /**
     * Uses the negated switch margin, so a larger switch margin pulls the menu further down; 150
     * px gives -150. The params must be FrameLayout.LayoutParams, as the cast is unchecked.
     */
    public static void applyMenuBottomMargin(MainActivityMenuView mainActivityMenuView) {
        ((FrameLayout.LayoutParams) mainActivityMenuView.getLayoutParams()).bottomMargin = -getSwitchBottomMargin();
        mainActivityMenuView.setLayoutParams(mainActivityMenuView.getLayoutParams());
        mainActivityMenuView.requestLayout();
        mainActivityMenuView.invalidate();
    }

    public static void resetPreScreenButtons(PreScreenButtonsView preScreenButtonsView) {
        // Places the buttons so their bottom edge sits at the screen height less the status bar.
        // For example, screen 2000, view height 300 and status bar 50 give y 1650.
        preScreenButtonsView.setY(ScreenUtils.getScreenHeight() - preScreenButtonsView.getHeight() - ScreenUtils.getStatusBarHeight());
        preScreenButtonsView.setVisibility(View.VISIBLE);
        // Inside a FrameLayout the margins are cleared and y goes back to 0, so the placement
        // above stays only for other parents.
        if (preScreenButtonsView.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) preScreenButtonsView.getLayoutParams();
            layoutParams.setMargins(0, 0, 0, 0);
            preScreenButtonsView.setLayoutParams(layoutParams);
            preScreenButtonsView.setY(0.0f);
            preScreenButtonsView.requestLayout();
            preScreenButtonsView.invalidate();
        }
    }

    public static int getAvailableHeight() {
        Resources resources = TaxophoneApplication.instance().getResources();
        // Space left above the switch area, the status bar and one icon row. Example: 2000 - 150 -
        // 50 - 96 = 1704 px.
        return ScreenUtils.getScreenHeight() - getSwitchBottomMargin() - ScreenUtils.getStatusBarHeight() - ((int) resources.getDimension(R.dimen.medium_icon_size));
    }

    /**
     * Same steps as applySwitchMargin but with the fixed pre-screen margin. It also needs
     * ConstraintLayout params.
     */
    public static void applyPreScreenSwitchMargin(View view) {
        view.setTranslationY(0.0f);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = getPreScreenSwitchBottomMargin();
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    /**
     * Translation is reset first so a leftover slide offset does not add to the state-dependent
     * margin.
     */
    public static void applySwitchMargin(View view) {
        view.setTranslationY(0.0f);
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) view.getLayoutParams();
        layoutParams.bottomMargin = getSwitchBottomMargin();
        view.setLayoutParams(layoutParams);
        view.requestLayout();
    }

    public static void fadeVisibility(View view, boolean show, PropertyAnimator.EndCallback endCallback) {
        // A null view, or a show request on a view that is already visible, returns at once
        // without calling endCallback.
        if (view == null || (show && view.getVisibility() == View.VISIBLE)) {
            return;
        }
        // Hiding a view that is already GONE does nothing and never calls endCallback. Hiding an
        // INVISIBLE view first makes it VISIBLE so the fade can be seen.
        if (show || view.getVisibility() != View.GONE) {
            view.setVisibility(View.VISIBLE);
            // view.animate() returns the view's single ViewPropertyAnimator, so this listener
            // replaces any listener set by an earlier call on the same view.
            view.animate().alpha(show ? 1.0f : 0.0f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animator) {
                    // After the 150 ms fade the final visibility is applied and alpha is reset to
                    // 1, so a hidden view ends up GONE but opaque.
                    view.setVisibility(show ? View.VISIBLE : View.GONE);
                    view.setAlpha(1.0f);
                    if (endCallback != null) {
                        endCallback.onFinished();
                    }
                }
            });
        }
    }

    /**
     * The view is made visible first so the translation can be seen, then one 200 ms translation
     * runs.
     */
    static void translateView(View view, TranslationAnimator.TranslationParams translationParams) {
        if (view.getVisibility() != View.VISIBLE) {
            view.setVisibility(View.VISIBLE);
        }
        new TranslationAnimator(view, translationParams, 200).start();
    }

    /**
     * Mirror of animateSlideDownPanels: view4 margin goes from -half screen width back to 0, and view6 again
     * shares translationParams3.
     */
    static void animateSlideUpPanels(View view, TranslationAnimator.TranslationParams translationParams, View view2, TranslationAnimator.TranslationParams translationParams2, View view3, TranslationAnimator.TranslationParams translationParams3, View view4, View view5, View view6, TranslationAnimator.TranslationParams translationParams4) {
        TranslationAnimator translationAnimator = new TranslationAnimator(view3, translationParams3, 200L);
        TranslationAnimator translationAnimator4 = view6 != null ? new TranslationAnimator(view6, translationParams3, 200L) : null;
        PropertyAnimator propertyAnimator = null;
        if (view4 != null) {
            if (view4.getAlpha() != 1.0f) {
                view4.setAlpha(1.0f);
            }
            propertyAnimator = ViewAnimations.createViewAnimator(view4, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, negativeHalfScreenWidth, 0, 200);
        }
        TranslationAnimator translationAnimator3 = new TranslationAnimator(view, translationParams, 200L);
        TranslationAnimator translationAnimator2 = view5 != null ? new TranslationAnimator(view5, translationParams4, 200L) : null;
        TranslationAnimator translationAnimator5 = new TranslationAnimator(view2, translationParams2, 200L);
        translationAnimator.start();
        if (translationAnimator4 != null) {
            translationAnimator4.start();
        }
        if (propertyAnimator != null) {
            propertyAnimator.onFinished();
        }
        translationAnimator3.start();
        if (translationAnimator2 != null) {
            translationAnimator2.start();
        }
        translationAnimator5.start();
    }

    /**
     * Slides view down by animating its bottom margin from 0 to negativeHalfScreenWidth over 200
     * ms. Only after that does the 400 ms stage start. hideCallback may be null; when given, it
     * runs when view2 reaches margin 0.
     */
    static void animatePanelsOut(View view, View view2, View view3, View view4, PinView.HideCallback hideCallback) {
        PropertyAnimator viewAnimator = ViewAnimations.createViewAnimator(view2, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, negativeScreenHeight, 0, 400);
        viewAnimator.setEndCallback(() -> {
            if (hideCallback != null) {
                hideCallback.onAddressHidden();
            }
        });
        // Both margins are read before any animation starts, so state changes during the animation
        // do not alter the targets.
        int switchBottomMargin = getSwitchBottomMargin();
        int preScreenMargin = getPreScreenSwitchBottomMargin();
        PropertyAnimator createViewAnimator = ViewAnimations.createViewAnimator(view3, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, preScreenMargin, switchBottomMargin, 400);
        PropertyAnimator createViewAnimator2 = ViewAnimations.createViewAnimator(view4, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, preScreenMargin, switchBottomMargin, 400);
        PropertyAnimator createViewAnimator3 = ViewAnimations.createViewAnimator(view, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, 0, negativeHalfScreenWidth, 200);
        // When view has left, it becomes INVISIBLE and view2 is shown and brought from -screen
        // height to 0. At the same time, view3 and view4 move from the pre-screen margin to the
        // switch margin, so the whole change takes 600 ms.
        createViewAnimator3.setEndCallback(() -> {
            view.setVisibility(View.INVISIBLE);
            view2.setVisibility(View.VISIBLE);
            viewAnimator.onFinished();
            createViewAnimator.onFinished();
            createViewAnimator2.onFinished();
        });
        createViewAnimator3.onFinished();
    }

    /**
     * Reverse of animatePanelsOut. view2 drops to -screen height while view3 and view4 move from
     * the switch margin to the pre-screen margin, all over 400 ms. Only then is view brought back
     * from negativeHalfScreenWidth to 0 over 200 ms. hideCallback may be null; when given, it runs
     * at the very end.
     */
    static void animatePanelsIn(View view, View view2, View view3, View view4, PinView.HideCallback hideCallback) {
        PropertyAnimator createViewAnimator = ViewAnimations.createViewAnimator(view, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, negativeHalfScreenWidth, 0, 200);
        createViewAnimator.setEndCallback(() -> {
            if (hideCallback != null) {
                hideCallback.onAddressHidden();
            }
        });
        int switchBottomMargin = getSwitchBottomMargin();
        int preScreenMargin = getPreScreenSwitchBottomMargin();
        PropertyAnimator createViewAnimator2 = ViewAnimations.createViewAnimator(view3, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, switchBottomMargin, preScreenMargin, 400);
        PropertyAnimator createViewAnimator3 = ViewAnimations.createViewAnimator(view4, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, switchBottomMargin, preScreenMargin, 400);
        PropertyAnimator createViewAnimator4 = ViewAnimations.createViewAnimator(view2, ViewAnimations.AnimatedProperty.MARGIN_BOTTOM, 0, negativeScreenHeight, 400);
        // view2 is hidden and view shown before view's margin animation starts, so view is visible
        // as it slides back up.
        createViewAnimator4.setEndCallback(() -> {
            view2.setVisibility(View.INVISIBLE);
            view.setVisibility(View.VISIBLE);
            createViewAnimator.onFinished();
        });
        createViewAnimator4.onFinished();
        createViewAnimator2.onFinished();
        createViewAnimator3.onFinished();
    }
}

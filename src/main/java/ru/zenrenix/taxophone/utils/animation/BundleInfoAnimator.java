/*
 * Runs the show, hide, expand and collapse animations for the special-transport bundle cards and
 * their containers, mostly by animating height and alpha through ViewAnimations. Each method sets
 * views to a known starting visibility and alpha, builds its animators, attaches the caller's
 * callback to one animator (usually the container height one), and then calls onFinished() on each
 * animator to set it going. The collapsed bundle height is computed once from dimension resources.
 * The three saved group heights are static state that animateGroupsExpand writes and
 * animateGroupsCollapse reads back.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.special_transport_state.SpecialTransportBundleInfoView;

class BundleInfoAnimator {

    /**
     * Height of a collapsed bundle row in pixels. animateBundleShow animates to it and
     * animateBundleHide starts from it.
     */
    private static final int bundleItemHeight;

    /**
     * Shared by every bundle view, since they are static; animateGroupsExpand and animateGroupsCollapse must be
     * called in pairs on the same containers, or collapse restores another view's heights.
     */
    private static int savedFirstGroupHeight;
    private static int savedSecondGroupHeight;
    private static int savedThirdGroupHeight;

    static {
        Resources resources = TaxophoneApplication.instance().getResources();
        // Each dimension is truncated to int on its own before adding, e.g. icon 48.0 plus two
        // margins of 8.0 gives 64 px. The static block needs TaxophoneApplication.instance() to be
        // ready when this class is first used.
        bundleItemHeight = (int) resources.getDimension(R.dimen.medium_icon_size) +
                (int) resources.getDimension(R.dimen.small_margin) +
                (int) resources.getDimension(R.dimen.small_margin);
    }

    /**
     * Fades the side views to alpha 0 and shrinks or grows the bundle view from its current height
     * to bundleItemHeight. actionListener may be null; when given, it runs when the height
     * animation ends.
     */
    static void animateBundleShow(View view, View[] viewArr, SpecialTransportBundleInfoView.ActionListener actionListener, boolean animated) {
        // A null or empty array skips the fades. Only alpha changes here; visibility is left as it
        // was.
        if (viewArr != null && viewArr.length > 0) {
            for (View view2 : viewArr) {
                ViewAnimations.createViewAnimator(view2, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250).onFinished();
            }
        }

        PropertyAnimator createViewAnimator = ViewAnimations
                .createViewAnimator(
                        view,
                        ViewAnimations.AnimatedProperty.HEIGHT,
                        view.getHeight(),
                        bundleItemHeight,
                        animated ? 250 : 0
                );
        createViewAnimator.setEndCallback(() -> {
            if (actionListener != null) {
                actionListener.onAction();
            }
        });
        createViewAnimator.onFinished();
    }

    /**
     * Fades both cards from 1 to 0 and collapses bundleContainer from 80% of the screen height to
     * 0, all over 250 ms. callback is attached to the container height animation.
     */
    static void animateCardHide(View cardLeftView, View cardRightView, ViewGroup bundleContainer, PropertyAnimator.EndCallback callback) {
        // Cards are forced visible and opaque first, so the fade always starts from full
        // visibility whatever state they were left in.
        cardLeftView.setAlpha(1);
        cardLeftView.setVisibility(View.VISIBLE);

        cardRightView.setAlpha(1);
        cardRightView.setVisibility(View.VISIBLE);

        PropertyAnimator animatorCardLeft = ViewAnimations.createViewAnimator(cardLeftView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);
        animatorCardLeft.setEndCallback(() -> cardLeftView.setVisibility(View.GONE));

        PropertyAnimator animatorCardRight = ViewAnimations.createViewAnimator(cardRightView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);

        PropertyAnimator animatorBundleGroupHeight = ViewAnimations.createViewAnimator(
                bundleContainer,
                ViewAnimations.AnimatedProperty.HEIGHT,
                (int) (((double) ScreenUtils.getScreenHeight()) * 0.8d),
                0,
                250
        );
        animatorBundleGroupHeight.setEndCallback(callback);

        animatorCardLeft.onFinished();
        animatorCardRight.onFinished();
        animatorBundleGroupHeight.onFinished();
    }

    /**
     * Fades the cards in, collapses arrowContainer and bundle1Container to zero height while
     * fading them out, and grows bundle2Container to 80% of the screen height. callback runs when
     * the bundle2Container growth ends.
     */
    static void animateGroupsExpand(View cardLeftView, View cardRightView, ViewGroup bundle2Container, ViewGroup bundle1Container, ViewGroup arrowContainer, PropertyAnimator.EndCallback callback) {
        cardLeftView.setAlpha(0);
        cardLeftView.setVisibility(View.VISIBLE);

        cardRightView.setAlpha(0);
        cardRightView.setVisibility(View.VISIBLE);

        PropertyAnimator animatorCardLeft = ViewAnimations.createViewAnimator(cardLeftView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);
        PropertyAnimator animatorCardRight = ViewAnimations.createViewAnimator(cardRightView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);

        // Heights are remembered so that animateGroupsCollapse can restore them
        savedFirstGroupHeight = arrowContainer.getHeight();
        savedSecondGroupHeight = bundle1Container.getHeight();
        savedThirdGroupHeight = bundle2Container.getHeight();

        // Example: on a 2000 px tall screen, bundle2Container grows to 1600 px.
        double screenHeightPercentage = ScreenUtils.getScreenHeight() * 0.8d;

        PropertyAnimator animatorArrowContainerHeight = ViewAnimations.createViewAnimator(arrowContainer, ViewAnimations.AnimatedProperty.HEIGHT, savedFirstGroupHeight, 0, 250);
        PropertyAnimator animatorArrowContainerAlpha = ViewAnimations.createViewAnimator(arrowContainer, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);

        PropertyAnimator animatorBundle1ContainerHeight = ViewAnimations.createViewAnimator(bundle1Container, ViewAnimations.AnimatedProperty.HEIGHT, savedSecondGroupHeight, 0, 250);
        PropertyAnimator animatorBundle1ContainerAlpha = ViewAnimations.createViewAnimator(bundle1Container, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);

        PropertyAnimator animatorBundle2Container = ViewAnimations.createViewAnimator(bundle2Container, ViewAnimations.AnimatedProperty.HEIGHT, savedThirdGroupHeight, (int) screenHeightPercentage, 250);
        animatorBundle2Container.setEndCallback(callback);

        animatorCardLeft.onFinished();
        animatorCardRight.onFinished();
        animatorArrowContainerHeight.onFinished();
        animatorArrowContainerAlpha.onFinished();
        animatorBundle1ContainerHeight.onFinished();
        animatorBundle1ContainerAlpha.onFinished();
        animatorBundle2Container.onFinished();
    }

    /**
     * Fades the cards out and grows the three containers from their current heights back to the
     * heights saved by the last animateGroupsExpand. Meanwhile arrowContainer and bundle1Container
     * fade back in.
     */
    static void animateGroupsCollapse(View cardLeftView, View cardRightView, ViewGroup bundle2Container, ViewGroup bundle1Container, ViewGroup arrowContainer, PropertyAnimator.EndCallback callback) {
        cardLeftView.setAlpha(1);
        cardLeftView.setVisibility(View.VISIBLE);

        cardRightView.setAlpha(1);
        cardRightView.setVisibility(View.VISIBLE);

        // Both containers are made visible at alpha 0 so their fade-in starts from transparent.
        arrowContainer.setAlpha(0);
        arrowContainer.setVisibility(View.VISIBLE);

        bundle1Container.setAlpha(0);
        bundle1Container.setVisibility(View.VISIBLE);

        PropertyAnimator animatorCardLeft = ViewAnimations.createViewAnimator(cardLeftView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);
        animatorCardLeft.setEndCallback(() -> cardLeftView.setVisibility(View.GONE));
        PropertyAnimator animatorCardRight = ViewAnimations.createViewAnimator(cardRightView, ViewAnimations.AnimatedProperty.ALPHA, 1, 0, 250);

        PropertyAnimator animatorArrowContainerHeight = ViewAnimations.createViewAnimator(arrowContainer, ViewAnimations.AnimatedProperty.HEIGHT, arrowContainer.getHeight(), savedFirstGroupHeight, 250);
        PropertyAnimator animatorArrowContainerAlpha = ViewAnimations.createViewAnimator(arrowContainer, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);

        PropertyAnimator animatorBundle1ContainerHeight = ViewAnimations.createViewAnimator(bundle1Container, ViewAnimations.AnimatedProperty.HEIGHT, bundle1Container.getHeight(), savedSecondGroupHeight, 250);
        PropertyAnimator animatorBundle1ContainerAlpha = ViewAnimations.createViewAnimator(bundle1Container, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);

        PropertyAnimator animatorBundle2Container = ViewAnimations.createViewAnimator(bundle2Container, ViewAnimations.AnimatedProperty.HEIGHT, bundle2Container.getHeight(), savedThirdGroupHeight, 250);
        // The heights are released via setWrapContentHeight when bundle2Container finishes, not
        // when each container finishes. Its animation runs for the same 250 ms as the others, and
        // the external callback, which may be null, comes last.
        animatorBundle2Container.setEndCallback(() -> {
            cardLeftView.setVisibility(View.GONE);
            cardRightView.setVisibility(View.GONE);

            ViewAnimations.setWrapContentHeight(bundle2Container);
            ViewAnimations.setWrapContentHeight(bundle1Container);
            ViewAnimations.setWrapContentHeight(arrowContainer);

            if (callback != null) {
                callback.onFinished();
            }
        });

        animatorCardLeft.onFinished();
        animatorCardRight.onFinished();
        animatorArrowContainerHeight.onFinished();
        animatorArrowContainerAlpha.onFinished();
        animatorBundle1ContainerHeight.onFinished();
        animatorBundle1ContainerAlpha.onFinished();
        animatorBundle2Container.onFinished();
    }

    /**
     * Opens a single bundle container from height 0 to 80% of the screen height while fading both
     * cards in from alpha 0. callback fires when the height animation ends.
     */
    static void animateGroupShow(View cardLeftView, View cardRightView, ViewGroup bundleContainer, PropertyAnimator.EndCallback callback) {
        cardLeftView.setAlpha(0);
        cardLeftView.setVisibility(View.VISIBLE);

        cardRightView.setAlpha(0);
        cardRightView.setVisibility(View.VISIBLE);

        bundleContainer.setVisibility(View.VISIBLE);

        PropertyAnimator animatorCardLeft = ViewAnimations.createViewAnimator(cardLeftView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);
        PropertyAnimator animatorCardRight = ViewAnimations.createViewAnimator(cardRightView, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250);
        PropertyAnimator animatorBundleGroupHeight = ViewAnimations.createViewAnimator(bundleContainer, ViewAnimations.AnimatedProperty.HEIGHT, 0, (int) (ScreenUtils.getScreenHeight() * 0.8d), 250);

        animatorBundleGroupHeight.setEndCallback(callback);

        animatorCardLeft.onFinished();
        animatorCardRight.onFinished();
        animatorBundleGroupHeight.onFinished();
    }

    /**
     * Lets callers use the same collapsed row height that the show and hide animations use.
     */
    static int getBundleItemHeight() {
        return bundleItemHeight;
    }

    /**
     * Restores the side views to alpha 1 and grows the bundle view from the collapsed row height
     * to targetHeight minus offset. actionListener may be null.
     */
    static void animateBundleHide(View bundleView, View[] sideViews, SpecialTransportBundleInfoView.ActionListener actionListener, int offset, int targetHeight) {
        if (sideViews != null && sideViews.length > 0) {
            for (View view2 : sideViews) {
                ViewAnimations.createViewAnimator(view2, ViewAnimations.AnimatedProperty.ALPHA, 0, 1, 250).onFinished();
            }
        }

        PropertyAnimator createViewAnimator = ViewAnimations
                .createViewAnimator(
                        bundleView,
                        ViewAnimations.AnimatedProperty.HEIGHT,
                        bundleItemHeight,
                        targetHeight - offset,
                        250
                );
        createViewAnimator.setEndCallback(() -> {
            if (actionListener != null) {
                actionListener.onAction();
            }
        });
        createViewAnimator.onFinished();
    }
}

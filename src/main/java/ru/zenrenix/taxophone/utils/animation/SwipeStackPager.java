/*
 * Pages through the swipe stack's items with three reused card views: previous, current and next.
 * handleTouch feeds events to a GestureDetector, whose SwipeGestureListener calls onSwipeLeft or
 * onSwipeRight. Those move currentIndex with wrap-around, tell the stack view which item is
 * selected, and slide one card by animating its left margin over 300 ms. When the slide ends, the
 * cards are rebound to the items around the new index. cardWidth sets the slide distance and is
 * re-read from the current card whenever it is still 0.
 */
package ru.zenrenix.taxophone.utils.animation;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ru.zenrenix.taxophone.view.view.select_crew.SelectCrewSwipeStackView;

public class SwipeStackPager implements SwipeGestureListener.OnSwipeListener {

    private ViewGroup previousCard;
    private ViewGroup currentCard;
    private ViewGroup nextCard;
    private SelectCrewSwipeStackView swipeStackView;
    private GestureDetector gestureDetector;
    private int currentIndex;
    private int cardWidth;

    SwipeStackPager(SelectCrewSwipeStackView swipeStackView, ViewGroup previousCard, ViewGroup currentCard, ViewGroup nextCard) {
        this.gestureDetector = new GestureDetector(swipeStackView.getContext(), new SwipeGestureListener(this));
        this.swipeStackView = swipeStackView;
        this.previousCard = previousCard;
        this.currentCard = currentCard;
        this.nextCard = nextCard;
        // The card may not be laid out yet, so this can be 0. onSwipeLeft, onSwipeRight and
        // jumpToIndex read it again in that case.
        this.cardWidth = currentCard.getWidth();
    }

    /**
     * Rebinds the cards around the new index, then parks nextCard one card width to the right
     * again, ready for the next slide. At the list ends, the neighbour that has no item keeps its
     * old binding.
     */
    private void layoutCardsAfterNext() {
        swipeStackView.bindItemView(currentIndex, currentCard);

        if (currentIndex > 0)
            swipeStackView.bindItemView(currentIndex - 1, previousCard);
        if (currentIndex < swipeStackView.getItems().size() - 1)
            swipeStackView.bindItemView(currentIndex + 1, nextCard);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) nextCard.getLayoutParams();
        params.leftMargin = cardWidth;
        nextCard.requestLayout();
    }

    /**
     * After the current card has slid out to the right, it is rebound to the new index and moved
     * back to margin 0 to cover the slot.
     */
    private void layoutCardsAfterPrevious() {
        swipeStackView.bindItemView(currentIndex, currentCard);

        if (currentIndex > 0)
            swipeStackView.bindItemView(currentIndex - 1, previousCard);
        if (currentIndex < swipeStackView.getItems().size() - 1)
            swipeStackView.bindItemView(currentIndex + 1, nextCard);

        ViewGroup.MarginLayoutParams currentParams = (ViewGroup.MarginLayoutParams) currentCard.getLayoutParams();
        currentParams.leftMargin = 0;
        currentCard.requestLayout();
    }

    public void handleTouch(MotionEvent motionEvent) {
        gestureDetector.onTouchEvent(motionEvent);
    }

    private void showNextCard() {
        // An empty list does nothing. The list is used without a null check here.
        if (swipeStackView.getItems().isEmpty()) {
            return;
        }

        // Wraps from the last item to the first: with 3 items, index 2 becomes -1 and then 0.
        if (currentIndex == swipeStackView.getItems().size() - 1) {
            currentIndex = -1;
        }

        currentIndex++;
        swipeStackView.selectItemAt(currentIndex);

        // nextCard slides in from one card width to 0, and the rebinding waits for the slide to
        // end.
        PropertyAnimator animator = ViewAnimations.createViewAnimator(
                nextCard,
                ViewAnimations.AnimatedProperty.MARGIN_LEFT,
                cardWidth,
                0,
                300
        );
        animator.setEndCallback(this::layoutCardsAfterNext);
        animator.onFinished();
    }

    private void showPreviousCard() {
        if (swipeStackView.getItems().isEmpty()) {
            return;
        }

        // Wraps from the first item to the last: with 3 items, index 0 becomes 3 and then 2.
        if (currentIndex == 0) {
            currentIndex = swipeStackView.getItems().size();
        }

        currentIndex--;

        swipeStackView.selectItemAt(currentIndex);

        PropertyAnimator animator = ViewAnimations.createViewAnimator(
                currentCard,
                ViewAnimations.AnimatedProperty.MARGIN_LEFT,
                0,
                cardWidth,
                300
        );

        animator.setEndCallback(this::layoutCardsAfterPrevious);
        animator.onFinished();
    }

    @Override
    public void onSwipeLeft() {
        if (cardWidth == 0) {
            cardWidth = currentCard.getWidth();
        }
        showNextCard();
    }

    @Override
    public void onSwipeRight() {
        if (cardWidth == 0) {
            cardWidth = currentCard.getWidth();
        }
        showPreviousCard();
    }

    public void jumpToIndex(int index) {
        showCardsAt(index);

        if (cardWidth == 0) {
            cardWidth = currentCard.getWidth();
        }
    }

    /**
     * Binds the three cards around index with no animation and without calling selectItemAt. A
     * null list or an out-of-range index is ignored. Card margins are left as they are.
     */
    public void showCardsAt(int index) {

        if (swipeStackView.getItems() == null || index < 0 || index >= swipeStackView.getItems().size()) {
            return;
        }

        currentIndex = index;

        if (currentIndex != 0) {
            swipeStackView.bindItemView(currentIndex - 1, previousCard);
        }

        if (currentIndex >= 0 && currentIndex < swipeStackView.getItems().size()) {
            swipeStackView.bindItemView(currentIndex, currentCard);
        }

        if (currentIndex < swipeStackView.getItems().size() - 1) {
            swipeStackView.bindItemView(currentIndex + 1, nextCard);
        }
    }
}

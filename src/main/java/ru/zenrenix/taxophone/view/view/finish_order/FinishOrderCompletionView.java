/*
 * Shows the end-of-trip screen: the rider rates the crew with stars, picks quick feedback chips,
 * writes a free-text comment and can mark the crew as blacklisted or favourite, and the result
 * goes out through OrderManager. The screen switches between a summary step and a comment-editing
 * step by fading two fixed view groups in and out. The star rating drives setCurrentState, which
 * picks the chip list for the rating band and clears chip selections when the band changes. The
 * blacklist and favourite buttons only change the pending crewType field; sendFeedback writes it
 * to the order's crew, sends the request, and its callbacks close the screen through
 * CompletionListener. init must run before setupView, because setupView reads the crewType that
 * loadCrewType sets.
 */
package ru.zenrenix.taxophone.view.view.finish_order;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.CrewSelection;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.adapters.ChoiceAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class FinishOrderCompletionView extends BaseView {

    /**
     * Receives the close signal, sent on the close tap, after feedback succeeds or fails, and when
     * there is nothing to submit.
     */
    public interface CompletionListener {
        void onClose();
    }

    /**
     * Holds the feedback request subscription so onDetachedFromWindow can cancel it.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();

    private CompletionListener listener;
    private ConstraintLayout rootLayout;
    private TopBarView topBar;
    private OrderStatisticsView statisticsView;
    private View finishOrderView;
    private View ratingDivider;
    private RatingBar ratingBar;
    private TextView blacklistButton;
    private TextView favoritesButton;
    /**
     * Whole-star rating taken from the bar after rounding up; 0 means unrated, and canSubmit
     * treats anything above 0 as worth sending.
     */
    private int rating = 0;
    private TextView ratingCommentView;
    private FinishOrderCommentAndButtonView commentAndButtonView;
    private EditText commentEditText;
    /**
     * Saved comment text, updated only when the comment step is confirmed, so typing without
     * confirming leaves it unchanged; may be null until then.
     */
    private String comment;
    /**
     * Pending crew category chosen on this screen: "usual", "black" or "favourite". It starts from
     * the order's crew and is written back to that crew only in sendFeedback.
     */
    private String crewType;

    private RecyclerView choiceRecycler;
    private ChoiceAdapter choiceAdapter;
    /**
     * True only for the middle rating (state 3); read by the recycler's touch interceptor.
     */
    private boolean scrollLocked;
    /**
     * Rating bands as passed to setCurrentState, -1 before any rating; previousState decides
     * whether a new rating clears the selected chips.
     */
    private int previousState = -1;
    private int currentState = -1;

    /**
     * Views of the summary step and of the comment step; the steps swap by fading one group out
     * and the other in.
     */
    private List<View> summaryViews;
    private List<View> commentStepViews;

    private LinkToOtherViewView commentLink;
    private LinkToOtherViewView awardLink;
    /**
     * Set once the user rates through the feature-enabled listener; it stops setupRatingListener
     * from resetting the hint text.
     */
    private boolean ratingChanged;

    public FinishOrderCompletionView(Context context) {
        super(context);
        init();
    }

    public FinishOrderCompletionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FinishOrderCompletionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Order matters: views must be found before any setup, and both view groups must exist before
     * showCommentSummary, which starts the screen in the summary step.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_finish_order_activity_completion_view, this, true);
        ratingChanged = false;

        findViews();
        setupTopBar();
        setupCloseButton();
        setupChoiceList();
        setRatingInactiveColor();
        loadCrewType();
        setupCommentLink();
        hideAwardLink();
        setupRatingTouch();

        initSummaryViews();
        initCommentStepViews();

        showCommentSummary();
    }

    /**
     * Wiring that depends on the CrewCache feature flags and on crewType, so it must come after
     * init.
     */
    @Override
    public void setupView() {
        statisticsView.setCurrentDisplayType("completion");
        setupRatingListener();
        updateButtonsLayout();
        setupBlacklistButton();
        setupFavoritesButton();
        setupCommentButton();
    }

    /**
     * Clearing disposes a feedback request still in flight, so its callbacks do not touch the view
     * or call the listener after detach.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (disposables != null) {
            disposables.clear();
        }
        super.onDetachedFromWindow();
    }

    public void refreshStatistics() {
        statisticsView.refreshContent();
    }

    private void findViews() {
        rootLayout = findViewById(R.id.elements_root);
        topBar = findViewById(R.id.top_bar_view);
        statisticsView = findViewById(R.id.finish_order_statistics);
        finishOrderView = findViewById(R.id.finish_order);
        commentLink = findViewById(R.id.finish_order_comment_link);
        awardLink = findViewById(R.id.finish_order_award_link);
        choiceRecycler = findViewById(R.id.choice_recycler);
        ratingBar = findViewById(R.id.finish_order_rating);
        ratingCommentView = findViewById(R.id.finish_order_rating_comment);
        ratingDivider = findViewById(R.id.finish_order_rating_divider);
        blacklistButton = findViewById(R.id.finish_order_btn_add_to_blacklist);
        favoritesButton = findViewById(R.id.finish_order_btn_add_to_favorites);
        commentAndButtonView = findViewById(R.id.finish_order_comment_and_button);
        commentEditText = findViewById(R.id.order_comment);
    }

    private void setupCloseButton() {
        finishOrderView.setOnClickListener(this::onCloseClicked);
    }

    /**
     * With the blacklist feature on, the buttons are painted from the crew's stored type;
     * setupFavoritesButton runs next and, if that feature is also on, repaints both buttons from
     * the same crewType.
     */
    private void setupBlacklistButton() {
        if (CrewCache.getInstance().isFeatureOneEnabled()) {
            if (crewType.equals("black"))
                showBlacklistSelected();
            else
                showNoneSelected();
        }
        blacklistButton.setOnClickListener(this::onBlacklistClicked);
    }

    private void setupFavoritesButton() {
        if (CrewCache.getInstance().isFeatureTwoEnabled()) {
            if (crewType.equals("favourite"))
                showFavoritesSelected();
            else
                showNoneSelected();
        }
        favoritesButton.setOnClickListener(this::onFavoritesClicked);
    }

    /**
     * The button label is the same in both steps; only its click action depends on which step is
     * visible.
     */
    private void setupCommentButton() {
        commentAndButtonView.setButtonText(R.string.fragment_referral_code_checked_button);
        commentAndButtonView.refreshContent();
        commentAndButtonView.setButtonClickListener(this::onCommentButtonClicked);
    }

    private void setupCommentLink() {
        commentLink.setTextResource(R.string.finish_order_user_comment_hint);
        commentLink.setArrowColor(R.color.accent);
        commentLink.setTextColor(R.color.finish_order_choice_text_color);
        commentLink.getClickable().setOnClickListener(this::onCommentLinkClicked);
    }

    /**
     * The listener is notified first, and the close is tracked even when no listener is set.
     */
    private void onCloseClicked(View view) {
        if (listener != null) {
            listener.onClose();
        }
        TrackingFacade.getInstance().trackCompletionClosed();
    }

    /**
     * The same button confirms the comment step when the editor is visible, and otherwise submits
     * feedback.
     */
    private void onCommentButtonClicked(View view) {
        if (commentEditText.getVisibility() == View.VISIBLE) {
            comment = commentEditText.getText().toString();
            showCommentSummary();
        } else {
            onSubmitClicked();
        }
    }

    /**
     * Loads the saved comment into the editor, so text dropped by the top bar back action is
     * replaced by the saved text on the next visit.
     */
    private void onCommentLinkClicked(View view) {
        commentEditText.setText(comment);
        showCommentEditor();
    }

    /**
     * finishOrderView visibility stands for the summary step being on screen, and commentEditText
     * visibility for the comment step, so each fade runs only when its group is in the other
     * state. Faded-out views get alpha 1 back after being made invisible, so later visibility
     * changes show them fully.
     */
    private void showCommentEditor() {
        if (finishOrderView.getVisibility() == View.VISIBLE) {
            for (View view : summaryViews) {
                view.animate()
                        .alpha(0.0f)
                        .setDuration(200)
                        .withEndAction(() -> {
                            view.setVisibility(View.INVISIBLE);
                            view.setAlpha(1.0f);
                        })
                        .start();
            }
        }
        if (commentEditText.getVisibility() != View.VISIBLE) {
            for (View view : commentStepViews) {
                view.setAlpha(0.0f);
                view.setVisibility(View.VISIBLE);
                view.animate()
                        .alpha(1.0f)
                        .setDuration(200)
                        .start();
            }
        }

        commentAndButtonView.setButtonText(R.string.fragment_referral_code_checked_button);
        commentEditText.setEnabled(true);
        // Focus and keyboard wait 500 ms, after the 200 ms fades have ended; this Handler posts to
        // the calling thread's looper.
        new Handler().postDelayed(this::focusComment, 500);
    }

    /**
     * Mirror of showCommentEditor: fades summary views in if hidden and the comment step out if
     * shown, then shows the saved comment as the link's subtitle.
     */
    private void showCommentSummary() {
        if (finishOrderView.getVisibility() != View.VISIBLE) {
            for (View view : summaryViews) {
                view.setAlpha(0.0f);
                view.setVisibility(View.VISIBLE);
                view.animate()
                        .alpha(1.0f)
                        .setDuration(200)
                        .start();
            }
        }
        if (commentEditText.getVisibility() == View.VISIBLE) {
            for (View view : commentStepViews) {
                view.animate()
                        .alpha(0.0f)
                        .setDuration(200)
                        .withEndAction(() -> hideCommentStep(view))
                        .start();
            }

            // The keyboard is hidden only when leaving a visible editor.
            hideKeyboard(commentEditText);
        }

        commentLink.setSubtitle(comment);
        commentAndButtonView.setButtonText(R.string.fragment_referral_code_checked_button);

        // The link switches to the primary text colour once a non-empty comment exists; this
        // method never switches it back.
        if(comment != null && !comment.isEmpty()) {
            commentLink.setTextColor(R.color.primary_text_color);
        }

        commentLink.refreshContent();
    }

    /**
     * Runs at the end of each comment-step view's fade, so the editor is disabled once per view in
     * the group.
     */
    private void hideCommentStep(View view) {
        view.setVisibility(View.INVISIBLE);
        view.setAlpha(1.0f);
        commentEditText.setEnabled(false);
    }

    /**
     * Shows the keyboard before requesting focus, then puts the cursor after the last character.
     */
    private void focusComment() {
        showKeyboard();

        commentEditText.requestFocus();
        commentEditText.setSelection(commentEditText.getText().length());
    }

    /**
     * Double-brace initialisation builds an anonymous ArrayList; the unmodifiable wrapper keeps
     * the group fixed after init.
     */
    private void initCommentStepViews() {
        final List<View> commentStepViewsList = new ArrayList<View>() {{
            add(topBar);
            add(commentEditText);
        }};
        commentStepViews = Collections.unmodifiableList(commentStepViewsList);
    }

    /**
     * Scroll area, dividers, comment link and finish control; finishOrderView in this group is the
     * view that the step switches test to tell which step is showing.
     */
    private void initSummaryViews() {
        final List<View> summaryViewsList = new ArrayList<View>() {{
            add(findViewById(R.id.finish_order_scroll));
            add(findViewById(R.id.divider_1));
            add(commentLink);
            add(findViewById(R.id.divider_0));
            add(finishOrderView);
        }};
        summaryViews = Collections.unmodifiableList(summaryViewsList);
    }

    /**
     * The top bar belongs to the comment step; its back action returns to the summary without
     * saving the typed text.
     */
    private void setupTopBar() {
        topBar.setTitle(getContext().getString(R.string.finish_order_user_comment_hint));
        topBar.setClickListener(this::onTopBarClicked);
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(true);
        topBar.setBackgroundType(ThemeColor.WHITE);
        topBar.refreshView();
    }

    private void onTopBarClicked(View view) {
        showCommentSummary();
    }

    /**
     * The award link is styled, then hidden together with divider_2; nothing else in this view
     * shows it again.
     */
    private void hideAwardLink() {
        awardLink.setTextResource(R.string.finish_order_user_award_hint);
        awardLink.setArrowColor(R.color.accent);
        awardLink.setTextColor(R.color.finish_order_choice_text_color);
        awardLink.setVisibility(GONE);
        findViewById(R.id.divider_2).setVisibility(GONE);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupRatingTouch() {
        ratingBar.setOnTouchListener(this::onRatingTouch);
    }

    /**
     * Only paints the stars: on down they turn active, and on up they turn inactive again if no
     * star is set. Returning false in every case lets the RatingBar handle the touch itself and
     * change the rating.
     */
    private boolean onRatingTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_UP) {
            if (event.getAction() == MotionEvent.ACTION_UP && ratingBar.getRating() == 0) { // без оценки звёзды снова становятся неактивными
                setRatingInactiveColor();
                return false;
            }

            setRatingActiveColor();
            return false;
        }

        return false;
    }

    /**
     * Starts with the middle-band chips and stays invisible until setCurrentState shows it for a
     * rating.
     */
    private void setupChoiceList() {
        choiceAdapter = new ChoiceAdapter();
        OrderManager om = OrderManager.getInstance();
        choiceAdapter.setItems(toChoiceItems(om.getMiddleRatingChoices()));

        choiceRecycler.setAdapter(choiceAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.HORIZONTAL, false);
        choiceRecycler.setLayoutManager(layoutManager);
        choiceRecycler.setVisibility(INVISIBLE);

        // Chip taps toggle selection in OrderManager, which holds the selected choices that
        // getCommentText later reads.
        choiceAdapter.setOnItemClickListener(position -> toggleChoice(om, position));

        choiceRecycler.addOnItemTouchListener(new RecyclerView.SimpleOnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                if (rv.getScrollState() == RecyclerView.SCROLL_STATE_DRAGGING) {
                    return !scrollLocked;
                } else {
                    return false;
                }
            }
        });
    }

    private void hideChoiceList() {
        choiceRecycler.setVisibility(INVISIBLE);
    }

    /**
     * Selection lives in OrderManager, not in the adapter: a new CrewSelection built from the
     * tapped item's text is tested with isChoiceSelected, then added or removed, and the list is
     * rebuilt from the current band so every item's selected flag is recomputed.
     */
    private void toggleChoice(OrderManager om, int position) {
        List<ChoiceAdapter.ChoiceItem> models = choiceAdapter.getItems();
        if (models != null && models.size() >= position) {
            ChoiceAdapter.ChoiceItem item = models.get(position);
            CrewSelection selection = new CrewSelection(item.getText());
            if (om.isChoiceSelected(selection)) {
                selection.setSelected(false);
                om.removeSelectedChoice(selection);
            } else {
                selection.setSelected(true);
                om.addSelectedChoice(selection);
            }
            choiceAdapter.setItems(toChoiceItems(s1(currentState)));
            choiceAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Before Lollipop the existing progress drawable is tinted; from Lollipop on, a tiled drawable
     * resource replaces it.
     */
    private void setRatingInactiveColor() {
        final Drawable progressDrawable = ratingBar.getProgressDrawable();
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color), PorterDuff.Mode.SRC_IN);
        } else {
            ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.unselected_rating_bar));
        }
    }

    private void setRatingActiveColor() {
        final Drawable progressDrawable = ratingBar.getProgressDrawable();
        if (android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            progressDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent), PorterDuff.Mode.SRC_IN);
        } else {
            ratingBar.setProgressDrawableTiled(ContextCompat.getDrawable(getContext(), R.drawable.selected_rating_bar));
        }
    }

    /**
     * Maps a chip text resource to its icon; each of four categories has a bad and a good message.
     * Returns 0 for any other string.
     */
    private int r1(int res) {
        switch (res) {
            case R.string.finish_order_choice_0_bad_msg:
                return R.drawable.ic_bad_driving;
            case R.string.finish_order_choice_0_good_msg:
                return R.drawable.ic_good_driving;
            case R.string.finish_order_choice_1_bad_msg:
                return R.drawable.ic_bad_driver;
            case R.string.finish_order_choice_1_good_msg:
                return R.drawable.ic_good_driver;
            case R.string.finish_order_choice_2_bad_msg:
                return R.drawable.ic_bad_salon;
            case R.string.finish_order_choice_2_good_msg:
                return R.drawable.ic_good_salon;
            case R.string.finish_order_choice_3_bad_msg:
                return R.drawable.ic_bad_music;
            case R.string.finish_order_choice_3_good_msg:
                return R.drawable.ic_good_music;
            default:
                break;
        }
        return 0;
    }

    /**
     * Returns null for a null input, which setCurrentState and toggleChoice pass straight to the
     * adapter. Null entries are skipped. Selected state is found with contains on OrderManager's
     * list, so matching follows CrewSelection's equals.
     */
    private List<ChoiceAdapter.ChoiceItem> toChoiceItems(List<CrewSelection> selections) {
        if (selections != null) {
            final List<CrewSelection> currentSelections = OrderManager.getInstance().getSelectedChoices();
            List<ChoiceAdapter.ChoiceItem> items = new ArrayList<>();
            for (CrewSelection selection : selections) {
                if (selection != null) {
                    final ChoiceAdapter.ChoiceItem i = new ChoiceAdapter.ChoiceItem(
                            r1(selection.getTextRes()),
                            selection.getTextRes()
                    );
                    i.setSelected(currentSelections != null && currentSelections.contains(selection));
                    items.add(i);
                }
            }
            return items;
        }
        return null;
    }

    /**
     * Rating band to chip list: 0, 1 or 2 give the bad-rating choices, 3 the middle ones, 4 or 5
     * the good ones; -1 or any other value gives null.
     */
    private List<CrewSelection> s1(int state) {
        switch (state) {
            case 0:
            case 1:
            case 2:
                return OrderManager.getInstance().getBadRatingChoices();
            case 3:
                return OrderManager.getInstance().getMiddleRatingChoices();
            case 4:
            case 5:
                return OrderManager.getInstance().getGoodRatingChoices();
            default:
                break;
        }
        return null;
    }

    /**
     * Selected chips are cleared when the rating moves into a different group: 0 clears unless the
     * previous band was 0, 1–2 clear when coming from above 2, 3 clears unless the previous band
     * was 3, and 4–5 clear when coming from below 4. For example 5 to 4 keeps the choices and 2 to
     * 4 clears them. Only the middle rating locks scrolling and fits the chips to the screen
     * width.
     */
    private void setCurrentState(final int state) {
        currentState = state;

        final OrderManager orderManager = OrderManager.getInstance();
        if (state == 0) {
            setRatingInactiveColor();
            if (previousState != 0) {
                orderManager.clearSelectedChoices();
            }

            scrollLocked = false;
            // Every band scrolls back to the first chip.
            choiceRecycler.smoothScrollToPosition(0);

            if (choiceRecycler.getVisibility() != INVISIBLE) {
                choiceRecycler.setVisibility(VISIBLE);
                choiceRecycler.animate()
                        .alpha(0.0f)
                        .setDuration(200)
                        .withEndAction(this::hideChoiceList)
                        .start();
            }
        } else if (state == 1 || state == 2) {
            setRatingActiveColor();
            if (previousState > 2) {
                orderManager.clearSelectedChoices();
            }

            scrollLocked = false;
            choiceRecycler.smoothScrollToPosition(0);

            if (choiceRecycler.getVisibility() != VISIBLE) {
                choiceRecycler.setAlpha(0.0f);
                choiceRecycler.setVisibility(VISIBLE);
                choiceRecycler.animate()
                        .alpha(1.0f)
                        .setDuration(200)
                        .start();
            }
        } else if (state == 3) {
            setRatingActiveColor();
            if (previousState != 3) {
                orderManager.clearSelectedChoices();
            }

            scrollLocked = true;
            choiceRecycler.smoothScrollToPosition(0);

            if (choiceRecycler.getVisibility() != VISIBLE) {
                choiceRecycler.setAlpha(0.0f);
                choiceRecycler.setVisibility(VISIBLE);
                choiceRecycler.animate()
                        .alpha(1.0f)
                        .setDuration(200)
                        .start();
            }

            // Only the middle band runs the delayed nudge that uncovers a partly hidden chip.
            scrollChoicesToFit();
        } else if (state == 4 || state == 5) {
            setRatingActiveColor();
            if (previousState < 4) {
                orderManager.clearSelectedChoices();
            }

            scrollLocked = false;
            choiceRecycler.smoothScrollToPosition(0);

            if (choiceRecycler.getVisibility() != VISIBLE) {
                choiceRecycler.setAlpha(0.0f);
                choiceRecycler.setVisibility(VISIBLE);
                choiceRecycler.animate()
                        .alpha(1.0f)
                        .setDuration(200)
                        .start();
            }
        }

        choiceAdapter.setItems(toChoiceItems(s1(state)));
        // Stored after the comparisons above, so the next call compares against this call's band.
        previousState = currentState;
        choiceAdapter.notifyDataSetChanged();
    }

    private void scrollChoiceTo(final int pixels) {
        choiceRecycler.smoothScrollBy(pixels, 0);
    }

    /**
     * Counts how many chips of width answer_item_width, plus both side margins, fit, and nudges
     * the list when the last count overflows the screen. The loop stops at the first count that
     * overruns by more than half a chip; if none does, totalWidth ends at 8 chips. Example: screen
     * 1080, item 300, margin 16 give 332, 632, 932, then 1232, which overruns by 152 > 150 and
     * breaks; the nudge is capped at 150 px.
     */
    private void scrollChoicesToFit() {
        final int screenWidth = ScreenUtils.getScreenWidth();
        final int itemWidth = (int) getResources().getDimension(R.dimen.answer_item_width);
        final int margin = (int) getResources().getDimension(R.dimen.small_margin);

        int totalWidth = 0;

        for (int i = 1; i <= 8; i++) {
            totalWidth = itemWidth * i + margin * 2; // paddings
            if (screenWidth - totalWidth < 0 && Math.abs(screenWidth - totalWidth) > itemWidth * 0.5) {
                break;
            }
        }

        if (screenWidth - totalWidth < 0) {
            long diff = screenWidth - totalWidth;
            if (Math.abs(diff) > itemWidth * 0.5)
                diff = (long) (itemWidth * 0.5);
            else
                diff = Math.abs(diff);

            final long finalDiff = diff;
            // Posted 100 ms later, after the smoothScrollToPosition(0) call in setCurrentState has
            // started.
            new Handler().postDelayed(() -> scrollChoiceTo((int) finalDiff), 100);
        }
    }

    /**
     * Crew of OrderManager's current order, or null when there is no order.
     */
    private Crew getAvailableCrew() {
        final Order currentOrder = OrderManager.getInstance().getOrder();
        if (currentOrder != null)
            return currentOrder.getCrew();
        return null;
    }

    /**
     * Joins the selected chip texts with ';', turning newlines in each into spaces, then appends
     * the saved comment in parentheses. Example: chips "A" and "B" with comment "late" give
     * "A;B(late)". With no selected chips it returns the comment alone, which can be null or
     * empty.
     */
    private String getCommentText() {
        final List<CrewSelection> selections = OrderManager.getInstance().getSelectedChoices();
        final List<String> selectionsTextList = new ArrayList<>();
        String msg = "";

        if (selections != null && !selections.isEmpty()) {
            for (final CrewSelection selection : selections) {
                if (selection != null && selection.isSelected()) {
                    selectionsTextList.add(getContext().getString(selection.getTextRes()).replaceAll("\\n", " "));
                }
            }
        }

        if (!selectionsTextList.isEmpty()) {
            msg = TextUtils.join(";", selectionsTextList);
        }

        if (!msg.isEmpty()) {
            if(comment != null && !comment.isEmpty()) {
                msg += "(" + comment + ")";
            }
        } else {
            msg = comment;
        }

        return msg;
    }

    /**
     * With both the blacklist and favourites features off, the simple listener is used. The
     * default hint is set only until a feature-enabled rating change has happened.
     */
    private void setupRatingListener() {
        if (!ratingChanged) {
            ratingCommentView.setText(R.string.finish_order_rating_comment);
        }

        if (!CrewCache.getInstance().isFeatureOneEnabled() && !CrewCache.getInstance().isFeatureTwoEnabled()) {
            ratingBar.setOnRatingBarChangeListener(this::onSimpleRatingChanged);
        } else {
            ratingBar.setOnRatingBarChangeListener(this::onRatingChanged);
        }
    }

    /**
     * Rounds a partial star up, e.g. 3.5 becomes 4, stores the whole number and passes it to
     * setCurrentState as the rating band.
     */
    private void onSimpleRatingChanged(RatingBar bar, float defaultRating, boolean fromUser) {
        bar.setRating((float) Math.ceil(defaultRating));
        rating = (int) bar.getRating();
        ratingCommentView.setText(CrewCache.getInstance().getAccessToken());
        setCurrentState(rating);
    }

    /**
     * Same rounding as onSimpleRatingChanged, but the hint text depends on the rating: 4 and 5 use
     * one CrewCache value, 5 adds a second line when favourites are enabled and the pending type
     * is favourite, and 0 to 3 use another value.
     */
    private void onRatingChanged(RatingBar bar, float defaultRating, boolean fromUser) {
        ratingChanged = true;

        bar.setRating((float) Math.ceil(defaultRating));
        rating = (int) bar.getRating();

        switch (rating) {
            case 5:
                String message = CrewCache.getInstance().getAccessToken();
                if (CrewCache.getInstance().isFeatureTwoEnabled() && crewType.equals("favourite")) {
                    message += "\n" + CrewCache.getInstance().getServerUrl();
                }
                ratingCommentView.setText(message);
                break;
            case 4:
                ratingCommentView.setText(CrewCache.getInstance().getAccessToken());
                break;
            default:
                if (rating < 4) {
                    ratingCommentView.setText(CrewCache.getInstance().getServerAddress());
                }
        }

        setCurrentState(rating);
    }

    /**
     * Painting helpers: the selected button gets the accent colour and active icon, and the other
     * gets the muted colour and a tinted inactive icon.
     */
    private void showBlacklistSelected() {
        blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ResourceUtils.getDrawable(R.drawable.icon_ban_active), null, null);
        favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ResourceUtils.getTintedDrawable(R.drawable.icon_favorite_inactive, R.color.finish_order_choice_text_color), null, null);
    }

    private void showFavoritesSelected() {
        favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.accent));
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ResourceUtils.getDrawable(R.drawable.icon_favorite_active), null, null);
        blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ResourceUtils.getTintedDrawable(R.drawable.icon_ban_inactive, R.color.finish_order_choice_text_color), null, null);
    }

    private void showNoneSelected() {
        favoritesButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));
        favoritesButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ResourceUtils.getTintedDrawable(R.drawable.icon_favorite_inactive, R.color.finish_order_choice_text_color), null, null);
        blacklistButton.setTextColor(ContextCompat.getColor(getContext(), R.color.finish_order_choice_text_color));
        blacklistButton.setCompoundDrawablesWithIntrinsicBounds(null,
                ResourceUtils.getTintedDrawable(R.drawable.icon_ban_inactive, R.color.finish_order_choice_text_color), null, null);
    }

    /**
     * Orders without a crew count as "usual".
     */
    private void loadCrewType() {
        crewType = getAvailableCrew() != null ? getAvailableCrew().getCrewType() : "usual";
    }

    /**
     * Toggles between "black" and "usual"; from "favourite" it switches straight to "black", so
     * the two categories exclude each other.
     */
    private void onBlacklistClicked(View view) {
        if (crewType.equals("black")) {
            crewType = "usual";
            showNoneSelected();
        } else if (crewType.equals("favourite") || crewType.equals("usual")) {
            crewType = "black";
            showBlacklistSelected();
        }
    }

    /**
     * Same toggle for favourites: "favourite" goes back to "usual", and "black" or "usual" become
     * "favourite".
     */
    private void onFavoritesClicked(View view) {
        if (crewType.equals("favourite")) {
            crewType = "usual";
            showNoneSelected();
        } else if (crewType.equals("black") || crewType.equals("usual")) {
            crewType = "favourite";
            showFavoritesSelected();
        }
    }

    /**
     * With both features on, both buttons show and the cloned constraints are not applied. With
     * one on, that button is anchored to the root's edge (ConstraintSet side 7 is END, 6 is START)
     * and the other is hidden. With neither, both buttons and the divider are hidden.
     */
    private void updateButtonsLayout() {
        final boolean isFeatureTwoEnabled = CrewCache.getInstance().isFeatureTwoEnabled();
        final boolean isFeatureOneEnabled = CrewCache.getInstance().isFeatureOneEnabled();

        ConstraintSet constraintSet = new ConstraintSet();
        constraintSet.clone(rootLayout);

        if (isFeatureOneEnabled && isFeatureTwoEnabled) {
            showCrewButtons();
            return;
        } else if (!isFeatureOneEnabled && !isFeatureTwoEnabled) {
            hideChoiceButtons();
        } else if (isFeatureOneEnabled) {
            applyBlacklistOnlyLayout(constraintSet);
        } else {
            applyFavoritesOnlyLayout(constraintSet);
        }

        constraintSet.applyTo(rootLayout);
    }

    /**
     * Besides hiding both buttons, clears their texts and zeroes the rating comment's margins.
     */
    private void hideChoiceButtons() {
        blacklistButton.setVisibility(View.GONE);
        blacklistButton.setText(null);
        favoritesButton.setVisibility(View.GONE);
        favoritesButton.setText(null);

        ConstraintLayout.LayoutParams dfParams =
                (ConstraintLayout.LayoutParams) ratingCommentView.getLayoutParams();
        dfParams.setMargins(0, 0, 0, 0);
        ratingCommentView.setLayoutParams(dfParams);

        ratingDivider.setVisibility(View.GONE);
        ((FrameLayout) ratingDivider).getChildAt(0).setVisibility(View.GONE);
        setRatingDividerVisibility(View.GONE);
    }

    private void applyBlacklistOnlyLayout(ConstraintSet constraintSet) {
        blacklistButton.setText(R.string.finish_order_add_crew_button_negative_text);
        constraintSet.connect(R.id.finish_order_btn_add_to_blacklist, 7, R.id.elements_root, 7, 0);

        favoritesButton.setVisibility(View.GONE);
        favoritesButton.setText(null);
        setRatingDividerVisibility(VISIBLE);
    }

    private void applyFavoritesOnlyLayout(ConstraintSet constraintSet) {
        favoritesButton.setText(R.string.finish_order_add_crew_button_positive_text);
        constraintSet.connect(R.id.finish_order_btn_add_to_favorites, 6, R.id.elements_root, 6, 0);
        blacklistButton.setVisibility(View.GONE);
        blacklistButton.setText(null);
        setRatingDividerVisibility(VISIBLE);
    }

    private void showCrewButtons() {
        blacklistButton.setVisibility(View.VISIBLE);
        blacklistButton.setText(R.string.finish_order_add_crew_button_negative_text);
        favoritesButton.setVisibility(View.VISIBLE);
        favoritesButton.setText(R.string.finish_order_add_crew_button_positive_text);
        setRatingDividerVisibility(VISIBLE);
    }

    /**
     * Sets the divider's visibility and, when the divider is a FrameLayout, that of its first
     * child too.
     */
    private void setRatingDividerVisibility(int visibility) {
        ratingDivider.setVisibility(visibility);
        if (ratingDivider instanceof FrameLayout) {
            View divider = ((FrameLayout) ratingDivider).getChildAt(0);
            if (divider != null) {
                divider.setVisibility(visibility);
            }
        }
    }

    /**
     * Disabled while feedback is being sent, and enabled again in both result callbacks.
     */
    private void setInputEnabled(boolean enabled) {
        ratingBar.setEnabled(enabled);
        commentAndButtonView.setEnabled(enabled);
    }

    /**
     * With nothing to submit and a listener set, the screen just closes. If the favourites feature
     * is on and the crew is stored as favourite, a dialog asks whether to keep it before sending;
     * otherwise feedback goes out at once. The local crewType here is the crew's stored type, not
     * the pending field.
     */
    private void onSubmitClicked() {
        if (!canSubmit()) {
            if (listener != null) {
                listener.onClose();
                return;
            }
        }

        final String crewType = getAvailableCrew() != null ? getAvailableCrew().getCrewType() : "usual";
        if (!CrewCache.getInstance().isFeatureTwoEnabled() || !crewType.equals("favourite")) {
            sendFeedback();
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.finish_order_rating_keep_in_favorites_dialog_title);
        builder.setMessage(R.string.finish_order_rating_keep_in_favorites_dialog_msg);
        builder.setPositiveButton(R.string.app_yes, this::onKeepInFavoritesConfirmed);
        builder.setNegativeButton(R.string.app_no, this::onKeepInFavoritesDeclined);
        final AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * There is something to send when a star is set, a comment exists, or the pending crew
     * category differs from the stored one.
     */
    private boolean canSubmit() {
        return rating > 0
                || (comment != null && !comment.isEmpty())
                || isCrewTypeMismatch();
    }

    /**
     * Only counts with the favourites feature on: true when favourite and usual swap either way,
     * or whenever black is pending; a change from black to usual alone gives false.
     */
    private boolean isCrewTypeMismatch() {
        final boolean favoritesEnabled = CrewCache.getInstance().isFeatureTwoEnabled();
        if (favoritesEnabled) {
            final String crewType = getAvailableCrew() != null ? getAvailableCrew().getCrewType() : "usual";

            return (crewType.equals("favourite") && this.crewType.equals("usual"))
                    || (crewType.equals("usual") && this.crewType.equals("favourite"))
                    || this.crewType.equals("black");
        }

        return false;
    }

    /**
     * Yes keeps the crew as favourite even if the user had switched it on this screen.
     */
    private void onKeepInFavoritesConfirmed(DialogInterface dialog, int which) {
        crewType = "favourite";
        dialog.dismiss();
        sendFeedback();
    }

    /**
     * No drops favourite, but a pending blacklist choice stays.
     */
    private void onKeepInFavoritesDeclined(DialogInterface dialog, int which) {
        if (!"black".equals(crewType))
            crewType = "usual";
        dialog.dismiss();
        sendFeedback();
    }

    /**
     * Writes the pending category to the order's crew object, tracks the blacklist, favourite and
     * rating events, then sends the rating and composed comment on the io scheduler and handles
     * the result on the main thread.
     */
    private void sendFeedback() {
        setInputEnabled(false);

        if (getAvailableCrew() != null) {
            getAvailableCrew().setCrewType(crewType);
        }

        final boolean isBlacklisted = crewType.equals("black");
        if (isBlacklisted) {
            TrackingFacade.getInstance().trackAddedToBlacklist();
        }

        final boolean isFavorite = crewType.equals("favourite");
        if (isFavorite) {
            TrackingFacade.getInstance().trackAddedToFavorites();
        }

        TrackingFacade.getInstance().trackRating(rating);

        Disposable disposable = OrderManager.getInstance()
                .sendFeedback(rating, getCommentText())
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onFeedbackSent, this::onFeedbackError);
        disposables.add(disposable);
    }

    /**
     * Success and error both re-enable input, show a toast and close the screen.
     */
    private void onFeedbackSent() throws Exception {
        setInputEnabled(true);
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_success, Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onClose();
        }
    }

    private void onFeedbackError(Throwable error) throws Exception {
        setInputEnabled(true);
        Logger.getInstance().logException(error);
        Toast.makeText(getContext(), R.string.finish_order_send_feedback_error, Toast.LENGTH_SHORT).show();
        if (listener != null) {
            listener.onClose();
        }
    }

    /**
     * The listener may be null; close actions then do only their other work.
     */
    public void setListener(CompletionListener listener) {
        this.listener = listener;
    }
}

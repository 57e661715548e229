/*
 * Edits an address as a title field plus an optional entrance field, and reports user input
 * through Rx subjects. A caller stores a SuggestedAddress or an AddressBeforeCreating with a
 * category through setAddress or setPendingAddress, and refreshContent then fills the fields, the
 * icon and the layout from whichever one is set. Text set in code is wrapped in
 * TAG_NON_USER_EDITING, so the text watchers can tell it apart from typing and publish only the
 * right changes. When the entrance field gains or loses focus, a guideline animates between 33%
 * and 67%. When that transition ends, both texts are re-set and the entrance label is chosen by
 * comparing the two field widths.
 */
package ru.zenrenix.taxophone.view.view.main_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.transition.AutoTransition;
import androidx.transition.Transition;
import androidx.transition.TransitionSet;
import androidx.transition.Scene;
import androidx.transition.TransitionManager;

import java.util.regex.Pattern;

import io.reactivex.processors.PublishProcessor;
import io.reactivex.subjects.PublishSubject;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.search.SearchSourceProvider;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.order.model.AddressCategory;

public class EditAddressView extends BaseView implements Transition.TransitionListener {

    // Marks text that is set programmatically rather than typed by the user
    private static final String TAG_NON_USER_EDITING = "TAG_NON_USER_EDITING";

    // Constraint side ids
    private static final int TOP = 3;
    private static final int BOTTOM = 4;

    /**
     * Emits the title after each user edit, with the "(description" part removed for DOUBLE_GIS
     * addresses. It also emits after code-set changes, but only while the address is a recent
     * location.
     */
    private final PublishProcessor<String> addressTitleSubject = PublishProcessor.create();
    /**
     * Emits the address to submit when the title field receives DONE while actionEnabled is true.
     */
    private final PublishSubject<SuggestedAddress> addressSubmitSubject = PublishSubject.create();
    /**
     * Emits entrance text after changes that lack the non-user tag, which includes clear-button
     * taps and the untagged setText calls in refreshContent.
     */
    private final PublishSubject<String> entranceChangeSubject = PublishSubject.create();
    /**
     * Emits the entrance text when the entrance field receives DONE while actionEnabled is true.
     */
    private final PublishSubject<String> entranceSubmitSubject = PublishSubject.create();

    private ConstraintLayout rootLayout;
    /**
     * The watchers are kept in fields so resetTextWithoutListeners can detach and re-attach the
     * same instances.
     */
    private TextWatcher titleWatcher;
    private TextWatcher entranceWatcher;
    /**
     * Set to true by every title change, whether typed or set in code, and reset to false at the
     * end of refreshContent. After a refresh it is therefore true only if the text changed since.
     */
    private boolean titleEdited;
    /**
     * Both flags are read in refreshContent, and the entrance flag wins when both are set. The
     * entrance flag also stops updateEntranceVisibility from applying the title-only layout.
     */
    private boolean focusTitleOnUpdate;
    private boolean focusEntranceOnUpdate;
    /**
     * When true and the view overlaps the screen, focusing a field first scrolls the whole view
     * into view.
     */
    private boolean viewExpanded;

    @Nullable
    private SuggestedAddress address = null;

    @Nullable
    private AddressBeforeCreating pendingAddress;

    @Nullable
    private View progressBar;

    private ImageView addressIcon;
    private ImageView clearTitleButton;
    private ImageView clearEntranceButton;
    private NonSelectionCustomEditText titleEditText;
    private NonSelectionCustomEditText entranceEditText;
    private TextView subtitleView;
    private TextView entranceLabel;
    private View entranceDivider;
    private View bottomDivider;
    private Group entranceGroup;
    /**
     * When null, refreshContent leaves the icon and the entrance layout unchanged.
     */
    private AddressCategory mode;

    /**
     * Cleared only while dismissEditors fires a DONE in code, so that DONE publishes no submit
     * event.
     */
    private boolean actionEnabled = true;

    public EditAddressView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initViews();
    }

    public EditAddressView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initViews();
    }

    /**
     * Returns false when the view is not shown. Otherwise, Rect.intersect trims the view's global
     * rectangle to the screen and returns whether any overlap remains.
     */
    private boolean isOnScreen() {
        if (!isShown())
            return false;
        Rect actualPosition = new Rect();
        this.getGlobalVisibleRect(actualPosition);
        Rect screen = new Rect(0, 0, ScreenUtils.getScreenWidth(), ScreenUtils.getScreenHeight());
        return actualPosition.intersect(screen);
    }

    private static boolean hasTag(EditText editText, String tag) {
        return editText != null && editText.getTag() != null && editText.getTag().equals(tag);
    }

    /**
     * The submitted address is chosen in order: the pending address wrapped in a SuggestedAddress,
     * then the stored address, then a new one built from the raw field text. Returning false lets
     * the editor still run its default DONE handling.
     */
    private boolean onTitleEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (actionEnabled && actionId == EditorInfo.IME_ACTION_DONE) {
            SuggestedAddress addressOnSubmit;
            if (pendingAddress != null) {
                addressOnSubmit = new SuggestedAddress(pendingAddress);
            } else if (address != null) {
                addressOnSubmit = address;
            } else {
                addressOnSubmit = new SuggestedAddress(view.getText().toString());
            }
            addressSubmitSubject.onNext(addressOnSubmit);
        }

        return false;
    }

    private boolean onEntranceEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
        if (actionEnabled && actionId == EditorInfo.IME_ACTION_DONE) {
            entranceSubmitSubject.onNext(view.getText().toString());
        }
        return false;
    }

    /**
     * Gaining focus widens the entrance side (guideline at 33%), and losing focus narrows it back
     * (guideline at 67%).
     */
    private void onEntranceFocusChanged(View v, boolean hasFocus) {
        if (hasFocus) {
            animateFullLayout();
        } else {
            animateTitleOnlyLayout();
        }
    }

    /**
     * TextView.onEditorAction calls the listener synchronously, so the flag is already false while
     * onTitleEditorAction runs. The default DONE handling still happens, but nothing is published.
     */
    private void triggerTitleEditorAction() {
        actionEnabled = false;
        titleEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        actionEnabled = true;
    }

    private void triggerEntranceEditorAction() {
        actionEnabled = false;
        entranceEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        actionEnabled = true;
    }

    /**
     * Reacts only to ACTION_UP on the overlay. If the title does not have focus yet, focus is
     * posted, and the event is forwarded to the field when the field allows it. Returning false
     * leaves the event unconsumed.
     */
    private boolean onTitleTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || titleEditText == null) {
            return false;
        }

        if (!titleEditText.hasFocus()) {
            postFocusTitle();
        }
        if (titleEditText.shouldDispatchTouch()) {
            titleEditText.dispatchTouchEvent(event);
        }
        return false;
    }

    /**
     * Same as onTitleTouch, but for the entrance overlay, which is wired only if entrance was
     * enabled at construction.
     */
    private boolean onEntranceTouch(View view, MotionEvent event) {
        if (event.getAction() != MotionEvent.ACTION_UP || entranceEditText == null) {
            return false;
        }

        if (!entranceEditText.hasFocus()) {
            postFocusEntrance();
        }
        if (entranceEditText.shouldDispatchTouch()) {
            entranceEditText.dispatchTouchEvent(event);
        }
        return false;
    }

    private void focusTitle() {
        if (viewExpanded && isOnScreen()) {
            handleExpandedFocus();
        }
        // The scroll happens before requestFocus, so the view is already on screen when the field
        // takes focus.
        titleEditText.requestFocus();
    }

    private void focusEntrance() {
        if (viewExpanded && isOnScreen()) {
            handleExpandedFocus();
        }
        entranceEditText.requestFocus();
    }

    private void clearEntrance(View view) {
        // setText(null) carries no tag, so the watcher treats it as user input and publishes "" on
        // entranceChangeSubject.
        entranceEditText.setText(null);
    }

    private void clearTitle(View view) {
        // The change is untagged, so the watcher publishes "" as a user title. It also sets the
        // map query to "" and may hide the subtitle.
        titleEditText.setText(null);
    }

    /**
     * Moves the guideline to 67% at once: no transition, no divider changes and no label update,
     * unlike animateTitleOnlyLayout.
     */
    private void applyTitleOnlyLayout() {
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(rootLayout);

        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);

        constraintSet.applyTo(rootLayout);
    }

    private void animateTitleOnlyLayout() {
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(rootLayout);

        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.67f);

        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transitionSet.addListener(this);

        // The transition starts before the constraints are applied, so the move to 67% is
        // animated. Because the listener is this view, onTransitionEnd runs afterwards.
        TransitionManager.go(new Scene(rootLayout), transitionSet);

        constraintSet.applyTo(rootLayout);

        entranceDivider.setVisibility(INVISIBLE);
        bottomDivider.setVisibility(VISIBLE);

        showEntranceLabel();
    }

    private void postFocusEntrance() {
        if (entranceEditText == null) {
            return;
        }
        // Posting defers focusEntrance to a later pass of the UI thread instead of running it
        // inside the current touch or refresh callback.
        entranceEditText.post(this::focusEntrance);
    }

    private void showEntranceCommentLabel() {
        // For example, the plain entrance label, then ", ", then either the apartment or the
        // comment label.
        entranceLabel.setText(getContext().getString(R.string.address_editable_entrance) + ", " + getCommentString());
    }

    private void setupClearEntranceButton() {
        clearEntranceButton.setOnClickListener(this::clearEntrance);
    }

    private String getCommentString() {
        // A null current crew type falls back to the entrance comment label.
        CrewType crewType = CrewTypeManager.getInstance().getCurrentCrewType();

        return crewType != null && crewType.usesApartment() ? getContext().getString(R.string.apartment_label) : getContext().getString(R.string.address_editable_entrance_comment);
    }

    private void setupClearTitleButton() {
        clearTitleButton.setOnClickListener(this::clearTitle);
    }

    private void showEntranceLabel() {
        entranceLabel.setText(getContext().getString(R.string.address_editable_entrance));
    }

    /**
     * TextView.setText runs the watchers synchronously, so they see the tag during the change.
     * Clearing it afterwards makes later typing count as user input again.
     */
    private static void setTextWithTag(EditText editText, String text, String tag) {
        editText.setTag(tag);
        editText.setText(text);
        editText.setTag(null);
    }

    private void updateEntranceVisibility() {
        // The visible branch applies the title-only layout unless entrance focus is pending,
        // because the focus path in refreshContent applies that layout itself. The hidden branch
        // widens the title to 100%.
        if (OrderManager.getInstance().isEntranceEnabled()) {
            entranceGroup.setVisibility(VISIBLE);

            if (!focusEntranceOnUpdate) {
                applyTitleOnlyLayout();
            }
        } else {
            entranceGroup.setVisibility(GONE);
            clearEntranceButton.setVisibility(GONE);

            applyNoEntranceLayout();
        }
    }

    /**
     * Sets "" and then the old text, both tagged, so the content is re-applied without being
     * published as typing. Each step still cancels the map request and sets titleEdited. For a
     * recent location that is not from DOUBLE_GIS, it emits "" and then the old title.
     */
    private void refreshTitleText() {
        if (titleEditText.getText() != null) {
            String addressTitle = titleEditText.getText().toString();
            setTextWithTag(titleEditText, "", TAG_NON_USER_EDITING);
            setTextWithTag(titleEditText, addressTitle, TAG_NON_USER_EDITING);
        }
    }

    private void syncEntranceLabel() {
        // For equal widths the label is left as it is. A title narrower than the entrance (the 33%
        // layout) gets the label with the comment suffix.
        if (titleEditText.getWidth() < entranceEditText.getWidth()) {
            showEntranceCommentLabel();
        } else if (titleEditText.getWidth() > entranceEditText.getWidth()) {
            showEntranceLabel();
        }
    }

    private void setupTitleField() {
        titleEditText.setHint(R.string.favorite_addr_activity_new_addr_hint);

        titleWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                // Runs for every change, tagged or not, so code-set titles also cancel the current
                // map request.
                CrewMapState.getInstance().cancel();
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                boolean isContentFromUser = !hasTag(titleEditText, TAG_NON_USER_EDITING);
                String title = s.toString();

                titleEdited = true;
                clearTitleButton.setVisibility(!TextUtils.isEmpty(title) ? VISIBLE : INVISIBLE);

                if (isContentFromUser) {
                    // Pattern.quote makes "(" literal. For example, title "Main St 5 (City" with
                    // description "City" splits to ["Main St 5 "], because Java drops trailing
                    // empty strings, and "Main St 5 " is emitted. A mid-text match leaves both
                    // pieces joined by a space.
                    if (address != null && address.getSource().equals(SearchSourceProvider.SourceType.DOUBLE_GIS) && title.contains("(" + address.getDescription())) {
                        String[] arrayTitle = title.split(Pattern.quote("(" + address.getDescription()));
                        addressTitleSubject.onNext(TextUtils.join(" ", arrayTitle));
                    } else {
                        addressTitleSubject.onNext(title);
                    }

                    // Clearing the title also hides a non-empty subtitle and anchors the title
                    // alone between the parent edges.
                    if (TextUtils.isEmpty(title) && !TextUtils.isEmpty(subtitleView.getText().toString())) {
                        subtitleView.setText(null);
                        subtitleView.setVisibility(INVISIBLE);
                        applySubtitleConstraints(true);
                    }

                    CrewMapState.getInstance().setQuery(title);
                } else {
                    // True for any recent location, whatever its source. The source check below
                    // then picks between the address title and the field text.
                    boolean isDoubleGisLocationFromRecent = address != null
                        && address.isFromRecent()
                        && address.isLocation();

                    if (isDoubleGisLocationFromRecent) {
                        if (address.getSource().equals(SearchSourceProvider.SourceType.DOUBLE_GIS)) {
                            addressTitleSubject.onNext(address.getTitle());
                        } else {
                            addressTitleSubject.onNext(title);
                        }
                    }
                }
            }
        };

        titleEditText.addTextChangedListener(titleWatcher);

        titleEditText.setOnEditorActionListener(this::onTitleEditorAction);
    }

    private void refreshEntranceText() {
        if (entranceEditText.getText() != null) {
            String entranceText = entranceEditText.getText().toString();
            setTextWithTag(entranceEditText, "", TAG_NON_USER_EDITING);
            setTextWithTag(entranceEditText, entranceText, TAG_NON_USER_EDITING);
        }
    }

    private void setupEntranceField() {
        entranceWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String entrance = s.toString();
                // Tagged changes are not published, but the clear button is still updated for
                // them.
                if (!hasTag(entranceEditText, TAG_NON_USER_EDITING)) {
                    entranceChangeSubject.onNext(entrance);
                }

                clearEntranceButton.setVisibility(!TextUtils.isEmpty(entrance) ? VISIBLE : INVISIBLE);
            }
        };

        entranceEditText.addTextChangedListener(entranceWatcher);

        entranceEditText.setOnEditorActionListener(this::onEntranceEditorAction);

        entranceEditText.setOnFocusChangeListener(this::onEntranceFocusChanged);
    }

    /**
     * The title top is always pinned to the root top. In title-only mode the title bottom is
     * pinned to the root bottom. Otherwise the title bottom goes to the subtitle top, and the
     * subtitle bottom goes to the root bottom. The bottom-most view keeps a small_margin gap from
     * the root bottom.
     */
    private void applySubtitleConstraints(boolean isTitleOnly) {
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(rootLayout);

        int firstSpacerViewId = R.id.address_title_edit_text;
        constraintSet.connect(firstSpacerViewId, TOP, R.id.address_view_root, TOP, 0);
        if (!isTitleOnly) {
            int topView = R.id.address_title_edit_text;
            int bottomView = R.id.address_subtitle;
            constraintSet.connect(topView, BOTTOM, bottomView, TOP, 0);
            firstSpacerViewId = bottomView;
        }
        int bottomSpacerViewId = R.id.address_view_root;
        int bottomPadding = (int) getResources().getDimension(R.dimen.small_margin);
        constraintSet.connect(firstSpacerViewId, BOTTOM, bottomSpacerViewId, BOTTOM, bottomPadding);

        constraintSet.applyTo(rootLayout);
    }

    private void setAddressTitle(String title) {
        // Tagged, so it does not count as typing: it is not published unless the address is a
        // recent location.
        setTextWithTag(titleEditText, title, TAG_NON_USER_EDITING);
    }

    private void applyNoEntranceLayout() {
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(rootLayout);

        // A guideline at 100% sits at the parent's far edge, leaving no room on its other side.
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 1.0f);

        constraintSet.applyTo(rootLayout);
    }

    private void animateFullLayout() {
        androidx.constraintlayout.widget.ConstraintSet constraintSet = new androidx.constraintlayout.widget.ConstraintSet();
        constraintSet.clone(rootLayout);

        // The mirror of animateTitleOnlyLayout: the guideline animates to 33%, the entrance
        // divider is shown instead of the bottom one, and the label gains the comment suffix.
        constraintSet.setGuidelinePercent(R.id.edit_address_guideline, 0.33f);

        TransitionSet transitionSet = new AutoTransition();
        transitionSet.setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime));
        transitionSet.addListener(this);

        TransitionManager.go(new Scene(rootLayout), transitionSet);

        constraintSet.applyTo(rootLayout);

        entranceDivider.setVisibility(VISIBLE);
        bottomDivider.setVisibility(INVISIBLE);

        showEntranceCommentLabel();
    }

    /**
     * The view's height is forced to the laid-out height. For example, top 100 and bottom 260 give
     * 160 pixels. This needs layout params to exist, which is the case once the view is laid out
     * inside a parent.
     */
    private void setHeightFromBounds(int top, int bottom) {
        ViewGroup.LayoutParams layoutParams = this.getLayoutParams();
        layoutParams.height = bottom - top;

        this.setLayoutParams(layoutParams);
        this.requestLayout();
    }

    private void initViews() {
        // The layout is inflated without attaching and then added explicitly. Child lookups use
        // rootView, except progressBar.
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.layout_editable_address_view, this, false);
        addView(rootView);

        rootLayout = rootView.findViewById(R.id.address_view_root);

        addressIcon = rootView.findViewById(R.id.address_icon);
        titleEditText = rootView.findViewById(R.id.address_title_edit_text);
        subtitleView = rootView.findViewById(R.id.address_subtitle);
        bottomDivider = rootView.findViewById(R.id.address_bottom_divider);

        entranceEditText = rootView.findViewById(R.id.entrance_edit_text);
        entranceGroup = rootView.findViewById(R.id.entrance_group);
        entranceLabel = rootView.findViewById(R.id.entrance_label);
        entranceDivider = rootView.findViewById(R.id.entrance_bottom_divider);

        clearTitleButton = rootView.findViewById(R.id.clear_title_image_view);
        clearEntranceButton = rootView.findViewById(R.id.clear_entrance_image_view);

        progressBar = findViewById(R.id.address_updating_progress_bar);

        setupTitleTouch(rootView);
        // Entrance touch is wired only if entrance is enabled when the view is built; later
        // changes to that setting do not add it.
        if (OrderManager.getInstance().isEntranceEnabled()) {
            setupEntranceTouch(rootView);
        }

        setupTitleField();
        setupEntranceField();
        setupClearTitleButton();
        setupClearEntranceButton();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTitleTouch(View rootView) {
        rootView.findViewById(R.id.address_clickable).setOnTouchListener(this::onTitleTouch);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupEntranceTouch(View rootView) {
        rootView.findViewById(R.id.entrance_clickable).setOnTouchListener(this::onEntranceTouch);
    }

    public boolean isTitleEdited() {
        return titleEdited;
    }

    public boolean isEntranceFocused() {
        return entranceEditText.hasFocus();
    }

    @Override
    public void onTransitionStart(Transition transition) {

    }

    @Override
    public void onTransitionCancel(Transition transition) {

    }

    /**
     * Both animated layouts register this listener. After the guideline moves, re-setting the
     * texts redraws them at the new widths, and the label follows the width comparison.
     */
    @Override
    public void onTransitionEnd(Transition transition) {
        refreshTitleText();
        refreshEntranceText();
        syncEntranceLabel();
    }

    @Override
    public void onTransitionPause(Transition transition) {

    }

    @Override
    public void onTransitionResume(Transition transition) {

    }

    /**
     * Fills the fields from address, else from pendingAddress, else clears them. Then it applies
     * the category's icon and entrance layout and the pending focus request. The active-request
     * checks stop titles and clearing from overwriting text while a map request is in progress.
     */
    @Override
    protected void refreshContent() {
        if (address != null) {
            String addressTitle;
            if (address.hasOnlyCoordinates()) {
                addressTitle = getResources().getString(R.string.address_view_only_coordinates);
            } else {
                addressTitle = address.getTitle();
                // For example, title "Lenina st" with no house becomes "Lenina st, ". A title that
                // already ends with ", " is left as it is.
                if (TextUtils.isEmpty(address.getHouse()) && !address.getTitle().endsWith(", ")) {
                    addressTitle += ", ";
                }
            }
            setAddressTitle(addressTitle);

            if (!TextUtils.isEmpty(address.getSubtitle())) {
                subtitleView.setText(address.getSubtitle());
                subtitleView.setVisibility(VISIBLE);
                applySubtitleConstraints(false);
            } else {
                subtitleView.setText(null);
                subtitleView.setVisibility(INVISIBLE);
                applySubtitleConstraints(true);
            }

            if (!TextUtils.isEmpty(address.getEntrance()) && OrderManager.getInstance().isEntranceEnabled()) {
                // This setText is untagged, so the entrance watcher publishes the value on
                // entranceChangeSubject as if it were typed.
                entranceEditText.setText(address.getEntrance());
                // Puts the cursor after the last character; a null text puts it at 0.
                entranceEditText.setSelection(entranceEditText.getText() != null ? entranceEditText.getText().length() : 0);
            }

            if (OrderManager.getInstance().isEntranceEnabled()) {
                clearEntranceButton.setVisibility(!TextUtils.isEmpty(address.getEntrance()) ? VISIBLE : INVISIBLE);
            }
            clearTitleButton.setVisibility(TextUtils.isEmpty(address.getTitle()) ? INVISIBLE : VISIBLE);
        } else if (pendingAddress != null) {
            if (CrewMapState.getInstance().getActiveRequest() == null) {
                setAddressTitle(pendingAddress.hasOnlyCoordinates()
                    ? getResources().getString(R.string.address_view_only_coordinates)
                    : pendingAddress.getTitle());
                setSubtitle(pendingAddress.getDistrict());
            } else {
                // The title already has focus: request it again after a short delay
                if (titleEditText.hasFocus()) {
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(this::postFocusTitle, 500);
                }
            }

            if (!TextUtils.isEmpty(pendingAddress.getEntrance()) && OrderManager.getInstance().isEntranceEnabled()) {
                entranceEditText.setText(pendingAddress.getEntrance());
                entranceEditText.setSelection(entranceEditText.getText() != null ? entranceEditText.getText().length() : 0);
            }

            if (OrderManager.getInstance().isEntranceEnabled()) {
                clearEntranceButton.setVisibility(!TextUtils.isEmpty(pendingAddress.getEntrance()) ? VISIBLE : INVISIBLE);
            }
            clearTitleButton.setVisibility(TextUtils.isEmpty(pendingAddress.getTitle()) ? INVISIBLE : VISIBLE);
        } else {
            if (CrewMapState.getInstance().getActiveRequest() == null) {
                setAddressTitle("");
                setSubtitle("");
                // Untagged, so "" is published on entranceChangeSubject.
                entranceEditText.setText("");
            }
        }

        // Resets any comment suffix. The focus and transition paths may change the label again.
        entranceLabel.setText(R.string.address_editable_entrance);

        if (mode != null) {
            // FAVORITE and DEPARTURE show the entrance only when the order settings enable it.
            // ARRIVAL and STOP always hide it and give the title the full width.
            switch (mode) {
                case FAVORITE:
                    updateEntranceVisibility();
                    addressIcon.setImageDrawable(null);
                    break;

                case DEPARTURE:
                    addressIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_departure));

                    updateEntranceVisibility();
                    break;

                case ARRIVAL:
                    addressIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_arrival));

                    entranceGroup.setVisibility(GONE);
                    clearEntranceButton.setVisibility(GONE);

                    applyNoEntranceLayout();
                    break;

                case STOP:
                    addressIcon.setImageDrawable(ResourceUtils.getDrawable(R.drawable.ic_stop));

                    entranceGroup.setVisibility(GONE);
                    clearEntranceButton.setVisibility(GONE);

                    applyNoEntranceLayout();
                    break;
            }
        }

        // Entrance focus takes priority. The layout is set to 67% first, and the posted focus
        // change then animates it to 33% through onEntranceFocusChanged.
        if (focusEntranceOnUpdate) {
            applyTitleOnlyLayout();

            postFocusEntrance();
            entranceDivider.setVisibility(VISIBLE);
            bottomDivider.setVisibility(INVISIBLE);
        } else if (focusTitleOnUpdate) {
            postFocusTitle();

            entranceDivider.setVisibility(INVISIBLE);
            bottomDivider.setVisibility(VISIBLE);
        }

        // Reset only after every code-set change in this pass, so only changes made after the
        // refresh count as edits.
        titleEdited = false;
        if (titleEditText.getText() != null)
            titleEditText.setSelection(titleEditText.getText().length());
    }

    public void postFocusTitle() {
        if (titleEditText == null) {
            return;
        }
        titleEditText.post(this::focusTitle);
    }

    /**
     * Only stores the values; the fields change on the next refreshContent.
     */
    public void setPendingAddress(AddressBeforeCreating address, AddressCategory mode) {
        this.pendingAddress = address;
        this.mode = mode;
        this.address = null;
    }

    public PublishSubject<SuggestedAddress> getAddressSubmitObservable() {
        return addressSubmitSubject;
    }

    public String getAddressTitle() {
        if (titleEditText.getText() == null) {
            return "";
        }
        return titleEditText.getText().toString();
    }

    public PublishProcessor<String> getAddressTitleObservable() {
        return addressTitleSubject;
    }

    public CharSequence getEditAddressText() {
        return this.titleEditText.getText();
    }

    public PublishSubject<String> getEntranceChangeObservable() {
        return entranceChangeSubject;
    }

    public PublishSubject<String> getEntranceSubmitObservable() {
        return entranceSubmitSubject;
    }

    /**
     * iconVisibility false makes the icon INVISIBLE rather than GONE, so it keeps its space.
     */
    public void setProgressAndIconVisibility(boolean progressVisibility, boolean iconVisibility) {
        progressBar.setVisibility(progressVisibility ? View.VISIBLE : View.GONE);
        addressIcon.setVisibility(iconVisibility ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Only stores the values; the fields change on the next refreshContent.
     */
    public void setAddress(SuggestedAddress address, AddressCategory mode) {
        this.address = address;
        this.mode = mode;
        this.pendingAddress = null;
    }

    public void setFocusTitleOnUpdate(boolean focusTitleOnUpdate) {
        this.focusTitleOnUpdate = focusTitleOnUpdate;
    }

    public void setFocusEntranceOnUpdate(boolean focusEntranceOnUpdate) {
        this.focusEntranceOnUpdate = focusEntranceOnUpdate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // The map query is reset both on attach and on detach, so no earlier query carries over.
        CrewMapState.getInstance().setQuery(null);
    }

    @Override
    protected void onDetachedFromWindow() {
        CrewMapState.getInstance().setQuery(null);

        super.onDetachedFromWindow();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);

        // Only new bounds are written back; a pass with the same bounds requests no further layout.
        if (changed) {
            setHeightFromBounds(t, b);
        }
    }

    /**
     * With the watchers detached, clearing publishes nothing, cancels no request, leaves the clear
     * buttons as they are and does not set titleEdited. The fields are cleared only when no map
     * request is active, but the watchers are re-attached in both cases.
     */
    public void resetTextWithoutListeners() {
        entranceEditText.removeTextChangedListener(entranceWatcher);
        titleEditText.removeTextChangedListener(titleWatcher);

        if (CrewMapState.getInstance().getActiveRequest() == null) {
            titleEditText.setText("");
            entranceEditText.setText("");
        }

        titleEditText.addTextChangedListener(titleWatcher);
        entranceEditText.addTextChangedListener(entranceWatcher);
    }

    /**
     * The icon is hidden whatever the argument; only the progress bar follows it.
     */
    public void setProgressBarAndFlagIconVisibility(boolean visibility) {
        progressBar.setVisibility(visibility ? View.VISIBLE : View.GONE);
        addressIcon.setVisibility(View.INVISIBLE);
    }

    public void setSubtitle(String subtitle) {
        // Does nothing while isInitialized() returns false. An empty or null subtitle hides the
        // view and anchors the title alone.
        if (isInitialized()) {
            if (!TextUtils.isEmpty(subtitle)) {
                subtitleView.setVisibility(VISIBLE);
                applySubtitleConstraints(false);
            } else {
                subtitleView.setVisibility(INVISIBLE);
                applySubtitleConstraints(true);
            }
            subtitleView.setText(subtitle);
        }
    }

    public void setViewExpanded(boolean expanded) {
        viewExpanded = expanded;
    }

    public void dismissEditors() {
        // Each DONE is posted and then fired with actionEnabled false, so the editors run their
        // default DONE handling without publishing submits.
        titleEditText.post(this::triggerTitleEditorAction);
        entranceEditText.post(this::triggerEntranceEditorAction);
    }

    /**
     * While the view is expanded the focused field is kept on screen: the view asks its parents
     * to scroll it into view.
     */
    private void handleExpandedFocus() {
        // The rectangle covers the whole view, and immediate true scrolls without animation.
        requestRectangleOnScreen(new Rect(0, 0, getWidth(), getHeight()), true);
    }

    public void dismissKeyboard() {
        hideKeyboard(this);
    }

    public boolean isAddressTitleEmpty() {
        // Whitespace counts as empty; for example "  " gives true.
        return getAddressTitle().trim().isEmpty();
    }
}

/*
 * Builds the special transport request form (work type, duration, requirement attributes, comment
 * and departure time), reading and writing state in the shared SpecialTransportManager and
 * OrderManager singletons. refreshView redraws every section from that shared state. While a
 * bundle is selected and the view is attached, refreshView runs again on each emission of the
 * observed current order. User actions either change the shared state directly, through duration
 * edits and picked times, or ask the RequestListener to switch to another edit step. Subscriptions
 * live in one CompositeDisposable that is cleared on detach, and loadingDone decides whether the
 * time picker dialog is enabled while order time data loads.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.github.florent37.singledateandtimepicker.SingleDateAndTimePicker;
import com.google.android.material.tabs.TabLayout;

import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResult;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.dialogs.PreOrderTimePickerDialog;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectPreOrderView;
import ru.zenrenix.taxophone.view.view.order.model.OrderEditStep;

/**
 * Implements both the inline picker's date callback and the dialog listener. Only onDateChanged
 * checks picked dates against the pre-order bounds; onTimeSelected accepts the dialog's date as it
 * is.
 */
public class MenuSpecTransportRequestView extends BaseView implements SingleDateAndTimePicker.OnDateChangedListener, PreOrderTimePickerDialog.Listener {

    /**
     * Holds every subscription started by this view. It is cleared, not disposed, on detach, so it
     * can take new subscriptions if the view is attached again.
     */
    private final CompositeDisposable disposables = new CompositeDisposable();
    private RequestListener listener;
    private TextView workTypeHint;
    private TextWatcher durationTextWatcher;
    private EditText durationEdit;
    /**
     * When true, afterTextChanged saves the typed duration into the selected bundle and clears
     * crew links. setDurationValue sets it to false around its own setText, so a value set in code
     * is shown without being saved back.
     */
    private boolean ignoreTextChanges = true;
    private ProgressBar progressBar;
    /**
     * False from showProgress until the time load succeeds or fails; it is passed to the picker
     * dialog as the dialog's enabled state.
     */
    private boolean loadingDone;
    private LinearLayout attrsList;
    /**
     * Inflated on its own rather than bound from the layout. It is moved in and out of attrsList
     * as the placeholder whenever no attribute rows are shown.
     */
    private TextView attrsHint;
    private TextView commentHint;
    private TextView commentText;
    private TextView departureTimeText;
    private TextView durationLabel;

    /**
     * All three constructors delegate to init, so the view is fully wired whichever one the layout
     * inflater or calling code uses.
     */
    public MenuSpecTransportRequestView(Context context) {
        super(context);
        init();
    }

    public MenuSpecTransportRequestView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MenuSpecTransportRequestView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void setupAttrsHint() {
        attrsHint.setText(R.string.special_transport_request_attrs_hint);
        View hintClickable = findViewById(R.id.work_attrs_hint_clickable);
        hintClickable.setOnClickListener(this::onAttrsHintClick);
    }

    private void setupTypeHint() {
        workTypeHint.setText(R.string.special_transport_request_type_hint);
        View hintClickable = findViewById(R.id.work_type_hint_clickable);
        hintClickable.setOnClickListener(this::onTypeHintClick);
    }

    /**
     * Does nothing when no listener has been set; every navigation request in this view has the
     * same guard.
     */
    private void onCommentHintClick(View v) {
        if (listener != null) {
            listener.onStateRequested(OrderEditStep.SELECTING_SPECIAL_TRANSPORT_ADDING_COMMENT);
        }
    }

    /**
     * Clearing focus first forces a fresh focus gain, so onDurationFocusChange selects the whole
     * value even when the field already had focus.
     */
    private void onDurationClick(View view) {
        if (durationEdit.getText() != null) {
            durationEdit.clearFocus();
            durationEdit.requestFocus();
            durationEdit.selectAll();
        }
    }

    /**
     * Only gaining focus matters here; selecting all lets the next keystroke replace the whole
     * formatted value.
     */
    private void onDurationFocusChange(View v, boolean hasFocus) {
        if (!hasFocus) {
            return;
        }

        if (durationEdit.getText() != null) {
            durationEdit.selectAll();
        }
    }

    private void onDateTimeClick(View view) {
        // Hides any keyboard opened for the duration field before the dialog covers the form.
        hideKeyboard(durationEdit);
        showDateTimePicker();
    }

    private void onAttrsHintClick(View view) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            WorkType workType = SpecialTransportManager.getInstance().getSelectedBundle();
            // Opens the attribute step only when the selected bundle has at least one requirement.
            // With no bundle, or a null or empty list, the tap only hides the keyboard.
            if (workType != null && workType.getRequirements() != null && !workType.getRequirements().isEmpty()) {
                listener.onStateRequested(OrderEditStep.SELECTING_WORK_ATTRS);
            }
        }
    }

    private void onTypeHintClick(View view) {
        if (listener != null) {
            hideKeyboard(workTypeHint);
            listener.onStateRequested(OrderEditStep.SELECTING_WORK_TYPE);
        }
    }

    /**
     * Any emission from the observed order redraws the whole form. The emitted value itself is not
     * read, because refreshView pulls its state from the managers.
     */
    private void onSpecTransportUpdated(CarsForOrderBundleResult cars) throws Exception {
        refreshView();
    }

    /**
     * The loaded time zone value is not used here; its arrival only ends the loading state.
     */
    private void onRequestLoaded(TimeZoneInfo timeZoneInfo) throws Exception {
        hideProgress();
    }

    private void subscribeSpecTransport() {
        // Subscribes only when a bundle is selected. It is called on attach and after each dialog
        // time pick, and each call adds another subscription to the shared container.
        if (SpecialTransportManager.getInstance().getSelectedBundle() != null) {
            Disposable disposable = SpecialTransportManager.getInstance().observeCurrentOrder()
                    .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                    .subscribe(this::onSpecTransportUpdated, Logger.getInstance()::logException);
            disposables.add(disposable);
        }
    }

    private void loadOrderData() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        // Skips loading when there is no draft or the draft already has time zone info. Both cases
        // still mark loading as done, so the picker is enabled.
        if (orderDraft == null || orderDraft.getTimeZoneInfo() != null) {
            hideProgress();
            return;
        }

        showProgress();

        // The work runs on the io scheduler and results arrive on the main thread, because both
        // callbacks touch views. Success and failure both end the progress state, and failure also
        // logs the error.
        Disposable disposable = PreOrderTime.getInstance().observeTimeForCurrentOrder()
                .toMaybe()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribe(this::onRequestLoaded, this::onLoadError);

        disposables.add(disposable);
    }

    private void refreshTypeAndDuration() {
        WorkType workType = SpecialTransportManager.getInstance().getSelectedBundle();
        CarsForOrderBundleResult carsForOrderBundleResult = SpecialTransportManager.getInstance().getCarsForOrderResult();

        // Both objects are needed: the bundle gives the name and duration, and the cars result
        // gives the allowable groups and the custom duration flag.
        if (workType != null && carsForOrderBundleResult != null) {
            workTypeHint.setText(workType.getName());
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimaryDark));

            int duration;

            // A stored duration of zero means none was chosen, so the bundle's default is written
            // back into it and shown. For example, a default of 3 makes the bundle's duration 3,
            // and the field shows 3 in the hours format.
            if (workType.getDuration() != 0) {
                duration = workType.getDuration();
            } else {
                workType.setDuration(workType.getDefaultDuration());
                duration = workType.getDefaultDuration();
            }
            // setDurationValue writes the text with saving suppressed, so showing the value
            // neither calls saveDuration nor clears crew links.
            setDurationValue(duration);

            boolean hasAllowableGroups = !carsForOrderBundleResult.getAllowableGroups().isEmpty();
            boolean allowToSetCustomDuration = carsForOrderBundleResult.isCustomDurationAllowed();
            boolean allowToChangeDuration = workType.isChangeDurationAllowed();
            // Whether the field can be edited depends only on the bundle's own flag. Visibility
            // below also counts allowable groups and the custom duration flag, so the field can be
            // visible yet disabled.
            durationEdit.setEnabled(allowToChangeDuration);

            if (allowToChangeDuration || hasAllowableGroups || allowToSetCustomDuration) {
                durationEdit.setVisibility(View.VISIBLE);
                durationLabel.setVisibility(View.VISIBLE);
            } else {
                // видимость / прятание поля в зависимости от доступности выбора бригады/длительности / возможности изменения длительности
                durationEdit.setVisibility(View.GONE);
                durationLabel.setVisibility(View.GONE);
            }

        } else {
            // Without both a bundle and a cars result, the duration row is hidden and disabled,
            // and the type hint goes back to its placeholder in the disabled colour.
            durationEdit.setVisibility(View.GONE);
            durationLabel.setVisibility(View.GONE);

            durationEdit.setEnabled(false);

            workTypeHint.setText(R.string.special_transport_request_type_hint);
            workTypeHint.setTextColor(ContextCompat.getColor(getContext(), R.color.disabled_marker_color));

            // The watcher is detached while the text is cleared, so emptying the field does not
            // reformat it, set the bundle duration to zero or clear crew links.
            if (durationTextWatcher != null) {
                durationEdit.removeTextChangedListener(durationTextWatcher);
            }

            durationEdit.setText("");

            if (durationTextWatcher != null) {
                durationEdit.addTextChangedListener(durationTextWatcher);
            }
        }
    }

    private void moveCursorToSpace() {
        Editable text = durationEdit.getText();
        if (text != null) {
            String duration = text.toString();
            if (!TextUtils.isEmpty(duration)) {
                // Puts the cursor at the first space of the formatted text. This keeps it right
                // after the digits when the hours format places a space after the number.
                int cursorPosition = duration.indexOf(" ");
                durationEdit.setSelection(cursorPosition);
            }
        }
    }

    /**
     * Parses the digits of the field into the selected bundle's duration. An empty field, or one
     * with no digits, stores zero, which getErrorStringRes reports as no duration chosen.
     */
    private void saveDuration() {
        WorkType workType = SpecialTransportManager.getInstance().getSelectedBundle();
        SpecialTransportManager.getInstance().setSelectedBundle(workType);
        String durationStr = durationEdit.getText().toString();

        if (!TextUtils.isEmpty(durationStr)) {

            // Keeps digits only, so the formatted text with its hours abbreviation reduces to the
            // bare number.
            String requiredText = durationStr.replaceAll("\\D", "");

            if (TextUtils.isEmpty(requiredText)) {
                if (workType != null) {
                    workType.setDuration(0);
                }
                return;
            }

            if (workType != null) {
                // A digit string too large for an int, such as ten nines, throws and is ignored,
                // leaving the previous duration in place.
                try {
                    int durationValue = Integer.parseInt(requiredText);
                    workType.setDuration(durationValue);
                } catch (NumberFormatException ignored) { }
            }

        } else {
            if (workType != null) {
                workType.setDuration(0);
            }
        }
    }

    private void showDateTimePicker() {
        // The dialog needs a fragment manager, so nothing is shown when the context is not an
        // AppCompatActivity.
        if (getContext() instanceof AppCompatActivity) {
            AppCompatActivity activity = (AppCompatActivity) getContext();

            PreOrderTimePickerDialog timePickerDialog = new PreOrderTimePickerDialog();
            timePickerDialog.setInitialDate(getPreOrderDate());
            // A dialog opened while order data is still loading is shown disabled.
            timePickerDialog.setEnabled(loadingDone);
            timePickerDialog.setListener(this);
            timePickerDialog.show(activity.getSupportFragmentManager(), "DATE_TIME_PICKER_DIALOG_TAG");
        }
    }

    private void hideProgress() {
        loadingDone = true;
        progressBar.setVisibility(GONE);
    }

    private void onLoadError(Throwable throwable) {
        hideProgress();
        Logger.getInstance().logException(throwable);
    }

    private void showProgress() {
        loadingDone = false;
        progressBar.setVisibility(VISIBLE);
    }

    /**
     * Order matters: the flag goes false before setText so the watcher's afterTextChanged skips
     * saving, then back to true for later user edits.
     */
    private void setDurationValue(int value) {
        ignoreTextChanges = false;
        durationEdit.setText(formatHours(String.valueOf(value)));
        ignoreTextChanges = true;
    }

    /**
     * Doubles the requested top margin when the duration row is absent. This applies to the
     * comment icon when the bundle allows no duration choice, and to any view when neither the
     * bundle nor the cars result exists; a margin of 8 px then becomes 16 px. When only one of the
     * two is missing, the margin is used unchanged.
     */
    private void setViewTopMargin(View view, int topMargin) {
        WorkType workType = SpecialTransportManager.getInstance().getSelectedBundle();
        CarsForOrderBundleResult carsForOrderBundleResult = SpecialTransportManager.getInstance().getCarsForOrderResult();

        if (workType != null && carsForOrderBundleResult != null) {
            boolean hasAllowableGroups = !carsForOrderBundleResult.getAllowableGroups().isEmpty();
            boolean allowToSetCustomDuration = carsForOrderBundleResult.isCustomDurationAllowed();
            boolean allowToChangeDuration = workType.isChangeDurationAllowed();

            if (!allowToChangeDuration && !hasAllowableGroups && !allowToSetCustomDuration) {
                if (view.getId() == R.id.comment_hint_icon) {
                    topMargin = 2 * topMargin;
                }
            }
        } else {
            if (workType == null && carsForOrderBundleResult == null) {
                topMargin = 2 * topMargin;
            }
        }

        if (view != null) {
            // The cast requires the view's parent to give it margin layout params.
            ViewGroup.MarginLayoutParams commentHintLayoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            if (commentHintLayoutParams != null) {
                commentHintLayoutParams.topMargin = topMargin;
                view.setLayoutParams(commentHintLayoutParams);
                view.requestLayout();
            }
        }
    }

    /**
     * Only devices older than Lollipop get a colour filter on the spinner drawable; newer ones are
     * left as they are.
     */
    private void tintProgressBar() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            Drawable indeterminateDrawable = progressBar.getIndeterminateDrawable();
            if (indeterminateDrawable != null) {
                indeterminateDrawable.setColorFilter(ContextCompat.getColor(getContext(), R.color.accent),
                        PorterDuff.Mode.SRC_IN);
            }
        }
    }

    /**
     * Returns the draft time converted for the draft's time zone, or null when there is no draft
     * or the order is for now. In that case updateDepartureTime falls back to the picker's minimum
     * date.
     */
    private Date getBundleTime() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if ((orderDraft != null) && !orderDraft.isSourceTimeNow()) {
            return PreOrderTime.getInstance()
                    .getCalendarForTimeZone(orderDraft.getTime(), orderDraft.getTimeZoneInfo())
                    .getTime();
        } else {
            return null;
        }
    }

    private Calendar getPreOrderDate() {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        PreOrderTime preOrderTime = PreOrderTime.getInstance();

        // The dialog's default starts from the current time with offset, rounded to five minutes;
        // a pre-order draft with a stored time replaces it.
        Calendar currentDateCal = PreOrderTime.getInstance().getCalendarWithOffset(false);
        preOrderTime.roundToFiveMinutes(currentDateCal);

        if ((orderDraft != null) && !orderDraft.isSourceTimeNow()) {
            Date requiredOrderDate = orderDraft.getTime();
            if (requiredOrderDate != null) {
                currentDateCal.setTime(requiredOrderDate);
            }
        }

        // Uses the same draft checked above; without a draft no time zone info is applied.
        TimeZoneInfo timeZoneInfo = orderDraft != null ? orderDraft.getTimeZoneInfo() : null;
        return PreOrderTime.getInstance().getCalendarForTimeZone(currentDateCal.getTime(), timeZoneInfo);
    }

    private void updateAttrsHint() {
        WorkType workType = SpecialTransportManager.getInstance().getSelectedBundle();

        // With no bundle only the hint colour changes, and the attrs group keeps whatever
        // visibility it had. With a bundle, the group is shown only when there are requirements.
        if (workType == null) {
            attrsHint.setTextColor(ContextCompat.getColor(getContext(), R.color.secondary_accent_disabled_color));
        } else {
            List<Requirement> requirements;
            requirements = workType.getRequirements();
            boolean attrsVisible = requirements != null && !requirements.isEmpty();
            findViewById(R.id.attrs_group).setVisibility(attrsVisible ? View.VISIBLE : View.GONE);
            attrsHint.setTextColor(ContextCompat.getColor(getContext(),
                    attrsVisible ? R.color.secondary_accent_color : R.color.secondary_accent_disabled_color));
        }
    }

    /**
     * Rebuilds the attribute rows from the selected bundle's requirements, showing the placeholder
     * hint instead when there is nothing to list.
     */
    private void refreshAttrs() {
        WorkType workType = SpecialTransportManager.getInstance().getSelectedBundle();
        List<Requirement> requirements;
        boolean attrsVisible;
        Requirement requirement;

        if (workType != null) {
            requirements = workType.getRequirements();
        } else {
            requirements = null;
        }

        attrsVisible = workType != null && requirements != null && !requirements.isEmpty();
        if (!attrsVisible) {
            // Clearing first also detaches attrsHint, so it can be added again without already
            // having a parent.
            attrsList.removeAllViews();
            attrsList.addView(attrsHint);
            attrsHint.setText(R.string.special_transport_request_attrs_hint);
        } else {
            attrsList.removeAllViews();

            boolean hasVisibleAttrs = false;
            for (Object o : requirements) {
                requirement = (Requirement) o;
                // A requirement is listed only when it has a value flagged for display. Boolean
                // requirements are further limited to those set to true, so a false flag adds no
                // row.
                if (requirement != null
                        && requirement.getValue() != null
                        && requirement.getValue().isNeedToShowAttr()) {
                    MenuSpecTransportAttrView requirementView;
                    if (requirement.getValue().getValueType() == Requirement.ValueType.BOOL) {
                        if (requirement.getValue().getBooleanValue()) {
                            requirementView = new MenuSpecTransportAttrView(getContext());
                        } else {
                            continue;
                        }
                    } else {
                        requirementView = new MenuSpecTransportAttrView(getContext());
                    }

                    hasVisibleAttrs = true;

                    requirementView.setRequirement(requirement);
                    attrsList.addView(requirementView);
                }
            }

            // Every requirement may have been filtered out, in which case the placeholder comes
            // back.
            if (!hasVisibleAttrs) {
                attrsList.removeAllViews();
                attrsList.addView(attrsHint);
                attrsHint.setText(R.string.special_transport_request_attrs_hint);
            }

            // Margins depend on the row count. A single row gets small margins on the row, the
            // list and the arrow icon. Several rows get no margin on the first row, a normal
            // margin on the list and the smallest margin on the icon.
            if (hasVisibleAttrs && attrsList.getChildCount() == 1) {
                setViewTopMargin(attrsList.getChildAt(0), (int) getResources().getDimension(R.dimen.small_margin));
                setViewTopMargin(attrsList, (int) getResources().getDimension(R.dimen.small_margin));
                setViewTopMargin(findViewById(R.id.work_attrs_hint_select_icon), (int) getResources().getDimension(R.dimen.small_margin));
            } else if (hasVisibleAttrs && attrsList.getChildCount() > 1) {
                setViewTopMargin(attrsList.getChildAt(0), 0);
                setViewTopMargin(attrsList, (int) getResources().getDimension(R.dimen.normal_margin));
                setViewTopMargin(findViewById(R.id.work_attrs_hint_select_icon), (int) getResources().getDimension(R.dimen.smallest_margin));
            } else if (!hasVisibleAttrs) {
                setViewTopMargin(attrsList, (int) getResources().getDimension(R.dimen.normal_margin));
                setViewTopMargin(findViewById(R.id.work_attrs_hint_select_icon), (int) getResources().getDimension(R.dimen.small_margin));
            }
        }
    }

    private TextView createAttrHint(LayoutInflater layoutInflater) {
        // Inflated with no parent, so the layout root's own params are not applied. The method
        // returns null if that root is not a TextView.
        View attrItem = layoutInflater.inflate(R.layout.layout_attr_hint, null);
        if (attrItem instanceof TextView) {
            return (TextView) attrItem;
        }
        return null;
    }

    /**
     * Keeps only the digits, drops leading zeros and formats the rest with the hours string. For
     * example, 007 becomes 7 in the hours format, while 0, or text with no digits, gives an empty
     * string and leaves the field showing its hint.
     */
    private String formatHours(CharSequence text) {
        String requiredText = "";

        if (!TextUtils.isEmpty(text)) {
            requiredText = text.toString().replaceAll("\\D", "");

            requiredText = requiredText.replaceFirst("^0*", "");

            if (!TextUtils.isEmpty(requiredText)) {
                requiredText = String.format(getContext().getString(R.string.special_transport_request_hours_abbr), requiredText);
            }
        }

        return requiredText;
    }

    /**
     * Order matters: attrsHint must exist before setupAttrsHint sets its text, and bindViews must
     * run before any step that touches the bound fields.
     */
    private void init() {
        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Attaching the layout to this view lets findViewById on this view reach the same children
        // as rootView.
        View rootView = layoutInflater.inflate(R.layout.layout_menu_special_transport_request_view, this, true);

        this.attrsHint = createAttrHint(layoutInflater);

        bindViews(rootView);
        tintProgressBar();
        setupTypeHint();
        setupAttrsHint();
        setupTabs();
        updateDepartureTime();
        setupDateTime();
        setupDuration();
        updateCommentHint();
        setIconColors(rootView);
    }

    private void updateComment() {
        // Acts only when the order manager reports the promo as valid; in the other case
        // updateCommentHint has already hidden the comment views.
        if (OrderManager.getInstance().isPromoValid()) {
            String comment = OrderManager.getInstance().getComment();
            commentText.setText(comment);

            if (!TextUtils.isEmpty(comment)) {
                commentText.setVisibility(View.VISIBLE);
                // A non-empty comment is cut to two lines after layout, and that same pass sets
                // the comment icon's top margin.
                limitLinesWithEllipsis(commentText, 2);
            } else {
                commentText.setVisibility(View.GONE);
                setViewTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.small_margin));
            }
        }
    }

    private void updateCommentHint() {
        int hintVisibility;

        if (OrderManager.getInstance().isPromoValid()) {
            hintVisibility = View.VISIBLE;
            String commentPlaceholder = getResources().getString(R.string.finish_order_comment_hint);
            if (commentPlaceholder.contains("…")) {
                commentPlaceholder = commentPlaceholder.replaceAll("…", "");
            }
            commentHint.setText(commentPlaceholder);
            findViewById(R.id.comment_hint_clickable).setOnClickListener(this::onCommentHintClick);

            findViewById(R.id.comment_hint_icon).setVisibility(View.VISIBLE);
            findViewById(R.id.comment_hint_clickable).setVisibility(View.VISIBLE);
            commentHint.setVisibility(hintVisibility);
        } else {
            hintVisibility = View.GONE;
            findViewById(R.id.comment_hint_icon).setVisibility(View.GONE);
            findViewById(R.id.comment_hint_clickable).setVisibility(View.GONE);
            commentHint.setVisibility(hintVisibility);
            commentText.setVisibility(hintVisibility);
        }
    }

    /**
     * Stores the time in the draft and marks the order as a pre-order. When the draft or the time
     * is null, nothing changes, not even the label.
     */
    private void setDepartureTime(Date orderTime) {
        OrderDraft orderDraft = OrderManager.getInstance().getOrderDraft();
        if ((orderDraft != null) && (orderTime != null)) {
            orderDraft.setTime(orderTime);
            orderDraft.setSourceTimeIsNow(false);
            departureTimeText.setText(DateUtils.formatDateTimeSlash(orderTime));
        }
    }

    private void setIconColors(View rootView) {
        ImageView workTypeArrowIcon = rootView.findViewById(R.id.work_type_hint_select_icon);
        // One arrow drawable instance is set on all three icons.
        Drawable arrowIcon = ResourceUtils.getDrawable(R.drawable.ic_arrow);
        workTypeArrowIcon.setImageDrawable(arrowIcon);

        ImageView attrsArrowIcon = rootView.findViewById(R.id.work_attrs_hint_select_icon);
        attrsArrowIcon.setImageDrawable(arrowIcon);

        ImageView commentArrowIcon = rootView.findViewById(R.id.comment_hint_icon);
        commentArrowIcon.setImageDrawable(arrowIcon);
    }

    private void setupDuration() {
        durationLabel.setText(R.string.special_transport_request_work_duration);
        durationEdit.setOnClickListener(this::onDurationClick);
        durationEdit.setOnFocusChangeListener(this::onDurationFocusChange);

        // The hint is the formatted value 1, shown while the field is empty.
        durationEdit.setHint(formatHours("1"));

        // The watcher must exist before it is registered, and refreshTypeAndDuration uses the same
        // instance to detach and reattach it.
        createDurationWatcher();
        durationEdit.addTextChangedListener(durationTextWatcher);
    }

    private void createDurationWatcher() {
        durationTextWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Reformats on every change with the watcher itself detached, so the nested
                // setText does not call this method again and loop.
                durationEdit.removeTextChangedListener(durationTextWatcher);
                durationEdit.setText(formatHours(s));
                durationEdit.addTextChangedListener(durationTextWatcher);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // User edits are saved and crew links cleared; values set through setDurationValue
                // skip both. The cursor moves back after the digits in either case.
                if (ignoreTextChanges) {
                    saveDuration();
                    SpecialTransportManager.getInstance().clearCrewLinks();
                }
                moveCursorToSpace();
            }
        };
    }

    /**
     * Truncates only after the next layout pass, when line counts are known. The listener removes
     * itself, so it runs once per call.
     */
    private void limitLinesWithEllipsis(final TextView textView, final int max) {
        final ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                if (textView.getLineCount() > max) {

                    // Cuts at the end of line max, minus max more characters to make room for the
                    // dots. For max 2 and a second line ending at index 80, the first 78
                    // characters are kept and ... is appended.
                    int lineEndIndex = textView.getLayout().getLineEnd(max - 1);
                    String text = textView.getText().subSequence(0, lineEndIndex - max) + "...";
                    textView.setText(text);
                }

                // The comment icon's margin grows with the line count: smallest for no lines,
                // normal for one, large for two or more.
                if (textView.getLineCount() >= 2) {
                    setViewTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.large_margin));
                } else if (textView.getLineCount() == 1) {
                    setViewTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.normal_margin));
                } else {
                    setViewTopMargin(findViewById(R.id.comment_hint_icon), (int) getResources().getDimension(R.dimen.smallest_margin));
                }
            }
        });
    }

    private void setupDateTime() {
        findViewById(R.id.date_time_clickable_area).setOnClickListener(this::onDateTimeClick);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupTabs() {
        TabLayout tabLayout = findViewById(R.id.header_tab);
        // Consumes every touch, so the single tab acts only as a title and cannot be tapped.
        tabLayout.setOnTouchListener((v, event) -> true);
        TabLayout.Tab tab = tabLayout.newTab();
        tab.setText(R.string.special_transport_request_title);
        tabLayout.addTab(tab);
    }

    private void bindViews(View rootView) {
        workTypeHint = rootView.findViewById(R.id.work_type_hint);
        departureTimeText = rootView.findViewById(R.id.date_time);
        durationEdit = rootView.findViewById(R.id.duration);
        durationLabel = rootView.findViewById(R.id.duration_label);
        progressBar = rootView.findViewById(R.id.load_progressbar);
        attrsList = rootView.findViewById(R.id.attrs_list);
        commentHint = rootView.findViewById(R.id.comment_hint);
        commentText = rootView.findViewById(R.id.comment);
    }

    /**
     * Hides the keyboard, asks the listener to cancel and returns true, but only when a listener
     * is set and isOpened reports true; otherwise back is left unhandled here.
     */
    public boolean handleBackPressed() {
        if ((listener != null) && isOpened()) {
            hideKeyboard(durationEdit);
            listener.onCancelRequested();
            return true;
        }

        return false;
    }

    @Override
    protected void refreshView() {
        // Each refresh may restart the time load. It then redraws the sections in order: type and
        // duration, attribute colour and rows, comment, and departure time.
        loadOrderData();
        refreshTypeAndDuration();
        updateAttrsHint();
        refreshAttrs();
        updateComment();
        updateDepartureTime();
        hideKeyboard(this);
    }

    @Override
    public void onTimeSelected(Date date) {
        setDepartureTime(date);

        subscribeSpecTransport();

        SpecialTransportManager.getInstance().clearCrewLinks();
    }

    /**
     * Returns the error for the first missing choice, bundle before duration, or -1 when both are
     * set. Callers must check for -1 before using the result as a resource id.
     */
    public int getErrorStringRes() {
        WorkType selectedBundle = SpecialTransportManager.getInstance().getSelectedBundle();
        if (selectedBundle == null) {
            return R.string.special_transport_request_type_not_selected;
        }

        if (selectedBundle.getDuration() == 0) {
            return R.string.special_transport_request_duration_not_selected;
        }

        return -1;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Order updates start only once the view is attached, and only if a bundle is already
        // selected.
        subscribeSpecTransport();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Clearing before the super call stops updates that would otherwise redraw a detached
        // view.
        disposables.clear();
        super.onDetachedFromWindow();
    }

    public void setListener(RequestListener listener) {
        this.listener = listener;
    }

    public void updateDepartureTime() {
        // Does nothing unless the special transport manager is active. With no stored pre-order
        // time, the picker's minimum date is written into the draft as the departure time.
        if (SpecialTransportManager.getInstance().isActive()) {
            TextView departureTimeLabel = findViewById(R.id.date_time_label);
            departureTimeLabel.setText(R.string.special_transport_request_time_label);

            Date departureTime = getBundleTime();
            if (departureTime == null) {
                departureTime = MenuSelectPreOrderView.PickerDateBounds.getMinDate().getTime();
            }

            setDepartureTime(departureTime);
            // Also sets the label when there is no draft, because setDepartureTime then leaves it
            // untouched.
            departureTimeText.setText(DateUtils.formatDateTimeSlash(departureTime));
        }
    }

    @Override
    public void onDateChanged(String humanReadableTime, Date orderTime) {
        // Bounds are fetched on each call. A date outside them is dropped silently, so the
        // previous departure time stays.
        Date lowerPreOrderDate = MenuSelectPreOrderView.PickerDateBounds.getMinDate().getTime();
        Date upperPreOrderDate = MenuSelectPreOrderView.PickerDateBounds.getMaxDate(false).getTime();

        // Accepts the date only when it lies strictly between the lower and upper bounds.
        if ((orderTime.compareTo(lowerPreOrderDate) > 0) && (orderTime.compareTo(upperPreOrderDate) < 0)) {
            setDepartureTime(orderTime);
        }
    }

    /**
     * Lets the host switch the order edit step or close this form; the view itself only sends
     * these requests.
     */
    public interface RequestListener {
        void onStateRequested(OrderEditStep step);

        void onCancelRequested();
    }
}

/*
 * Shows a list of order requirements as editable rows: a checkbox, a numeric stepper, a picker or
 * a text field, chosen by each value's type, plus up to two link rows for the order comment and
 * the phone number. The caller first sets the mode, listener and disposables, then
 * setRequirements, which inserts the link rows into the caller's own list. Each row's edits are
 * written back into that list. Changes pass through changesSubject, which is debounced for 250 ms
 * and then sent to the listener on the main thread. screenMode decides whether rows are editable
 * (PARAMS) or read-only (STATUS, HISTORY).
 */
package ru.zenrenix.taxophone.view.adapters;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.PublishSubject;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.auth2.PhoneFormatter;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.FractionFormatter;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.ConfigurableNumericFilter;
import ru.zenrenix.taxophone.view.view.base.DecimalTextWatcher;
import ru.zenrenix.taxophone.view.view.base.NumericSeparatorFilter;
import ru.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView;
import ru.zenrenix.taxophone.view.view.main_menu.MenuSelectRequirementsListView;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeCheckbox;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeList;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeNumber;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeText;
import ru.tinkoff.decoro.Mask;
import ru.tinkoff.decoro.MaskImpl;
import ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser;
import ru.tinkoff.decoro.slots.PredefinedSlots;

/**
 * Adapter for the requirements list; each holder builds its own listeners during bind and reports
 * edits through the shared debounced subject.
 */
public class RequirementsAdapter extends ClickableAdapter<RequirementsAdapter.RequirementViewHolder> {
    // Ids of the synthetic link rows placed in front of the real requirements
    private static final int ORDER_COMMENT_ID = -100;
    /**
     * Both ids are negative, so they cannot collide with the value-type numbers 0 to 4 that
     * getItemViewType returns for real requirements.
     */
    private static final int CAR_PAYMENT_ID = -200;

    /**
     * Used to build row views and read resources. Nothing in this class assigns it, so it must be
     * set before onCreateViewHolder runs.
     */
    Context context;

    /**
     * PARAMS makes rows editable and clickable; STATUS and HISTORY hide the step buttons and
     * arrows, disable the edit fields and remove right-side spacing.
     */
    private RequirementsAdapter3.Mode screenMode;
    /**
     * Holds the caller's list itself, not a copy; setRequirements inserts link rows into it and
     * the holders write edited values back by position.
     */
    private List<Requirement> requirements;
    /**
     * Only UNCREATED_ORDER adds the link rows, and it is read when setRequirements runs, so
     * setDisplayMode has to come before that call to take effect.
     */
    private MenuSelectRequirementsListView.RequirementsWorkMode displayMode = MenuSelectRequirementsListView.RequirementsWorkMode.UNCREATED_ORDER;
    private OnRequirementSelectedListener listener;
    private CompositeDisposable disposables;

    /**
     * Captured on attach so touch handlers can scroll the touched row to the top.
     */
    private RecyclerView recyclerView;

    /**
     * Shared by every holder; used for whole numbers, for example a list value of 3.0 is formatted
     * as the integer 3.
     */
    private final DecimalFormat priceFormat = NumberFormatUtils.createIntegerFormat();
    /**
     * Also shared; updateText sets its minimum fraction digits to 0 each time before use.
     */
    private final DecimalFormat numberFormat = NumberFormatUtils.createGroupingFormat();

    /**
     * Each edit emits the edited Requirement here; subscribeDebouncedSelection turns bursts of
     * emissions into one listener call.
     */
    private final PublishSubject<Requirement> changesSubject = PublishSubject.create();

    public RequirementsAdapter() {
        TaxophoneApplication.getApplication().getAppComponent().getViewComponent().inject(this);
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    @Override
    public int getItemCount() {
        // A null list gives zero rows. After setRequirements the list is never null, because
        // addSpecialRequirements replaces null with an empty list.
        return requirements != null ? requirements.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Real requirements map to the ordinal of their value type, and link rows map to their
        // negative id. For example, the phone link row yields -200. A null entry yields -1, which
        // onCreateViewHolder turns into a link view with no text set.
        if (requirements != null) {
            Requirement requirement = requirements.get(position);
            if (requirement != null) {
                if (requirement.isRequirement()) {
                    return requirement.getValue().getValueType().ordinal();
                } else {
                    return (int) requirement.getRequirementId();
                }
            }
        }
        return -1;
    }

    @Override
    public void onBindViewHolder(RequirementViewHolder holder, int position) {
        if (requirements != null) {
            // Non-recyclable holders are not returned to the pool, so the watchers and listeners
            // added in bind stay with the item they were made for.
            holder.setIsRecyclable(false);
            holder.bind(requirements.get(position), position);
        }
    }

    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        BaseView view = null;
        // A null type means the view type is a link-row id, or -1, and not a value type.
        Requirement.ValueType type = valueTypeOf(viewType);

        if (type != null) {
            switch (type) {
                case BOOL:
                    view = new AttributeCheckbox(context);
                    break;

                case NUM:
                    view = new AttributeNumber(context);
                    break;

                case NUM_LIST:
                case ENUM: {
                    view = new AttributeList(context);
                    break;
                }

                case STR:
                    view = new AttributeText(context);
                    break;
            }
        } else {
            // Pushes the app's chosen locale into the context's resources before the link view
            // reads its string resource.
            applyLocale();
            LinkToOtherViewView linkToOtherViewView = new LinkToOtherViewView(context);
            view = linkToOtherViewView;
            linkToOtherViewView.setDisplayMode(LinkToOtherViewView.DisplayMode.REQUIREMENT);

            if (viewType == ORDER_COMMENT_ID) {
                linkToOtherViewView.setTextResource(R.string.finish_order_comment_hint);
            } else if (viewType == CAR_PAYMENT_ID) {
                linkToOtherViewView.setTextResource(R.string.menu_select_other_phone_desc);
            }

            linkToOtherViewView.setArrowColor(R.color.accent);
        }

        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT: full width, height fitted to content.
        view.setLayoutParams(new ViewGroup.LayoutParams(-1, -2));
        return new RequirementViewHolder(view, viewType);
    }

    /**
     * Inverse of getItemViewType for real rows. The cases assume the enum ordinals are BOOL 0, NUM
     * 1, NUM_LIST 2, STR 3 and ENUM 4; the holder constructor compares against ordinal() and must
     * match.
     */
    private Requirement.ValueType valueTypeOf(int viewType) {
        switch (viewType) {
            case 0:
                return Requirement.ValueType.BOOL;

            case 1:
                return Requirement.ValueType.NUM;

            case 2:
                return Requirement.ValueType.NUM_LIST;

            case 3:
                return Requirement.ValueType.STR;

            case 4:
                return Requirement.ValueType.ENUM;

            default:
                return null;
        }
    }

    private boolean isSpecialId(int id) {
        return id == ORDER_COMMENT_ID || (id == CAR_PAYMENT_ID);
    }

    public void setScreenMode(RequirementsAdapter3.Mode screenMode) {
        this.screenMode = screenMode;
    }

    public void setDisposables(CompositeDisposable disposables) {
        // Each call adds one more subscription to changesSubject, so calling it twice delivers
        // each debounced change twice.
        this.disposables = disposables;
        subscribeDebouncedSelection();
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
        addSpecialRequirements();
    }

    /**
     * Adds link rows at the front: the comment row at index 0 when a promo is valid, and the phone
     * row at index 1 after it, or at 0 when there is none. With both allowed the list starts
     * comment, phone, and then the real requirements.
     */
    private void addSpecialRequirements() {
        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        if (displayMode == MenuSelectRequirementsListView.RequirementsWorkMode.UNCREATED_ORDER) {
            if (OrderManager.getInstance().isPromoValid()) {
                Requirement discountsRequirement = new Requirement();
                discountsRequirement.setRequirementId(ORDER_COMMENT_ID);
                // The contains check skips a row already present in the list as judged by
                // Requirement's equality, so repeated calls on the same list do not stack
                // duplicates.
                if (!requirements.contains(discountsRequirement)) {
                    requirements.add(0, discountsRequirement);
                }
            }

            if (OrderManager.getInstance().isCarPaymentAllowed()) {
                Requirement paymentRequirement = new Requirement();
                paymentRequirement.setRequirementId(CAR_PAYMENT_ID);

                if (!requirements.contains(paymentRequirement)) {
                    int index = OrderManager.getInstance().isPromoValid() ? 1 : 0;
                    requirements.add(index, paymentRequirement);
                }
            }
        }
    }

    public void setListener(OnRequirementSelectedListener listener) {
        this.listener = listener;
    }

    /**
     * Declared with throws Exception so it fits RxJava's consumer signature for the subscribe
     * call. A null requirement or a missing listener drops the event.
     */
    private void dispatchRequirementSelected(Requirement requirement) throws Exception {
        if (requirement != null && listener != null) {
            listener.onRequirementSelected(requirement);
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        this.recyclerView = recyclerView;
    }

    public void setDisplayMode(MenuSelectRequirementsListView.RequirementsWorkMode mode) {
        displayMode = mode;
    }

    public interface OnRequirementSelectedListener {
        void onRequirementSelected(Requirement requirement);
    }

    /**
     * Binds one row; which of the view fields are filled depends on the view type, and the others
     * stay null.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView titleView;
        private TextView subTitleView;
        private ImageView checkBoxView;
        private View minusButton;
        private EditText numberEdit;
        private View plusButton;
        private TextView valueView;

        private EditText textEdit;

        private ImageView arrowView;

        private ViewTreeObserver.OnGlobalLayoutListener layoutListener;

        /**
         * The second argument is the view type, not a requirement id. It is either a link-row id
         * or a value-type ordinal, and it selects which child views to look up.
         */
        RequirementViewHolder(View itemView, int requirementId) {
            super(itemView);

            if (isSpecialId(requirementId)) {
                rootView = itemView.findViewById(R.id.link_root);
                titleView = itemView.findViewById(R.id.link_view);
                subTitleView = itemView.findViewById(R.id.sub_title);
            } else {
                rootView = itemView.findViewById(R.id.root);
                titleView = itemView.findViewById(R.id.attr_name);

                if (requirementId == Requirement.ValueType.BOOL.ordinal()) {
                    checkBoxView = itemView.findViewById(R.id.image_view);
                } else if (requirementId == Requirement.ValueType.NUM.ordinal()) {
                    minusButton = itemView.findViewById(R.id.value_minus);
                    numberEdit = itemView.findViewById(R.id.number_value);
                    plusButton = itemView.findViewById(R.id.value_plus);
                } else if (requirementId == Requirement.ValueType.NUM_LIST.ordinal() || requirementId == Requirement.ValueType.ENUM.ordinal()) {
                    valueView = itemView.findViewById(R.id.attr_value);
                    arrowView = itemView.findViewById(R.id.layout_attr_arrow);
                } else if (requirementId == Requirement.ValueType.STR.ordinal()) {
                    textEdit = itemView.findViewById(R.id.attr_text);
                }
            }
        }

        private boolean isOrderCommentRequirement(Requirement requirement) {
            return requirement.getRequirementId() == ORDER_COMMENT_ID;
        }

        private boolean isPhoneRequirement(Requirement requirement) {
            return requirement.getRequirementId() == CAR_PAYMENT_ID;
        }

        /**
         * For the phone row the subtitle is the formatted phone to dial, or null, which clears it.
         * For the comment row it is the draft comment, or empty. The click binding passes the
         * negative row id in place of a position.
         */
        private void bindSpecialRequirement(Requirement requirement) {
            if (requirement != null) {
                String tempSubTitle = null;

                if (requirement.getRequirementId() == CAR_PAYMENT_ID) {
                    String unit = getDefaultUnit();

                    if (!TextUtils.isEmpty(unit)) {
                        tempSubTitle = formatPhone(unit);
                    }

                    subTitleView.setText(tempSubTitle);
                } else if (requirement.getRequirementId() == ORDER_COMMENT_ID) {
                    tempSubTitle = getStatusText();
                    subTitleView.setText(tempSubTitle);
                }

                bindClickListener(rootView.findViewById(R.id.clickable), (int) requirement.getRequirementId());
            }
        }

        private void bindCheckbox(final Requirement requirement, final int position) {
            if (checkBoxView != null) {
                // A value with no current value hides the box but keeps its space, since INVISIBLE
                // still takes part in layout.
                if (requirement.getValue() != null && requirement.getValue().getCurrentValue() != null) {
                    updateCheckboxImage(requirement);
                    setCheckboxClick(requirement, position);
                } else {
                    checkBoxView.setVisibility(View.INVISIBLE);
                }
            }
        }

        private void setCheckboxClick(final Requirement requirement, final int position) {
            // Outside PARAMS no click listener is set here, so the checkbox is display-only.
            if (screenMode == RequirementsAdapter3.Mode.PARAMS) {
                checkBoxView.setOnClickListener(v -> toggleBoolean(requirement, position, v));
            }
        }

        private void updateCheckboxImage(Requirement requirement) {
            Drawable drawable;

            if (requirement.getValue().getBooleanValue()) {
                drawable = getCheckedDrawable();
            } else {
                drawable = ResourceUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            }

            checkBoxView.setImageDrawable(drawable);
        }

        /**
         * Flips the value, stores the same object back at its bound position, redraws the box,
         * then recolors the title only if its color changes. The final notify sends the change
         * through the debounced subject.
         */
        private void toggleBoolean(Requirement requirement, int position, View view) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());

            if (requirements != null) {
                requirements.set(position, requirement);
            }

            Drawable drawable;
            if (requirement.getValue().getBooleanValue()) {
                drawable = getCheckedDrawable();
            } else {
                drawable = ResourceUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            }

            checkBoxView.setImageDrawable(drawable);
            int textColor = resolveTextColor(requirement);
            Typeface typeface = resolveTypeface(textColor);

            if (titleView.getCurrentTextColor() != textColor) {
                titleView.setTextColor(textColor);
                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }
            }

            notifyRequirementChanged(requirement);
        }

        private void bindNumber(Requirement requirement, int position) {
            // Only NUM holders have all three views; the null checks keep this method harmless on
            // other row types.
            if (minusButton != null && numberEdit != null && plusButton != null) {
                int textColor = resolveTextColor(requirement);
                Typeface typeface = resolveTypeface(textColor);
                numberEdit.setTextColor(textColor);

                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }

                if (requirement.getValue() != null) {
                    String decimalSeparator = NumericUtils.getDecimalSeparatorString();
                    String groupingSeparator = NumericUtils.getGroupingSeparatorString();
                    // In PARAMS both step buttons get click handlers; in other modes they are
                    // removed from layout with GONE.
                    if (screenMode == RequirementsAdapter3.Mode.PARAMS) {
                        setStepButtonClick(minusButton, numberEdit, RequirementsAdapter3.Step.SUB, requirement, decimalSeparator);
                    } else {
                        minusButton.setVisibility(View.GONE);
                    }

                    if (screenMode == RequirementsAdapter3.Mode.PARAMS) {
                        setStepButtonClick(plusButton, numberEdit, RequirementsAdapter3.Step.ADD, requirement, decimalSeparator);
                    } else {
                        plusButton.setVisibility(View.GONE);
                    }

                    selectAllOnFocus(numberEdit);
                    setMaxWidthForNumber(numberEdit);
                    // Order matters. The format watcher is added before updateText sets the
                    // initial text, and the value watcher after it, so on the first bind the
                    // initial text is not parsed back or reported as a change.
                    setupNumberFilter(requirement, numberEdit, decimalSeparator, groupingSeparator);
                    updateText(requirement, numberEdit);
                    addNumberWatcher(requirement, position, numberEdit);

                    numberEdit.setEnabled(screenMode == RequirementsAdapter3.Mode.PARAMS);

                    // Read-only modes have no buttons beside the field, so the number is pushed to
                    // the end edge with no right margin or padding.
                    if (isStatusOrHistoryMode()) {
                        alignTextEnd(numberEdit);
                        clearRightMargin(numberEdit);
                        clearRightPadding(numberEdit);
                    }
                }

                setTouchScrollHandler(numberEdit, position);
            }
        }

        @SuppressLint("ClickableViewAccessibility")
        private void bindText(Requirement requirement, TextView textView, EditText editText, int position) {
            if (requirement != null && requirement.getValue() != null && editText != null) {
                int textColor = resolveTextColor(requirement);
                Typeface typeface = resolveTypeface(textColor);

                textView.setTextColor(textColor);

                if (typeface != null) {
                    textView.setTypeface(typeface);
                }

                // Empty or null values leave the field's current text untouched instead of
                // clearing it.
                String value = requirement.getValue().getStringValue();

                if (!TextUtils.isEmpty(value)) {
                    editText.setText(value);
                }

                addTextWatcher(requirement, editText, position);
                editText.setEnabled(screenMode == RequirementsAdapter3.Mode.PARAMS);

                // setFilters replaces any earlier filters, so the maximum length from the value is
                // the only input filter on the field.
                InputFilter filter = new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen());

                editText.setFilters(new InputFilter[]{filter});

                if (isStatusOrHistoryMode()) {
                    clearRightMargin(editText);
                    clearRightPadding(editText);
                }

                editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(editText, v, actionId, event));
                setTouchScrollHandler(editText, position);
            }
        }

        /**
         * Returning true consumes every editor action, so the keyboard never moves focus on by
         * itself; DONE and NEXT drop focus and hide the keyboard.
         */
        private boolean onEditorAction(EditText editText, TextView v, int actionId, KeyEvent event) {
            if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_NEXT) {
                refocusText(editText);
                hideKeyboard(v);
            }

            return true;
        }

        private void stepValue(Requirement requirement, final RequirementsAdapter3.Step step,
                               final EditText numberEdit, String decimalSeparator, View v) {
            // Decimal values are stepped in double precision and then narrowed to float. The bound
            // check is strict: with value 4.5, step 0.5 and max 5, the result 5.0 is not below
            // max, so max is stored. The same goes for reaching min.
            if (requirement.getValue().isDecimalValue()) {
                double value = requirement.getValue().getDecimalValue();
                double maxValue = requirement.getValue().getTypeNumMaxValue();
                double minValue = requirement.getValue().getTypeNumMinValue();
                double increment = requirement.getValue().getTypeNumIncrement();

                float result = (float) (step == RequirementsAdapter3.Step.ADD ? value + increment : value - increment);

                if (result < maxValue && result > minValue) {
                    requirement.getValue().setCurrentValue(result);
                } else {
                    if (step == RequirementsAdapter3.Step.ADD) {
                        requirement.getValue().setCurrentValue(maxValue);
                    } else {
                        requirement.getValue().setCurrentValue(minValue);
                    }
                }

                notifyRequirementChanged(requirement);
                updateText(requirement, numberEdit);
            } else {
                // Bounds and increment are cast to long, dropping any fraction. For example, value
                // 9, step 2 and max 10 gives 11, which is over 10, so 10 is stored.
                long value = requirement.getValue().getNumberValue();
                long maxValue = (long) requirement.getValue().getTypeNumMaxValue();
                long minValue = (long) requirement.getValue().getTypeNumMinValue();
                long increment = (long) requirement.getValue().getTypeNumIncrement();

                long result = step == RequirementsAdapter3.Step.ADD ? value + increment : value - increment;

                // Only an in-range result calls notifyRequirementChanged here. In both cases
                // updateNumberText then sets the text, which fires the value watcher added in
                // bindNumber; that watcher parses the text back into the value and notifies.
                if (result > maxValue || result < minValue) {
                    requirement.getValue().setCurrentValue(step == RequirementsAdapter3.Step.ADD ? maxValue : minValue);
                } else {
                    requirement.getValue().setCurrentValue(result);
                    notifyRequirementChanged(requirement);
                }

                updateNumberText(requirement, numberEdit, decimalSeparator);
            }
        }

        private void updateNumberText(Requirement requirement, EditText numberEdit, String decimalSeparator) {
            final Requirement.Value value = requirement.getValue();

            if (value != null) {
                String text;

                // Decimal values are written with Java's float text form, for example 2.5 becomes
                // "2.5". When the locale separator is not a dot, the dot is swapped and zeros are
                // padded up to the fraction length: with "," and fraction length 2 this gives
                // "2,50". With a dot separator the text is left unpadded.
                if (value.isDecimalValue()) {
                    float decimalValue = (float) value.getDecimalValue();
                    text = String.valueOf(decimalValue);

                    if (!TextUtils.isEmpty(text) && !text.contains(decimalSeparator) && !decimalSeparator.equalsIgnoreCase(".")) {
                        text = text.replaceAll("[.]", decimalSeparator);
                        int commaIndex = text.indexOf(decimalSeparator);
                        String decimalPart = text.substring(commaIndex + 1);
                        int decimalPartLength = decimalPart.length();
                        int fracOptionLen = value.getTypeNumFracLen();

                        if (decimalPartLength < value.getTypeNumFracLen()) {
                            text = text + StringUtils.repeat("0", fracOptionLen - decimalPartLength);
                        }
                    }
                    numberEdit.setText(text);
                } else {
                    // Integers are shown as plain digits with no grouping separators.
                    long longValue = value.getNumberValue();
                    String formatted = String.valueOf(longValue);
                    numberEdit.setText(formatted);
                }
            }
        }

        private void hideKeyboard(View view) {
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                }
            }
        }

        /**
         * Unlike updateNumberText, this formats through the shared formats. Fractional floats use
         * FractionFormatter with the counted number of decimals, and whole floats use priceFormat,
         * so 3.0 shows as the integer 3.
         */
        private void updateText(Requirement requirement, EditText numberEdit) {
            final Requirement.Value value = requirement.getValue();
            if (value != null) {

                String text;
                long longValue;

                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        float floatValue = (float) value.getDecimalValue();
                        String floatStr = String.valueOf(floatValue);
                        int decimalCount = NumericUtils.countDecimals(floatValue);

                        if (decimalCount > 0) {
                            numberFormat.setMinimumFractionDigits(0);

                            text = new FractionFormatter(numberFormat, decimalCount).formatKeepingPrecision(floatStr, floatValue);
                        } else {
                            int intValue = (int) floatValue;
                            text = priceFormat.format(intValue);
                        }
                    } else {
                        longValue = requirement.getValue().getNumberValue();
                        text = String.valueOf(longValue);
                    }
                } else {
                    // For non-decimal values a nonzero decimal value wins and is truncated, for
                    // example 7.9 shows as 7; otherwise the stored integer is used.
                    double curValue = value.getDecimalValue();
                    longValue = curValue != 0.0 ? (long) curValue : value.getNumberValue();
                    text = String.valueOf(longValue);
                }
                numberEdit.setText(text);
            }
        }

        /**
         * Clearing and re-requesting focus on each click, plus selecting all on focus gain, makes
         * typing replace the whole number instead of inserting into it.
         */
        private void selectAllOnFocus(final EditText numberEdit) {
            numberEdit.setOnClickListener(v -> {
                if (numberEdit.getText() != null) {
                    numberEdit.clearFocus();
                    numberEdit.requestFocus();
                    numberEdit.selectAll();
                }
            });
            numberEdit.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && numberEdit.getText() != null) {
                    numberEdit.selectAll();
                }
            });
        }

        private void addNumberWatcher(final Requirement requirement, final int position, final EditText numberEdit) {
            numberEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Runs after every edit, including text set by code. It parses the normalized
                    // text as a double or a long according to the value type, stores it at the
                    // bound position, recolors the title and the field, and reports the change.
                    if (requirements != null) {
                        String text = normalizeNumber(editable);

                        if (requirement.getValue().isDecimalValue()) {
                            requirement.getValue().setCurrentValue(NumericUtils.parseDoubleSafe(text));
                        } else {
                            requirement.getValue().setCurrentValue(NumericUtils.parseLongSafe(text));
                        }

                        requirements.set(position, requirement);

                        int textColor = resolveTextColor(requirement);
                        Typeface typeface = resolveTypeface(textColor);

                        if (titleView.getCurrentTextColor() != textColor) {
                            titleView.setTextColor(textColor);
                        }

                        if (typeface != null) {
                            titleView.setTypeface(typeface);
                        }

                        if (numberEdit.getCurrentTextColor() != textColor) {
                            numberEdit.setTextColor(textColor);
                        }

                        notifyRequirementChanged(requirement);
                    }
                }
            });
        }

        /**
         * Removes whitespace, turns commas into dots, and drops one trailing dot when the text is
         * longer than one character. For example, "1 234," becomes "1234." and then "1234". A lone
         * "." is returned unchanged.
         */
        private String normalizeNumber(Editable editable) {
            String text = editable.toString().trim();
            text = text.replaceAll("[\\s]", "");
            text = text.replaceAll("[,]", ".");

            if ((text.length() > 1 && text.endsWith(".")) || text.endsWith(",")) {
                return text.substring(0, text.length() - 1);
            }
            return text;
        }

        private void setupNumberFilter(Requirement requirement, EditText numberEdit,
                                       String decimalSeparator, String groupingSeparator) {
            DecimalTextWatcher decimalTextWatcher;

            // Decimal fields get the separator filter and a format watcher bounded by the value's
            // fraction length, max and min. Integer fields allow only the grouping separator, plus
            // "-" when negatives are allowed, and their format watcher uses zero fraction digits.
            if (requirement.getValue().isDecimalValue()) {
                InputFilter filter = new NumericSeparatorFilter();
                numberEdit.setFilters(new InputFilter[]{filter});
                decimalTextWatcher = new DecimalTextWatcher(numberEdit, groupingSeparator, decimalSeparator,
                        requirement.getValue().getTypeNumFracLen(),
                        requirement.getValue().getTypeNumMaxValue(),
                        requirement.getValue().getTypeNumMinValue());
            } else {
                String separatorStr;
                if (requirement.getValue().negativeValuesAllowed()) {
                    separatorStr = "-" + groupingSeparator;
                } else {
                    separatorStr = groupingSeparator;
                }
                InputFilter filter = new ConfigurableNumericFilter();
                ((ConfigurableNumericFilter) filter).setSeparators(separatorStr);
                numberEdit.setFilters(new InputFilter[]{filter});
                decimalTextWatcher = new DecimalTextWatcher(numberEdit, groupingSeparator, decimalSeparator, 0,
                        requirement.getValue().getTypeNumMaxValue(), requirement.getValue().getTypeNumMinValue());
            }
            numberEdit.addTextChangedListener(decimalTextWatcher);
        }

        private void addTextWatcher(final Requirement requirement, EditText textEdit, final int position) {
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                // Reports on every keystroke, trimmed, through the debounced subject. The title is
                // recolored even when the list is null, and the font changes only together with a
                // color change.
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (requirements != null) {
                        String text = s.toString().trim();
                        requirement.getValue().setCurrentValue(text);
                        requirements.set(position, requirement);
                        notifyRequirementChanged(requirement);
                    }

                    int textColor = resolveTextColor(requirement);
                    Typeface typeface = resolveTypeface(textColor);

                    if (titleView.getCurrentTextColor() != textColor) {
                        titleView.setTextColor(textColor);

                        if (typeface != null) {
                            titleView.setTypeface(typeface);
                        }
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        /**
         * Clears focus from the whole window, then turns the field's focusability off and back on.
         * This drops its focus while leaving it ready to take focus again on the next touch.
         */
        private void refocusText(final EditText editText) {
            if (editText != null) {
                if (context instanceof AppCompatActivity) {
                    Window window = ((AppCompatActivity) context).getWindow();

                    if (window != null) {
                        View decorView = window.getDecorView();

                        if (decorView != null) {
                            decorView.clearFocus();
                        }
                    }
                }

                editText.setFocusableInTouchMode(false);
                editText.setFocusable(false);
                editText.setFocusableInTouchMode(true);
                editText.setFocusable(true);
            }
        }

        /**
         * The global layout listener is added once per field; it runs on every layout pass while
         * the field is attached to a window and is removed when the field detaches.
         */
        private void selectAllOnLayout(final EditText editText) {
            // The holder field guards against a second install when the same holder is bound
            // again.
            if (layoutListener != null) {
                return;
            }
            layoutListener = () -> hideKeyboardIfNotShown(editText);
            editText.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View v) {
                    v.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
                }

                @Override
                public void onViewDetachedFromWindow(View v) {
                    v.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
                }
            });
            // If the field is already on screen, the attach callback will not fire until a later
            // attach, so the listener is added now.
            if (ViewCompat.isAttachedToWindow(editText)) {
                editText.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            }
        }

        /**
         * Called on every layout pass. When the keyboard has gone, for example after the user
         * closes it, the field loses focus.
         */
        private void hideKeyboardIfNotShown(final EditText editText) {
            boolean isKeyboardShown = isKeyboardShown(editText.getRootView());

            if (!isKeyboardShown) {
                refocusText(editText);
            }
        }

        /**
         * Treats the keyboard as shown when the visible frame ends more than 100 dp above the root
         * view's bottom. At density 2.75 the threshold is 275 px, so a gap of 800 px counts as
         * shown and a gap of 0 does not.
         */
        private boolean isKeyboardShown(View rootView) {
            final int softKeyboardHeight = 100;
            Rect r = new Rect();
            rootView.getWindowVisibleDisplayFrame(r);
            DisplayMetrics dm = rootView.getResources().getDisplayMetrics();
            int heightDiff = rootView.getBottom() - r.bottom;
            return heightDiff > softKeyboardHeight * dm.density;
        }

        private void bindListValue(Requirement requirement) {
            if (requirement != null && requirement.getValue() != null) {
                int textColor = resolveTextColor(requirement);
                Typeface typeface = resolveTypeface(textColor);

                valueView.setTextColor(textColor);

                if (typeface != null) {
                    titleView.setTypeface(typeface);
                }

                final Requirement.Value value = requirement.getValue();

                if (value != null) {
                    Requirement.ValueType valueType = value.getValueType();
                    String text;

                    // A NUM_LIST value with a fractional part, such as 2.25, goes through
                    // FractionFormatter with its counted decimals. A whole value such as 3.0 goes
                    // through priceFormat as the int 3.
                    if (valueType == Requirement.ValueType.NUM_LIST) {
                        double curValue = value.getDecimalValue();

                        if (curValue - ((int) curValue) != 0.0) {
                            text = String.valueOf(curValue);

                            if (!TextUtils.isEmpty(text)) {
                                int decCount = NumericUtils.countDecimals((float) curValue);
                                FractionFormatter fractionFormatter = new FractionFormatter(numberFormat, decCount);
                                text = fractionFormatter.formatKeepingPrecision(text, curValue);
                                valueView.setText(text);
                            }
                        } else {
                            text = priceFormat.format((int) curValue);
                            valueView.setText(text);
                        }
                    } else if (valueType == Requirement.ValueType.ENUM) {
                        text = value.getStringValue();

                        // An empty enum value shows a "-" placeholder instead of a blank.
                        if (TextUtils.isEmpty(text)) {
                            text = "-";
                        }

                        valueView.setText(text);
                    }

                    // The arrow shows only when the row can be tapped to pick a value, which bind
                    // allows only in PARAMS.
                    if (screenMode == RequirementsAdapter3.Mode.PARAMS) {
                        arrowView.setVisibility(View.VISIBLE);
                    } else {
                        arrowView.setVisibility(View.GONE);
                    }
                }

                if (isStatusOrHistoryMode()) {
                    clearRightMargin(valueView);
                    clearRightPadding(valueView);
                }
            }
        }

        /**
         * Rows still at their default (an unchecked box, an empty string, or an unchanged number
         * or list value) use the muted color in PARAMS; every other row, and every row outside
         * PARAMS, uses the primary color.
         */
        private int resolveTextColor(Requirement requirement) {
            Context context = TaxophoneApplication.instance();
            int color;

            // Link rows have no value. They are primary only in PARAMS when their content exists,
            // meaning a non-empty draft comment or a phone to dial, and muted otherwise.
            if (requirement == null || requirement.getValue() == null) {
                color = ContextCompat.getColor(context, requirement != null && screenMode == RequirementsAdapter3.Mode.PARAMS
                        && (isOrderCommentRequirement(requirement) && !getStatusText().isEmpty() || isPhoneRequirement(requirement) && !getDefaultUnit().isEmpty())
                        ? R.color.primary_text_color
                        : R.color.attrs_default_text_color);
            } else {
                Requirement.ValueType valueType = requirement.getValue().getValueType();
                boolean isDefaultValue = false;

                if (valueType == Requirement.ValueType.BOOL) {
                    isDefaultValue = !requirement.getValue().getBooleanValue();
                } else if (valueType == Requirement.ValueType.STR) {
                    // A null string is not treated as a default; only an empty one is.
                    isDefaultValue = requirement.getValue().getStringValue() != null && requirement.getValue().getStringValue().isEmpty();
                } else if (valueType == Requirement.ValueType.NUM || valueType == Requirement.ValueType.NUM_LIST || valueType == Requirement.ValueType.ENUM) {
                    isDefaultValue = !requirement.getValue().isValueChanged();
                }

                if (screenMode == RequirementsAdapter3.Mode.PARAMS && isDefaultValue) {
                    color = ContextCompat.getColor(context, R.color.attrs_default_text_color);
                } else {
                    color = ContextCompat.getColor(context, R.color.primary_text_color);
                }
            }
            return color;
        }

        /**
         * Pairs the muted color with the light font and any other color with the regular font. The
         * choice depends only on the color, so callers must pass the color from resolveTextColor.
         */
        private Typeface resolveTypeface(int color) {
            boolean isDefaultColor = color == ContextCompat.getColor(context, R.color.attrs_default_text_color);
            String fontFamily = isDefaultColor ? "sans-serif-light" : "sans-serif";

            return Typeface.create(fontFamily, Typeface.NORMAL);
        }

        private String getStatusText() {
            String comment = OrderManager.getInstance().getOrderDraft().getComment();
            if (comment != null) {
                return comment;
            }
            return "";
        }

        /**
         * Touches at a negative position are ignored.
         */
        @SuppressLint("ClickableViewAccessibility")
        private void setTouchScrollHandler(final View view, final int position) {
            if (view != null && position >= 0) {
                view.setOnTouchListener((v, event) -> scrollToPositionOnTouch(position, v, event));
            }
        }

        /**
         * Moves the touched row to the top of the list 500 ms after the touch. Returning false
         * lets the field still handle the touch itself, for focus and cursor placement. The cast
         * assumes the list uses a LinearLayoutManager.
         */
        private boolean scrollToPositionOnTouch(int position, View v, MotionEvent event) {
            if (recyclerView != null) {
                LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();

                if (manager != null) {
                    new Handler().postDelayed(() -> manager.scrollToPositionWithOffset(position, 0),
                            500);
                }
            }

            return false;
        }

        /**
         * The field may take half the screen width minus both step buttons and four margins. For
         * example, 1080 px wide with 96 px controls and 16 px margins gives 540 - 192 - 64 = 284
         * px.
         */
        private void setMaxWidthForNumber(EditText numberEdit) {
            int controlSize = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
            int marginSize = (int) context.getResources().getDimension(R.dimen.small_margin);

            int maxWidth = ScreenUtils.getScreenWidth() / 2
                    - (2 * controlSize)
                    - (4 * marginSize);

            numberEdit.setMaxWidth(maxWidth);
        }

        private boolean isStatusOrHistoryMode() {
            return screenMode == RequirementsAdapter3.Mode.STATUS || screenMode == RequirementsAdapter3.Mode.HISTORY;
        }

        private void alignTextEnd(EditText editText) {
            if (editText != null) {
                editText.setGravity(Gravity.END);
            }
        }

        private void clearRightMargin(View view) {
            if (view != null) {
                // The cast assumes the parent gives the view margin-aware layout params.
                ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                layoutParams.rightMargin = 0;
                view.setLayoutParams(layoutParams);
                view.requestLayout();
            }
        }

        private void clearRightPadding(View view) {
            if (view instanceof TextView) {
                TextView textView = (TextView) view;
                textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), 0, textView.getPaddingBottom());
            }
        }

        /**
         * The one-shot listener removes itself on the first layout, when line counts are known.
         * Over the limit it cuts the text and adds an ellipsis; otherwise it fixes the height to
         * the current line count.
         */
        private void limitLines(final TextView textView, final int maxLines) {
            textView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    textView.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    if (textView.getLineCount() > maxLines) {
                        int lineEndIndex = textView.getLayout().getLineEnd(maxLines - 1);
                        String text = textView.getText().subSequence(0, lineEndIndex - maxLines).toString().trim() + "…";
                        textView.setText(text);
                        textView.setLines(maxLines);
                    } else {
                        textView.setLines(textView.getLineCount());
                    }
                }
            });
        }

        /**
         * Sets the title first, colored and with a font matching the value state, then binds by
         * value type. A requirement with no value is bound as a link row.
         */
        void bind(final Requirement requirement, final int position) {
            int textColor = resolveTextColor(requirement);
            Typeface typeface = resolveTypeface(textColor);
            titleView.setTextColor(textColor);

            if (typeface != null) {
                titleView.setTypeface(typeface);
            }

            // Only link rows have a subtitle view, so it is styled only for them.
            if (!requirement.isRequirement()) {
                subTitleView.setTextColor(textColor);
                subTitleView.setTypeface(typeface);
            }

            titleView.setText(requirement.getName());

            int maxLines = context.getResources().getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLines(titleView, maxLines);

            if (requirement.getValue() != null) {
                switch (requirement.getValue().getValueType()) {
                    case BOOL:
                        bindCheckbox(requirement, position);
                        break;

                    case NUM:
                        bindNumber(requirement, position);
                        break;

                    case NUM_LIST:
                    case ENUM: {
                        // List and enum rows become clickable by their position only in PARAMS; in
                        // other modes they just display the value.
                        if (screenMode == RequirementsAdapter3.Mode.PARAMS) {
                            bindClickListener(rootView, position);
                        }

                        bindListValue(requirement);
                    }
                    break;

                    case STR:
                        bindText(requirement, titleView, textEdit, position);
                        // Text rows also get the layout listener that drops focus once the
                        // keyboard is closed.
                        selectAllOnLayout(textEdit);
                        break;
                }
            } else {
                bindSpecialRequirement(requirement);
            }
        }

        /**
         * Uses the saved phone as a mask pattern, with hash signs turned into underscore digit
         * slots. Without a saved phone it falls back to the library's Russian phone layout. The
         * digits are then inserted into that mask and the masked text is returned.
         */
        private String formatPhone(String phone) {
            if (!TextUtils.isEmpty(phone)) {
                String mask = AuthRepository.getInstance().getSavedPhone();
                Mask watcher = MaskImpl.createTerminated(mask == null ? PredefinedSlots.RUS_PHONE_NUMBER
                        : new UnderscoreDigitSlotsParser().parseSlots(mask.replace(PhoneFormatter.hashSign, PhoneFormatter.underscore)));
                watcher.insertFront(phone);
                return watcher.toString();
            }
            return null;
        }

        private String getDefaultUnit() {
            String phoneToDial = OrderManager.getInstance().getPhoneToDial();
            if (phoneToDial != null) {
                return phoneToDial;
            }
            return "";
        }

        /**
         * The checked icon is plain in PARAMS and tinted with the disabled color in read-only
         * modes.
         */
        private Drawable getCheckedDrawable() {
            if (screenMode == RequirementsAdapter3.Mode.PARAMS) {
                return ResourceUtils.getDrawable(R.drawable.ic_checkbox_checked);
            } else {
                return ResourceUtils.getTintedDrawable(R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
            }
        }

        private void setStepButtonClick(final View button, final EditText editText, final RequirementsAdapter3.Step step,
                                        final Requirement requirement, final String decimalSeparator) {
            // Any missing argument, or a requirement without a value, leaves the button with no
            // click handler.
            if (button != null && editText != null && step != null && requirement != null) {
                final Requirement.Value value = requirement.getValue();

                if (value != null) {
                    button.setOnClickListener(v -> stepValue(requirement, step, editText, decimalSeparator, v));
                }
            }
        }
    }

    /**
     * Sets both the JVM default locale and the base context's resource locale to the app's current
     * locale. Contexts that are neither an Application nor an AppCompatActivity are left
     * unchanged.
     */
    private void applyLocale() {
        Configuration configuration;
        DisplayMetrics metrics;

        if (context instanceof Application) {
            Application application = (Application) context;
            Locale locale = LocaleManager.getInstance().getCurrentLocale();
            configuration = new Configuration();
            Locale.setDefault(locale);
            configuration.locale = locale;
            metrics = application.getBaseContext().getResources().getDisplayMetrics();
            Context displayContext = application.getBaseContext();
            displayContext.getResources().updateConfiguration(configuration, metrics);
        } else if (context instanceof AppCompatActivity) {
            Activity activity = (AppCompatActivity) context;
            Locale locale = LocaleManager.getInstance().getCurrentLocale();
            configuration = new Configuration();
            Locale.setDefault(locale);
            configuration.locale = locale;
            metrics = activity.getBaseContext().getResources().getDisplayMetrics();
            Context displayContext = activity.getBaseContext();
            displayContext.getResources().updateConfiguration(configuration, metrics);
        }
    }

    private void notifyRequirementChanged(Requirement requirement) {
        // With no listener nothing is emitted, so edits made before setListener never reach the
        // subject.
        if (listener != null) {
            changesSubject.onNext(requirement);
        }
    }

    private void subscribeDebouncedSelection() {
        if (disposables != null) {
            PublishSubject<Requirement> subject = changesSubject;
            // debounce passes on only the last requirement once 250 ms pass with no new edit. For
            // example, typing 1, 12 and 123 100 ms apart gives one delivery 250 ms after the last
            // key. Delivery is on the main thread, and an error is logged, which ends this
            // subscription.
            Disposable disposable = subject.debounce(250, TimeUnit.MILLISECONDS).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(
                    this::dispatchRequirementSelected, Logger.getInstance()::logException);

            disposables.add(disposable);
        }
    }
}

/*
 * Shows a list of Requirement objects as RecyclerView rows, picking one of four row views by value
 * type: checkbox, numeric stepper field, list/enum value, or free text. In PARAMS mode, taps,
 * stepper presses and text watchers change each requirement's value and put it back into the list
 * given to setRequirements. STATUS and HISTORY rows are read-only and drop their right margin and
 * padding. The value type's ordinal is the view type and valueTypeOf decodes it again, so
 * getItemViewType, onCreateViewHolder and the holder constructor must agree. Rows bind nothing
 * while no list is set.
 */
package ru.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DecimalFormat;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.FractionFormatter;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.adapters.click.ClickableAdapter;
import ru.zenrenix.taxophone.view.view.base.ConfigurableNumericFilter;
import ru.zenrenix.taxophone.view.view.base.DecimalTextWatcher;
import ru.zenrenix.taxophone.view.view.base.NumericSeparatorFilter;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeCheckbox;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeList;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeNumber;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeText;

public class RequirementsAdapter3
        extends ClickableAdapter<RequirementsAdapter3.RequirementViewHolder> {
    /**
     * Used for resources and to construct the row views; text colours come from the application
     * instance instead.
     */
    private final Context context;

    /**
     * The caller's list itself, not a copy: an edit in any row replaces the element at that row's
     * position, so the list must support set.
     */
    private List<Requirement> requirements;
    /**
     * Null until setMode is called; a null mode counts as neither editable nor status/history.
     */
    private Mode mode;
    /**
     * Both formats are created once per adapter and shared by all its rows.
     */
    private final DecimalFormat integerFormat = NumberFormatUtils.createIntegerFormat();
    private final DecimalFormat decimalFormat = NumberFormatUtils.createGroupingFormat();

    /**
     * PARAMS lets the user edit values; STATUS and HISTORY show them read-only and pushed to the
     * right edge.
     */
    public enum Mode {
        PARAMS,
        STATUS,
        HISTORY
    }

    /**
     * Direction of a stepper press: ADD moves toward the maximum and clamps there, SUB toward the
     * minimum.
     */
    public enum Step {
        ADD,
        SUB,
    }

    /**
     * Requires layout params that are MarginLayoutParams, or the cast throws; setting the params
     * again and requesting layout make the zero margin take effect.
     */
    private void clearRightMargin(@Nullable View view) {
        if (view != null) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            lp.rightMargin = 0;
            view.setLayoutParams(lp);
            view.requestLayout();
        }
    }

    private void alignTextRight(@Nullable EditText view) {
        if (view != null) {
            view.setGravity(Gravity.END);
        }
    }

    /**
     * Only the right padding changes; null and views that are not TextViews are ignored.
     */
    private void clearTextPaddingRight(@Nullable View view) {
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            tv.setPadding(
                    tv.getPaddingLeft(),
                    tv.getPaddingTop(),
                    0,
                    tv.getPaddingBottom()
            );
        }
    }

    /**
     * Holds the views of one row type; fields for the other types stay null, and the bind helpers
     * check them before use.
     */
    public class RequirementViewHolder extends RecyclerView.ViewHolder {
        private View rootView;
        private TextView nameView;

        private ImageView checkboxView;

        private TextView valueView;
        private ImageView arrowView;

        private EditText textEdit;
        private EditText numberEdit;
        private View minusButton;
        private View plusButton;

        RequirementViewHolder(View itemView, int viewType) {
            super(itemView);

            rootView = itemView.findViewById(R.id.root);
            nameView = itemView.findViewById(R.id.attr_name);
            // The view type passed in is the ordinal from getItemViewType, so each branch looks up
            // the IDs that exist in the matching row view.
            if (viewType == Requirement.ValueType.BOOL.ordinal()) {
                checkboxView = itemView.findViewById(R.id.image_view);
            } else if (viewType == Requirement.ValueType.NUM.ordinal()) {
                minusButton = itemView.findViewById(R.id.value_minus);
                numberEdit = itemView.findViewById(R.id.number_value);
                plusButton = itemView.findViewById(R.id.value_plus);
            } else if (viewType == Requirement.ValueType.NUM_LIST.ordinal()
                || viewType == Requirement.ValueType.ENUM.ordinal()) {
                valueView = itemView.findViewById(R.id.attr_value);
                arrowView = itemView.findViewById(R.id.layout_attr_arrow);
            } else if (viewType == Requirement.ValueType.STR.ordinal()) {
                textEdit = itemView.findViewById(R.id.attr_text);
            }
        }

        /**
         * Turns user input into a parseable string: it trims, strips all whitespace and maps
         * commas to dots, then drops one trailing dot unless it is the only character. So " 1
         * 234," becomes "1234" while "." stays ".".
         */
        private String normalizeNumberText(@NonNull Editable editable) {
            String s = editable.toString()
                .trim()
                .replaceAll("[\\s]", "")
                .replaceAll("[,]", ".");
            if ((s.length() > 1 && s.endsWith("."))
                || s.endsWith(",")) {
                s = s.substring(0, s.length() - 1);
            }
            return s;
        }

        /**
         * Editable rows show the plain checked icon; read-only rows tint it with the disabled
         * accent colour.
         */
        private Drawable checkedDrawable() {
            if (mode == Mode.PARAMS) {
                return ResourceUtils.getDrawable(R.drawable.ic_checkbox_checked);
            } else {
                return ResourceUtils.getTintedDrawable(R.drawable.ic_checkbox_checked, R.color.secondary_accent_disabled_color);
            }
        }

        /**
         * The muted colour marks an unset value: a null requirement, or in PARAMS an unchecked
         * BOOL or an empty, non-null STR. Anything else, including every non-null requirement
         * outside PARAMS, gets the primary text colour.
         */
        private int valueTextColor(@Nullable Requirement requirement) {
            Context context = TaxophoneApplication.instance();

            if (requirement != null) {
                Requirement.Value value = requirement.getValue();
                Requirement.ValueType valueType = value.getValueType();
                boolean not_set = mode == Mode.PARAMS && (
                    valueType == Requirement.ValueType.BOOL && !value.getBooleanValue()
                        || valueType == Requirement.ValueType.STR && value.getStringValue() != null && value.getStringValue().isEmpty()
                );
                if (not_set) {
                    return ContextCompat.getColor(context, R.color.attrs_default_text_color);
                } else {
                    return ContextCompat.getColor(context, R.color.primary_text_color);
                }
            } else {
                return ContextCompat.getColor(context, R.color.attrs_default_text_color);
            }
        }

        /**
         * Flips the stored boolean and writes the requirement back to its slot. It then redraws
         * the checkbox and recolours the name only when the colour actually changes.
         */
        private void toggleBoolean(@NonNull Requirement requirement, int position, @NonNull View view) {
            requirement.getValue().setCurrentValue(!requirement.getValue().getBooleanValue());

            if (requirements != null) {
                requirements.set(position, requirement);
            }

            Drawable checkboxImage;
            if (requirement.getValue().getBooleanValue()) {
                checkboxImage = checkedDrawable();
            } else {
                checkboxImage = ResourceUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            }
            checkboxView.setImageDrawable(checkboxImage);

            if (nameView.getCurrentTextColor() != valueTextColor(requirement)) {
                nameView.setTextColor(valueTextColor(requirement));
            }
        }

        /**
         * Only PARAMS rows react to taps; other modes leave the checkbox without a listener.
         */
        private void bindCheckboxClick(@NonNull Requirement requirement, int position) {
            if (mode == Mode.PARAMS) {
                checkboxView.setOnClickListener(v -> toggleBoolean(requirement, position, v));
            }
        }

        private void updateCheckboxImage(@NonNull Requirement requirement) {
            Drawable checkboxImage = requirement.getValue().getBooleanValue()
                ? checkedDrawable()
                : ResourceUtils.getTintedDrawable(R.drawable.ic_checkbox_unchecked, R.color.accent);
            checkboxView.setImageDrawable(checkboxImage);
        }

        /**
         * A missing value or current value makes the checkbox invisible but keeps its space, and
         * no click listener is set.
         */
        private void bindCheckbox(@NonNull Requirement requirement, int position) {
            if (checkboxView == null) {
                return;
            }

            if (requirement.getValue() == null || requirement.getValue().getCurrentValue() == null){
                checkboxView.setVisibility(View.INVISIBLE);
                return;
            }

            updateCheckboxImage(requirement);
            bindCheckboxClick(requirement, position);
        }

        /**
         * Applies one stepper press to the requirement's value and redraws the field; the decimal
         * and integer branches differ in their bounds and in how the text is shown.
         */
        private void stepValue(@NonNull Requirement requirement, @NonNull Step stepType, @NonNull EditText editText, @NonNull String decimalSeparatorString, @NonNull View view) {
            Requirement.Value value = requirement.getValue();
            if (value.isDecimalValue()) {
                double currentValue = value.getDecimalValue();
                double maxValue = value.getTypeNumMaxValue();
                double minValue = value.getTypeNumMinValue();
                double step = value.getTypeNumIncrement();

                // The result is kept only when strictly inside (min, max); otherwise it becomes
                // max on ADD or min on SUB, so 9.8 + 0.5 with max 10 stores 10.
                float newValue = (float)(stepType == Step.ADD ? currentValue + step : currentValue - step);
                if (newValue < maxValue && newValue > minValue) {
                    value.setCurrentValue((Number) newValue);
                } else {
                    value.setCurrentValue((Number) (stepType == Step.ADD ? maxValue : minValue));
                }

                // Shown through showValueText, which groups digits and keeps the number's own
                // fraction length.
                showValueText(requirement, editText);
            } else {
                long currentValue = value.getNumberValue();
                long maxValue = (long)value.getTypeNumMaxValue();
                long minValue = (long)value.getTypeNumMinValue();
                long step = (long)value.getTypeNumIncrement();

                long newValue = stepType == Step.ADD ? currentValue + step : currentValue - step;
                // Integer bounds are inclusive: 5 + 5 with max 10 is kept as 10, and 8 + 5 is
                // clamped to 10.
                if (newValue <= maxValue && newValue >= minValue) {
                    value.setCurrentValue((Long) newValue);
                } else {
                    value.setCurrentValue((Long) (stepType == Step.ADD ? maxValue : minValue));
                }

                // The integer branch shows the bare number without grouping, via showNumberText.
                showNumberText(requirement, editText, decimalSeparatorString);
            }
        }

        /**
         * Nothing is wired when any argument or the value is null, so the button stays inert.
         */
        private void bindStepButton(@NonNull View button, @NonNull EditText editText, @NonNull Step type, @NonNull Requirement requirement, @NonNull String decimalSeparatorString) {
            if (button == null || editText == null || type == null || requirement == null || requirement.getValue() == null) {
                return;
            }

            button.setOnClickListener(v -> stepValue(requirement, type, editText, decimalSeparatorString, v));
        }

        /**
         * Writes the number as plain text. For decimals it starts from the float form. Only when
         * the locale separator is not a dot does it swap in the separator and pad zeros up to the
         * fraction length: 2.5 with separator "," and length 3 becomes "2,500", while with a dot
         * separator "2.5" stays as it is.
         */
        private void showNumberText(@NonNull Requirement requirement, @NonNull EditText editText, @NonNull String decimalSeparator) {
            String text;
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                if (value.isDecimalValue()) {
                    text = String.valueOf((float) value.getDecimalValue());

                    if (!TextUtils.isEmpty(text)
                      && !text.contains(decimalSeparator)
                      && !decimalSeparator.equalsIgnoreCase(".")) {
                        text = text.replaceAll("[.]", decimalSeparator);
                        int indexOfDot = text.indexOf(decimalSeparator);
                        String afterDotString = text.substring(indexOfDot + 1);
                        int afterDotLen = afterDotString.length();

                        int fracLen = value.getTypeNumFracLen();
                        if (afterDotLen < value.getTypeNumFracLen()) {
                            text = text + StringUtils.repeat("0", fracLen - afterDotLen);
                        }
                    }
                } else {
                    text = String.valueOf(value.getNumberValue());
                }

                editText.setText(text);
            }
        }

        /**
         * Formats the value for display. Decimals with a fraction go through FractionFormatter on
         * the grouping format, using the number's own decimal count. Whole decimals use the
         * integer format after an int cast, and integer values are shown as plain digits.
         */
        private void showValueText(@NonNull Requirement requirement, @NonNull EditText editText) {
            String textValue;
            Requirement.Value value = requirement.getValue();

            if (value != null) {
                if (value.isDecimalValue()) {
                    if (requirement.getValue().isDecimalValue()) {
                        float number = (float) value.getDecimalValue();
                        String numberAsString = String.valueOf(number);
                        int numberScale = NumericUtils.countDecimals(number);

                        if (numberScale > 0) {
                            // decimalFormat is shared by all rows, so its minimum fraction digits
                            // are reset before each formatting.
                            decimalFormat.setMinimumFractionDigits(0);
                            FractionFormatter formatter = new FractionFormatter(decimalFormat, numberScale);
                            textValue = formatter.formatKeepingPrecision(numberAsString, number);
                        } else {
                            textValue = integerFormat.format((int)number);
                        }
                    } else {
                        textValue = String.valueOf(requirement.getValue().getNumberValue());
                    }
                } else {
                    textValue = String.valueOf(value.getNumberValue());
                }
                editText.setText(textValue);
            }
        }

        /**
         * Caps the field at half the screen width minus both stepper buttons and four small
         * margins; with a 1080 px screen, 96 px buttons and 16 px margins that is 540 - 192 - 64 =
         * 284 px.
         */
        private void setNumberMaxWidth(EditText numberEdit) {
            int minusPlusSize = (int) (context.getResources().getDimension(R.dimen.attr_number_control_size));
            int margin = (int) (context.getResources().getDimension(R.dimen.small_margin));
            numberEdit.setMaxWidth((ScreenUtils.getScreenWidth() / 2) - 2 * minusPlusSize - 4 * margin);
        }

        /**
         * Writes every edit back: the text is normalised, parsed as a double or a long depending
         * on the value kind, and stored, and the requirement is put back in its slot. Name and
         * field colours are refreshed only when they differ.
         */
        private void addNumberWatcher(@NonNull Requirement requirement, int position, @NonNull EditText editText) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable editable) {
                    // Without a list there is nowhere to store the edit, so the value is left
                    // untouched.
                    if (requirements == null) {
                        return;
                    }

                    String numberString = normalizeNumberText(editable);

                    if (requirement.getValue().isDecimalValue()) {
                        requirement.getValue().setCurrentValue((Number) NumericUtils.parseDoubleSafe(numberString));
                    } else {
                        requirement.getValue().setCurrentValue((Number) NumericUtils.parseLongSafe(numberString));
                    }

                    requirements.set(position, requirement);

                    if (nameView.getCurrentTextColor() != valueTextColor(requirement)) {
                        nameView.setTextColor(valueTextColor(requirement));
                    }

                    if (editText.getCurrentTextColor() != valueTextColor(requirement)) {
                        editText.setTextColor(valueTextColor(requirement));
                    }
                }
            });
        }

        /**
         * Makes a tap or a gain of focus select the whole number, so typing replaces it.
         */
        private void setupSelectAll(@NonNull EditText numberEdit) {
            numberEdit.setOnClickListener(v -> {
                if (numberEdit.getText() != null) {
                    // trigger focus listener
                    numberEdit.clearFocus();
                    numberEdit.requestFocus();
                    // Also selects directly, whether or not the focus listener ran.
                    numberEdit.selectAll();
                }
            });
            numberEdit.setOnFocusChangeListener((v, hasFocus) -> {
                if (hasFocus && numberEdit.getText() != null) {
                    numberEdit.selectAll();
                }
            });
        }

        /**
         * Replaces any earlier filters on the field. Decimals get NumericSeparatorFilter and a
         * DecimalTextWatcher limited to the fraction length. Integers get
         * ConfigurableNumericFilter with the grouping separator, plus a minus sign when negatives
         * are allowed, and a watcher with zero fraction digits. Both watchers receive the value's
         * min and max.
         */
        private void applyNumberFilters(@NonNull Requirement requirement, @NonNull EditText numberEdit, @NonNull String decimalSeparatorString, @NonNull String groupingSeparatorString) {
            DecimalTextWatcher textWatcher;
            if (requirement.getValue().isDecimalValue()) {
                numberEdit.setFilters(new InputFilter[] {
                    new NumericSeparatorFilter()
                });
                textWatcher = new DecimalTextWatcher(
                    numberEdit,
                    groupingSeparatorString,
                    decimalSeparatorString,
                    requirement.getValue().getTypeNumFracLen(),
                    requirement.getValue().getTypeNumMaxValue(),
                    requirement.getValue().getTypeNumMinValue()
                );
            } else {
                String separatorString = requirement.getValue().negativeValuesAllowed()
                    ? "-" + groupingSeparatorString
                    : groupingSeparatorString;
                ConfigurableNumericFilter filter = new ConfigurableNumericFilter();
                filter.setSeparators(separatorString);
                numberEdit.setFilters(new InputFilter[] {
                    filter
                });
                textWatcher = new DecimalTextWatcher(
                    numberEdit,
                    groupingSeparatorString,
                    decimalSeparatorString,
                    0,
                    requirement.getValue().getTypeNumMaxValue(),
                    requirement.getValue().getTypeNumMinValue()
                );
            }
            numberEdit.addTextChangedListener(textWatcher);
        }

        /**
         * Returns early when this holder is not a number row. Step buttons are wired only in
         * PARAMS and removed from layout otherwise. Select-all, width, filters, text and the
         * write-back watcher are set up in every mode, but the field is enabled only in PARAMS.
         */
        private void bindNumberValue(@NonNull Requirement requirement, int position) {
            if (minusButton == null) {
                return;
            }

            if (numberEdit == null || plusButton == null) {
                return;
            }

            numberEdit.setTextColor(valueTextColor(requirement));

            if (requirement.getValue() == null) {
                return;
            }

            String decimalSeparatorString = NumericUtils.getDecimalSeparatorString();
            String groupingSeparatorString = NumericUtils.getGroupingSeparatorString();

            if (mode == Mode.PARAMS) {
                bindStepButton(minusButton, numberEdit, RequirementsAdapter3.Step.SUB, requirement, decimalSeparatorString);
            } else {
                minusButton.setVisibility(View.GONE);
            }

            if (mode == Mode.PARAMS) {
                bindStepButton(plusButton, numberEdit, RequirementsAdapter3.Step.ADD, requirement, decimalSeparatorString);
            } else {
                plusButton.setVisibility(View.GONE);
            }

            setupSelectAll(numberEdit);

            setNumberMaxWidth(numberEdit);

            // The formatting watcher is attached before the initial text, so that text already
            // passes through it.
            applyNumberFilters(requirement, numberEdit, decimalSeparatorString, groupingSeparatorString);

            showValueText(requirement, numberEdit);

            // Added after the initial text is set, so showing the stored value does not parse it
            // back into the requirement; later stepper redraws do pass through this watcher.
            addNumberWatcher(requirement, position, numberEdit);

            numberEdit.setEnabled(mode == Mode.PARAMS);

            // Read-only modes push the number to the right edge by aligning it and removing its
            // right margin and padding.
            if (isStatusOrHistory()) {
                alignTextRight(numberEdit);
                clearRightMargin(numberEdit);
                clearTextPaddingRight(numberEdit);
            }
        }

        /**
         * Stores the trimmed text on every change, already in onTextChanged, and puts the
         * requirement back in its slot; the name colour is rechecked even when there is no list.
         */
        private void addStringWatcher(@NonNull Requirement requirement, @NonNull EditText editText, int position) {
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (requirements != null) {
                        String valueString = s.toString().trim();
                        requirement.getValue().setCurrentValue(valueString);
                        requirements.set(position, requirement);
                    }

                    if (nameView.getCurrentTextColor() != valueTextColor(requirement)) {
                        nameView.setTextColor(valueTextColor(requirement));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        /**
         * The nameView parameter shadows the holder field. Stored text is shown only when
         * non-empty, and before the watcher is attached, so it is not written back.
         */
        private void bindStringValue(@NonNull Requirement requirement, @NonNull TextView nameView, @NonNull EditText textEdit, int position) {
            if (requirement == null || requirement.getValue() == null || textEdit == null) {
                return;
            }

            nameView.setTextColor(valueTextColor(requirement));

            String value = requirement.getValue().getStringValue();
            if (!TextUtils.isEmpty(value)) {
                textEdit.setText(value);
            }

            addStringWatcher(requirement, textEdit, position);

            textEdit.setEnabled(mode == Mode.PARAMS);
            // setFilters replaces existing filters; the cap is the value's maximum string length.
            textEdit.setFilters(new InputFilter[] {
                new InputFilter.LengthFilter(requirement.getValue().getTypeStrMaxLen())
            });

            if (isStatusOrHistory()) {
                clearRightMargin(textEdit);
                clearTextPaddingRight(textEdit);
            }
        }

        /**
         * NUM_LIST shows a fractional number through FractionFormatter with its own decimal count,
         * such as 2.75 with scale 2, and shows a whole number such as 3.0 through the integer
         * format as 3. ENUM shows its string, or "-" when empty. The arrow appears only in PARAMS.
         */
        private void bindListValue(@NonNull Requirement requirement) {
            if (requirement == null || requirement.getValue() == null) {
                return;
            }
            valueView.setTextColor(valueTextColor(requirement));
            Requirement.Value value = requirement.getValue();
            if (value != null) {
                String stringValue;
                Requirement.ValueType valueType = value.getValueType();
                if (valueType == Requirement.ValueType.NUM_LIST) {
                    double number = value.getDecimalValue();
                    // A non-zero remainder after truncation to int marks a fractional number.
                    if ((number - (int)number) != 0) {
                        stringValue = String.valueOf(number);
                        if (!TextUtils.isEmpty(stringValue)) {
                            int scale = NumericUtils.countDecimals((float) number);
                            FractionFormatter formatter = new FractionFormatter(decimalFormat, scale);
                            stringValue = formatter.formatKeepingPrecision(stringValue, number);
                            valueView.setText(stringValue);
                        }
                    } else {
                        int intNumber = (int)number;
                        stringValue = integerFormat.format(intNumber);
                        valueView.setText(stringValue);
                    }
                } else if (valueType == Requirement.ValueType.ENUM) {
                    stringValue = value.getStringValue();
                    if (TextUtils.isEmpty(stringValue)) {
                        stringValue = "-";
                    }

                    valueView.setText(stringValue);
                }

                arrowView.setVisibility(mode == Mode.PARAMS ? View.VISIBLE : View.GONE);
            }

            if (isStatusOrHistory()) {
                clearRightMargin(valueView);
                clearTextPaddingRight(valueView);
            }
        }

        /**
         * Defers the check to the first layout pass, when the line count and Layout are known, and
         * unregisters itself so it runs once per call.
         */
        private void limitLines(@NonNull TextView nameView, int maxLines) {
            nameView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    nameView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    int lineCount = nameView.getLineCount();
                    if (lineCount > maxLines) {
                        int lineEnd = nameView.getLayout().getLineEnd(maxLines - 1);
                        // Cuts at the end of the last allowed line and drops maxLines more
                        // characters to make room for the ellipsis; with maxLines 2 and a line end
                        // of 40, the first 38 characters are kept, trimmed and followed by an
                        // ellipsis.
                        String s = nameView.getText().subSequence(0, lineEnd - maxLines).toString();
                        nameView.setText(s.trim() + "\u2026");

                        lineCount = maxLines;
                    }
                    // Fixing the line count gives each row the height of its actual lines, capped
                    // at maxLines.
                    nameView.setLines(lineCount);
                }
            });
        }

        /**
         * Binds a row: first the name with its colour and line cap, then the part for the value's
         * type. getValue must be non-null here, since it is read without a check.
         */
        void bind(@NonNull Requirement requirement, int position) {
            nameView.setTextColor(valueTextColor(requirement));
            nameView.setText(requirement.getName());

            Resources res = context.getResources();
            int maxLines = res.getInteger(R.integer.sp_transport_attrs_max_lines);
            limitLines(nameView, maxLines);

            Requirement.ValueType valueType = requirement.getValue().getValueType();
            switch (valueType) {
                case BOOL: {
                    bindCheckbox(requirement, position);
                    break;
                }
                case NUM: {
                    bindNumberValue(requirement, position);
                    break;
                }
                case NUM_LIST:
                case ENUM: {
                    // Only PARAMS rows register the whole row through bindClickListener for this
                    // position.
                    if (mode == Mode.PARAMS) {
                        bindClickListener(rootView, position);
                    }
                    bindListValue(requirement);
                    break;
                }
                case STR: {
                    bindStringValue(requirement, nameView, textEdit, position);
                    break;
                }
            }
        }
    }

    public RequirementsAdapter3(Context context) {
        this.context = context;
    }

    private boolean isStatusOrHistory() {
        return mode == Mode.STATUS || mode == Mode.HISTORY;
    }

    /**
     * Decodes the view type. It matches getItemViewType only while the ValueType ordinals follow
     * this order, and any other number, including -1, yields null.
     */
    @Nullable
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

    /**
     * Builds the row view for the decoded type with full width and content height. An undecodable
     * view type throws, so every list item needs a non-null requirement.
     */
    @Override
    public RequirementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Requirement.ValueType valueType = valueTypeOf(viewType);
        if (valueType == null) {
            throw new RuntimeException();
        }

        View view = null;
        switch (valueType) {
            case BOOL: {
                AttributeCheckbox checkbox = new AttributeCheckbox(context);
                view = checkbox;
                break;
            }
            case NUM: {
                AttributeNumber number = new AttributeNumber(context);
                view = number;
                break;
            }
            case NUM_LIST:
            case ENUM: {
                AttributeList list = new AttributeList(context);
                view = list;
                break;
            }
            case STR: {
                AttributeText text = new AttributeText(context);
                view = text;
                break;
            }
        }
        view.setLayoutParams(new ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ));

        return new RequirementsAdapter3.RequirementViewHolder(view, viewType);
    }

    @Override
    public void onBindViewHolder(RequirementViewHolder holder, int position) {
        if (requirements == null) {
            return;
        }
        // Marking the holder non-recyclable keeps it out of the recycled pool. Its listeners and
        // watchers capture this position and requirement and are never removed, so they are not
        // reused for another item.
        holder.setIsRecyclable(false);
        holder.bind(requirements.get(position), position);
    }

    public void setMode(@NonNull Mode newMode) {
        mode = newMode;
    }

    /**
     * Only stores the reference; no change notification is sent from here.
     */
    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    @Override
    public int getItemCount() {
        return requirements != null ? requirements.size() : 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Uses the value type's ordinal, or -1 when the list or the item is null, which
        // onCreateViewHolder rejects.
        if (requirements == null) {
            return -1;
        }

        Requirement requirement = requirements.get(position);
        if (requirement == null) {
            return -1;
        }

        Requirement.ValueType valueType = requirement.getValue().getValueType();
        return valueType.ordinal();
    }
}

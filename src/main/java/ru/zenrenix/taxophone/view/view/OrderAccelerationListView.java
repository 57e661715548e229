/*
 * Shows the acceleration options for the current order in one of three input modes, chosen from
 * the loaded requirements: a list of boolean toggles in a RecyclerView, a numeric field with minus
 * and plus steppers, or a single attribute whose value is picked from a list dialog. Construction
 * inflates the layout and parses the order token as a JSON array. loadRequirementsOnce must then
 * run to load the requirements for the crew type, store new Requirement objects built from them,
 * resolve the input mode and apply the JSON values. onOrderStateUpdate builds the controls for
 * that mode. Each user edit updates singleRequirement and starts a short timer; when it fires, a
 * changed value is copied into the repository requirement with the same id, input is disabled and
 * the listener is told. The canAccelerate flag gates the dialog and boolean clicks, and it enables
 * or disables the number controls.
 */
package ru.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.payment.PaymentManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.Order;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.dialogs.RequirementListDialog;
import ru.zenrenix.taxophone.utils.FractionFormatter;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.utils.ScreenUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.adapters.AccelerationsAdapter;
import ru.zenrenix.taxophone.view.adapters.RequirementsAdapter3;
import ru.zenrenix.taxophone.view.view.base.BaseView;
import ru.zenrenix.taxophone.view.view.base.ConfigurableNumericFilter;
import ru.zenrenix.taxophone.view.view.base.DecimalTextWatcher;
import ru.zenrenix.taxophone.view.view.base.NumericSeparatorFilter;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeList;
import ru.zenrenix.taxophone.view.view.special_transport_attrs.AttributeNumber;

public class OrderAccelerationListView extends BaseView implements RequirementListDialog.OnItemSelectedListener {

    /**
     * onAccelerate is fired by both the accelerate button and the clickable area;
     * onAccelerationStarted is fired by showProgress when a new value has been applied.
     */
    public interface AccelerationCompletedListener {

        void onAccelerate();

        void onAccelerationStarted();

    }


    /**
     * Undoes the progress state by hiding the spinner and showing the cost views again, then logs
     * the error and shows a short toast.
     */
    public void onCancelError(Throwable throwable) {
        this.costProgress.setVisibility(View.INVISIBLE);
        this.finalStatusView.setVisibility(View.VISIBLE);
        this.costValueView.setVisibility(View.VISIBLE);
        Logger.getInstance().logException(throwable);
        Toast.makeText(getContext(), R.string.dialog_about_unable_to_cancel_order_title, Toast.LENGTH_SHORT).show();
    }

    /**
     * Clears dataLoaded so loadRequirementsOnce runs its full sequence again. The JSON is parsed
     * again first so that applyJsonValues sees the current array; an empty or null token keeps the
     * previously parsed array.
     */
    public void reload() {
        this.dataLoaded = false;
        loadAccelerationsJson();
        loadRequirementsOnce();
    }



    /**
     * Builds fresh controls for the current input mode on every call, because setupByMode replaces
     * the container's child. The cost is shown only while the order is busy; otherwise the status,
     * cost and spinner views are all hidden.
     */
    @Override
    public void onOrderStateUpdate() {
        setupByMode();
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isBusyNow()) {
            updateDisplayState();
        } else {
            this.finalStatusView.setVisibility(View.INVISIBLE);
            this.costValueView.setVisibility(View.INVISIBLE);
            this.costProgress.setVisibility(View.INVISIBLE);
        }
    }

    public interface AccelerationCallback {
        void onCompleted();
    }

    /**
     * Hides the spinner and, while the order is busy, clears and then rewrites the status and cost
     * texts so no stale text is left. Acceleration is re-enabled at the end whether or not the
     * order is busy.
     */
    public void updateDisplayState() {
        this.costProgress.setVisibility(View.INVISIBLE);
        OrderManager orderManager = OrderManager.getInstance();
        if (orderManager.isBusyNow()) {
            this.finalStatusView.setText(null);
            this.costValueView.setText(null);
            this.finalStatusView.setVisibility(View.VISIBLE);
            this.costValueView.setVisibility(View.VISIBLE);
            PaymentManager paymentManager = PaymentManager.getInstance();
            // A positive cost gets an empty prefix when the tariff is available and an
            // approximation sign otherwise. A zero or negative cost gets a single space, which
            // keeps the status view from being empty.
            if (paymentManager.getPaymentOptions().getCost() > 0.0) {
                this.finalStatusView.setText(orderManager.isTariffAvailable() ? "" : "≈");
            } else {
                this.finalStatusView.setText(" ");
            }
            // getDefaultCurrency is used as the format pattern, so it must hold one specifier that
            // accepts a double. For example, "%.2f" with a cost of 150.0 gives "150,00" in a
            // locale that uses a comma as the decimal separator.
            this.costValueView.setText(String.format(LocaleManager.getInstance().getSystemLocale(),
                    paymentManager.getDefaultCurrency(),
                    paymentManager.getPaymentOptions().getCost()));
        }
        setCanAccelerate(true);
    }

    /**
     * Detaches newView from any earlier parent first, because ViewGroup.addView throws
     * IllegalStateException for a child that already has a parent. removeAllViews then leaves the
     * container holding exactly this one view.
     */
    protected void replaceView(ViewGroup container, View newView) {
        ViewParent parent = newView.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(newView);
        }
        container.removeAllViews();
        container.addView(newView);
        container.requestLayout();
        container.invalidate();
    }

    /**
     * Picks the crew type from the order when it has a positive id that the manager can resolve.
     * Otherwise, including when there is no order or the lookup returns null, it falls back to the
     * currently selected type.
     */
    public List<Requirement> getAccelerationsList() {
        CrewType crewType = null;
        Order order = OrderManager.getInstance().getOrder();
        int crewTypeId;
        // order.options() is read as the crew type id; zero or a negative value means the order
        // names no type.
        if (order != null && (crewTypeId = order.options()) > 0) {
            crewType = CrewTypeManager.getInstance().findById(crewTypeId);
        }
        if (crewType == null) {
            crewType = CrewTypeManager.getInstance().getSelectedType();
        }
        return RequirementRepository.getInstance().getRequirementsForType(crewType);
    }

    public boolean isAccelerating() {
        return accelerating;
    }

    public DisplayState getDisplayState() {
        return displayState;
    }

    public boolean isListeningOrderState() {
        return listenOrderStateUpdate;
    }

    public enum DisplayState {
        VISIBLE,
        HIDDEN
    }

    public enum InputMode {
        BOOLEAN,
        NUMBER,
        NUM_LIST
    }

    /**
     * Hides the soft keyboard for the number field before the view leaves the window; in the other
     * modes the field is null and this step is skipped.
     */
    @Override
    protected void onDetachedFromWindow() {
        if (numberField != null) {
            hideKeyboard(numberField);
        }
        super.onDetachedFromWindow();
    }

    /**
     * Clears only the flag set by showProgress; canAccelerate and the control states are left
     * unchanged.
     */
    public void resetAccelerating(){
        accelerating= false;
    }

    /**
     * Shared formatter for fractional values. setCurrentValueForStatusState changes its minimum
     * fraction digits, so this setting carries over to every later use.
     */
    private final DecimalFormat decimalFormat = NumberFormatUtils.createIntegerFormat();
    /**
     * Formats whole values, in both the attribute text and the number field.
     */
    private final DecimalFormat moneyFormat = NumberFormatUtils.createGroupingFormat();

    private DisplayState displayState;
    /**
     * Holds the single pending acceleration check; cancelPolling disposes of it before a new one
     * is scheduled.
     */
    private Disposable pollDisposable;
    /**
     * Requirements for the order's crew type, as returned by getAccelerationsList.
     */
    private List<Requirement> requirements;
    /**
     * A new Requirement built from the first loaded requirement, so it is a separate object from
     * the list entry and from the repository's entries. User edits reach the repository only
     * through syncRequirementValues.
     */
    private Requirement singleRequirement;
    private AccelerationsAdapter adapter;
    /**
     * Null until resolveInputMode sets it. A null mode makes setupByMode build nothing and makes
     * checkAccelerationReady return early.
     */
    private InputMode inputMode;
    private boolean listenOrderStateUpdate;
    private AccelerationCompletedListener completionListener;
    private boolean canAccelerate = true;
    /**
     * Guards loadRequirementsOnce; only reload clears it.
     */
    private boolean dataLoaded;

    /**
     * -1 means no value has been synced yet. It is written only by syncRequirementValues in NUMBER
     * mode, and checkAccelerationReady skips any value equal to it.
     */
    private double lastValue = -1.0;
    private JsonArray accelerationsJson;
    /**
     * Set to true only by showProgress, and only when a listener is present.
     */
    private boolean accelerating;

    private RecyclerView recyclerView;
    private ProgressBar costProgress;
    private TabLayout tabLayout;
    private FooterButtonView accelerateButton;
    private TextView finalStatusView;
    private TextView costValueView;


    /**
     * These are replaced every time setupSingleAttr or setupNumberAttr builds a new child view.
     */
    private FrameLayout attrContainer;
    private TextView attrNameView;
    private TextView attrValueView;

    /**
     * Set only by setupNumberAttr. They stay null in the other modes, which is why
     * setCanAccelerate and onDetachedFromWindow check them for null.
     */
    private EditText numberField;
    private View minusButton;
    private View plusButton;

    /**
     * Each constructor passes its arguments to BaseView and then runs the same init sequence.
     */
    public OrderAccelerationListView(Context context) {
        super(context);
        init();
    }


    public OrderAccelerationListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }


    public OrderAccelerationListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    /**
     * Needs the layout inflated by init first; otherwise every lookup returns null.
     */
    private void initViews() {
        this.attrContainer = (FrameLayout) findViewById(R.id.atts_container);
        this.recyclerView = (RecyclerView) findViewById(R.id.accelerations_recycler);
        this.costProgress = (ProgressBar) findViewById(R.id.cost_load_progress);
        this.tabLayout = (TabLayout) findViewById(R.id.accelerations_tabs);
        this.accelerateButton = (FooterButtonView) findViewById(R.id.accelerate_button);
        this.finalStatusView = (TextView) findViewById(R.id.preliminary_cost_final_status);
        this.costValueView = (TextView) findViewById(R.id.preliminary_cost_value_text_view);
    }

    /**
     * A null or empty list leaves inputMode as it was, so a reload with no requirements keeps the
     * previous mode.
     */
    private void resolveInputMode() {
        if (this.requirements == null || this.requirements.isEmpty()) {
            return;
        }
        // For example, [acceleration, acceleration] gives BOOLEAN, while [acceleration, other]
        // ends with null even though the first item had already set BOOLEAN. A list whose entries
        // are all null leaves the mode unchanged.
        if (this.requirements.size() > 1) {
            // Several requirements form a boolean list only if all of them are accelerations
            Iterator<Requirement> iterator = this.requirements.iterator();
            while (iterator.hasNext()) {
                Requirement requirement = iterator.next();
                if (requirement != null) {
                    if (!requirement.isAcceleration()) {
                        this.inputMode = null;
                        return;
                    }
                    this.inputMode = InputMode.BOOLEAN;
                }
            }
            return;
        }
        // With exactly one requirement, the mode follows its value type. A null value or any other
        // type leaves the mode unchanged.
        Requirement.Value value = this.requirements.get(0).getValue();
        if (value == null) {
            return;
        }
        if (value.getValueType() == Requirement.ValueType.NUM) {
            this.inputMode = InputMode.NUMBER;
        } else if (value.getValueType() == Requirement.ValueType.NUM_LIST) {
            this.inputMode = InputMode.NUM_LIST;
        } else if (value.getValueType() == Requirement.ValueType.BOOL) {
            this.inputMode = InputMode.BOOLEAN;
        }
    }

    /**
     * Forwards to the listener without checking canAccelerate.
     */
    private void onAcceleratePressed(View view) {
        if (this.completionListener != null) {
            this.completionListener.onAccelerate();
        }
    }

    private void onAttrClick(View view) {
        showAttributeDialog();
    }

    /**
     * Moves the value one increment up or down and clamps it to the bound in the direction of the
     * step. For example, a value of 4.5 with increment 1 and max 5 gives 5.5, which is out of
     * range, so the value becomes 5. Both paths then write new text into the field, and that fires
     * the field's value watcher, so stepper clicks go through the same delayed check as typing.
     */
    private void onStepClick(Requirement requirement, RequirementsAdapter3.Step step, EditText editText, String str, View view) {
        if (requirement.getValue().isDecimalValue()) {
            double value = requirement.getValue().getDecimalValue();
            double typeNumMaxValue = requirement.getValue().getTypeNumMaxValue();
            double typeNumMinValue = requirement.getValue().getTypeNumMinValue();
            double step2 = requirement.getValue().getTypeNumIncrement();
            // The sum is computed in double and narrowed to float, so the stored value carries
            // float precision.
            float newValue = (float) (step == RequirementsAdapter3.Step.ADD ? value + step2 : value - step2);

            if (newValue <= typeNumMaxValue && newValue >= typeNumMinValue) {
                requirement.getValue().setCurrentValue(newValue);
            } else {
                requirement.getValue().setCurrentValue(step == RequirementsAdapter3.Step.ADD ? typeNumMaxValue : typeNumMinValue);
            }
            setCurrentValueForStatusState(editText);
            return;
        }
        // In the integer path the bounds and increment are truncated to long. For example, a max
        // of 9.9 becomes 9, and value 2 minus increment 5 with min 0 gives -3, which is clamped to
        // 0.
        long value2 = requirement.getValue().getNumberValue();
        long typeNumMaxValue2 = (long) requirement.getValue().getTypeNumMaxValue();
        long typeNumMinValue2 = (long) requirement.getValue().getTypeNumMinValue();
        long step2 = (long) requirement.getValue().getTypeNumIncrement();
        if (step == RequirementsAdapter3.Step.ADD) {
            value2 += step2;
        } else {
            value2 -= step2;
        }
        if (value2 <= typeNumMaxValue2 && value2 >= typeNumMinValue2) {
            requirement.getValue().setCurrentValue(value2);
        } else if (step == RequirementsAdapter3.Step.ADD) {
            requirement.getValue().setCurrentValue(typeNumMaxValue2);
        } else {
            requirement.getValue().setCurrentValue(typeNumMinValue2);
        }
        fillEditText(requirement, editText, str);
    }

    /**
     * The clickable area triggers the same callback as the accelerate button.
     */
    private void onClickableClicked(View view) {
        if (this.completionListener != null) {
            this.completionListener.onAccelerate();
        }
    }

    /**
     * Debounces edits: each call cancels the pending timer, so typing "1", "12" and "123" within
     * 1.5 s each leads to a single check, for 123. The timer waits on the io scheduler and
     * delivers on the main thread, because checkAccelerationReady touches views. Errors are only
     * logged.
     */
    private void scheduleAccelerationCheck() {
        cancelPolling();
        pollDisposable = io.reactivex.Completable.timer(getWaitTimeout(), TimeUnit.MILLISECONDS)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::checkAccelerationReady, Logger.getInstance()::logException);
    }

    /**
     * Applies values saved in the order token. Nothing happens without a non-empty array and a
     * singleRequirement.
     */
    private void applyJsonValues() {
        JsonArray accelerationsJson = this.accelerationsJson;
        if (accelerationsJson == null || accelerationsJson.size() <= 0 || singleRequirement == null) {
            return;
        }
        // In BOOLEAN mode each element's id is matched against the repository's requirements, not
        // singleRequirement. A missing or JSON-null bool_value counts as false, and only the first
        // matching requirement that has a value is set.
        if (inputMode == InputMode.BOOLEAN) {
            Iterator<JsonElement> iterator = this.accelerationsJson.iterator();
            while (iterator.hasNext()) {
                JsonElement element = iterator.next();
                if (element != null) {
                    JsonObject jsonObject = element.getAsJsonObject();
                    if (jsonObject != null) {
                        try {
                            // A missing "id" makes get return null, so the call throws; the catch
                            // logs it and the loop moves on to the next element.
                            long id = jsonObject.get("id").getAsLong();
                            JsonElement countElement = jsonObject.get("bool_value");
                            boolean isChecked = countElement != null && !countElement.isJsonNull() && countElement.getAsBoolean();
                            List<Requirement> requirements = RequirementRepository.getInstance().getRequirements(false);
                            if (requirements != null && !requirements.isEmpty()) {
                                for (Requirement requirement : requirements) {
                                    if (requirement != null && requirement.getRequirementId() == id) {
                                        Requirement.Value value = requirement.getValue();
                                        if (value != null) {
                                            value.setCurrentValue(isChecked);
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            Logger.getInstance().logException(e);
                        }
                    }
                }
            }
            return;
        }
        // In the other modes only the first element is read, and it is applied to
        // singleRequirement only when the ids match. Both id and num_value must be present and
        // non-null.
        JsonElement element = this.accelerationsJson.get(0);
        if (element != null && element.isJsonObject()) {
            JsonObject jsonObject = element.getAsJsonObject();
            if (jsonObject != null) {
                try {
                    JsonElement idElement = jsonObject.get("id");
                    JsonElement accelerationPercentageElement = jsonObject.get("num_value");
                    if (idElement != null && !idElement.isJsonNull() && accelerationPercentageElement != null && !accelerationPercentageElement.isJsonNull()) {
                        long id = idElement.getAsLong();
                        double accelerationPercentageValue = accelerationPercentageElement.getAsDouble();
                        if (this.singleRequirement.getRequirementId() == id) {
                            Requirement.Value value = this.singleRequirement.getValue();
                            if (value != null) {
                                // Boxes a Double for decimal values and a Long otherwise, so for
                                // example 12.7 is stored as 12 for an integer requirement.
                                Object valueToSet = value.isDecimalValue()
                                        ? (Object) accelerationPercentageValue
                                        : Long.valueOf((long) accelerationPercentageValue);
                                value.setCurrentValue(valueToSet);
                            }
                        }
                    }
                } catch (Exception e) {
                    Logger.getInstance().logException(e);
                }
            }
        }
    }

    /**
     * Runs when the debounce timer fires. It continues only for a value that is new and
     * non-negative, and then disables input, syncs the value to the repository and shows progress.
     */
    private void checkAccelerationReady() {
        Requirement.Value value = this.singleRequirement.getValue();

        if (value == null || this.inputMode == null) return;

        switch (this.inputMode) {
            case NUMBER:
                if (value.isDecimalValue()) {
                    double currentValue = value.getDecimalValue();
                    double lastValue = this.lastValue;
                    // The negated comparison also rejects NaN, since NaN >= 0.0 is false.
                    if (currentValue == lastValue || !(currentValue >= 0.0)) return;
                } else {
                    long currentValue = value.getNumberValue();
                    // lastValue is truncated before comparison, so the initial -1.0 becomes -1,
                    // which still differs from any non-negative value.
                    long lastValue = (long) this.lastValue;
                    if (currentValue == lastValue || currentValue < 0) return;
                }
                break;

            // A whole value is compared exactly, while a fractional one is compared after
            // truncation to long. For example, 2.5 against a last value of 2.0 gives 2 == 2, so
            // the check returns; 3.5 would proceed.
            case NUM_LIST:
                double currentValue = value.getDecimalValue();
                double integerPart = (int) currentValue;
                double fractionalPart = currentValue - integerPart;
                double currentValueLong = (double) currentValue;
                double lastValueLong = (double) this.lastValue;

                if (fractionalPart == 0.0
                        ? currentValue != lastValue && currentValue >= 0.0
                        : (long) currentValueLong != (long) lastValueLong && currentValue >= 0.0) {
                    break;
                }
                return;

            // BOOLEAN mode is handled directly by setAcceleration, so the timer path does nothing
            // for it.
            default:
                return;
        }

        setCanAccelerate(false);
        syncRequirementValues();
        showProgress();
    }


    /**
     * An integer value is written as plain digits with no grouping. A decimal value is converted
     * through float, and when the separator is not ".", the dot is swapped for it and the fraction
     * is padded with zeros to the configured length. For example, 2.5 with "," and a length of 2
     * becomes "2,50".
     */
    private void fillEditText(Requirement requirement, EditText editText, String str) {
        Requirement.Value value = requirement.getValue();

        if (value != null) {
            if (value.isDecimalValue()) {
                String valueString = String.valueOf((float) value.getDecimalValue());

                if (!TextUtils.isEmpty(valueString) && !valueString.contains(str) && !str.equalsIgnoreCase(".")) {
                    valueString = valueString.replaceAll("[.]", str);
                    int indexOf = valueString.indexOf(str);
                    String afterString = valueString.substring(indexOf + 1);
                    int adFracLenLen = afterString.length();

                    if (adFracLenLen < value.getTypeNumFracLen()) {
                        String sBuilder = valueString + StringUtils.repeat("0", value.getTypeNumFracLen() - adFracLenLen);
                        valueString = sBuilder;
                    }
                }

                editText.setText(valueString);
            } else {
                String valueString = String.valueOf(value.getNumberValue());
                editText.setText(valueString);
            }
        }
    }

    /**
     * str is the decimal separator and str2 the grouping separator. Decimal values get a separator
     * filter and a watcher limited to the configured fraction length and bounds. Integer values
     * get a filter that allows the grouping separator, plus "-" when negatives are allowed, and a
     * watcher with zero fraction digits.
     */
    private void setupNumberFilters(EditText editText, String str, String str2) {
        DecimalTextWatcher decimalTextWatcher;
        if (this.singleRequirement.getValue().isDecimalValue()) {
            editText.setFilters(new InputFilter[]{new NumericSeparatorFilter()});
            decimalTextWatcher = new DecimalTextWatcher(
                    editText,
                    str2,
                    str,
                    this.singleRequirement.getValue().getTypeNumFracLen(),
                    this.singleRequirement.getValue().getTypeNumMaxValue(),
                    this.singleRequirement.getValue().getTypeNumMinValue());
        } else {
            ConfigurableNumericFilter numericFilter = new ConfigurableNumericFilter();

            String groupingSeparatorString;
            if (this.singleRequirement.getValue().negativeValuesAllowed()) {
                groupingSeparatorString = "-" + str2;
            } else {
                groupingSeparatorString = str2;
            }
            numericFilter.setSeparators(groupingSeparatorString);
            editText.setFilters(new InputFilter[]{numericFilter});
            decimalTextWatcher = new DecimalTextWatcher(
                    editText,
                    str2,
                    str,
                    0,
                    this.singleRequirement.getValue().getTypeNumMaxValue(),
                    this.singleRequirement.getValue().getTypeNumMinValue());
        }
        editText.addTextChangedListener(decimalTextWatcher);
    }

    /**
     * Shows the name and the current value of singleRequirement. The decimal value is used when it
     * is non-zero; otherwise the integer value is used.
     */
    private void updateAttrTexts() {
        TextView textView;
        if (this.singleRequirement == null) {
            return;
        }

        if (this.attrNameView != null) {
            this.attrNameView.setText(this.singleRequirement.getName());
        }

        if (this.attrValueView == null) {
            return;
        }

        Requirement.Value value = this.singleRequirement.getValue();

        if (value == null) {
            return;
        }

        double currentValue = value.getDecimalValue() != 0.0 ? value.getDecimalValue() : value.getNumberValue();

        Number parsedNumber = (int) currentValue;

        // A whole value such as 3.0 is formatted as an int with moneyFormat. A value such as 2.25
        // keeps its fraction digits through FractionFormatter, with the digit count taken from its
        // float form.
        if (currentValue - parsedNumber.intValue() == 0.0) {
            textView = this.attrValueView;
            textView.setText(this.moneyFormat.format(parsedNumber.intValue()));
        } else {
            String textValue = String.valueOf(currentValue);

            if (textValue.isEmpty()) {
                return;
            }

            int numericFractionLength = NumericUtils.countDecimals((float) currentValue);
            FractionFormatter fractionFormatter = new FractionFormatter(this.decimalFormat, numericFractionLength);
            String formattedValue = fractionFormatter.formatKeepingPrecision(textValue, currentValue);

            textView = this.attrValueView;
            textView.setText(formattedValue);
        }
    }


    /**
     * The name is set before the null checks, so it appears even when the number controls are
     * missing.
     */
    private void setupNumberField() {
        TextView textView = this.attrNameView;
        if (textView != null) {
            textView.setText(this.singleRequirement.getName());
        }
        if (this.minusButton == null || this.numberField == null || this.plusButton == null || this.singleRequirement == null) {
            return;
        }
        String decimalSeparator = NumericUtils.getDecimalSeparatorString();
        String groupingSeparator = NumericUtils.getGroupingSeparatorString();
        bindStepButton(this.minusButton, this.numberField, RequirementsAdapter3.Step.SUB, this.singleRequirement, decimalSeparator);
        bindStepButton(this.plusButton, this.numberField, RequirementsAdapter3.Step.ADD, this.singleRequirement, decimalSeparator);
        setNumberFieldTouchHandlers(this.numberField);
        setNumberFieldMaxWidth(numberField);
        // The filters and their DecimalTextWatcher are attached before the initial text is
        // written, so that text passes through them too.
        setupNumberFilters(this.numberField, decimalSeparator, groupingSeparator);
        setCurrentValueForStatusState(this.numberField);
        // The value watcher is attached last, so writing the initial text does not schedule an
        // acceleration check.
        setNumberFieldTextWatcher(this.numberField);
    }

    /**
     * Stores new Requirement objects built from the non-null entries. Nothing is stored when the
     * list is empty or holds only nulls.
     */
    private void saveRequirements() {
        if (this.requirements == null || this.requirements.isEmpty()) {
            return;
        }
        List<Requirement> tempRequirements = new ArrayList<>();
        for (Requirement requirement : this.requirements) {
            if (requirement != null) {
                tempRequirements.add(new Requirement(requirement));
            }
        }
        if (!tempRequirements.isEmpty()) {
            RequirementRepository.getInstance().store(tempRequirements);
        }
    }

    /**
     * Opens the value dialog only from an AppCompatActivity context, with a loaded requirement and
     * while acceleration is allowed. The pending check is cancelled first so it cannot fire while
     * the dialog is open; the choice comes back through onItemSelected.
     */
    private void showAttributeDialog() {
        if ((getContext() instanceof AppCompatActivity) && this.singleRequirement != null && this.canAccelerate) {
            cancelPolling();
            FragmentActivity activity = (AppCompatActivity) getContext();
            RequirementListDialog listDialog = new RequirementListDialog();
            listDialog.setRequirement(this.singleRequirement);
            listDialog.setListener(this);
            listDialog.show(activity.getSupportFragmentManager(), "ATTRIBUTE_LIST_DIALOG_TAG");
        }
    }

    /**
     * Disables input and shows the spinner; the cost views are hidden only while the order is
     * busy, matching what updateDisplayState shows.
     */
    private void showProgress() {
        setCanAccelerate(false);
        this.costProgress.setVisibility(View.VISIBLE);
        if (OrderManager.getInstance().isBusyNow()) {
            this.finalStatusView.setVisibility(View.INVISIBLE);
            this.costValueView.setVisibility(View.INVISIBLE);
        }
        if (completionListener != null) {
            accelerating = true;
            completionListener.onAccelerationStarted();
        }
    }

    /**
     * Copies singleRequirement's value into every repository requirement with the same id; the
     * loop does not stop at the first match. NUMBER mode also records the value in lastValue,
     * NUM_LIST copies the raw current value, and BOOLEAN copies nothing.
     */
    private void syncRequirementValues() {
        Requirement.Value value = this.singleRequirement.getValue();
        List<Requirement> allRequirements = RequirementRepository.getInstance().getRequirements(false);
        if (allRequirements == null || allRequirements.isEmpty() || value == null) {
            return;
        }
        for (Requirement requirement : allRequirements) {
            if (requirement != null && requirement.getRequirementId() == this.singleRequirement.getRequirementId()) {
                if (this.inputMode == InputMode.NUMBER) {
                    if (value.isDecimalValue()) {
                        double valueDecimal = value.getDecimalValue();
                        requirement.getValue().setCurrentValue(valueDecimal);
                        this.lastValue = valueDecimal;
                    } else {
                        long valueNumber = value.getNumberValue();
                        requirement.getValue().setCurrentValue(valueNumber);
                        this.lastValue = (double) valueNumber;
                    }
                } else if (this.inputMode == InputMode.NUM_LIST) {
                    requirement.getValue().setCurrentValue(value.getCurrentValue());
                }
            }
        }
    }

    /**
     * Returns a new Requirement built from the first entry each time it is called, or null for a
     * null or empty list.
     */
    private Requirement getSingleAccelerationAttr() {
        if (this.requirements == null || this.requirements.isEmpty()) {
            return null;
        }
        return new Requirement(this.requirements.get(0));
    }

    /**
     * Gives typed numbers a 1500 ms pause before a check; the other modes react after 100 ms.
     */
    private long getWaitTimeout() {
        if (this.inputMode == InputMode.NUMBER) {
            return 1500L;
        }
        return 100L;
    }

    private void cancelPolling() {
        if (this.pollDisposable != null && !this.pollDisposable.isDisposed()) {
            this.pollDisposable.dispose();
        }
    }

    /**
     * Removes all whitespace, turns commas into dots and drops a single trailing dot from input
     * longer than one character. For example, " 1 234,5 " becomes "1234.5" and "12," becomes "12";
     * a lone "," becomes "." and is kept.
     */
    private String normalizeInput(Editable editable) {
        String data = editable.toString().trim()
                .replaceAll("[\\s]", "")
                .replaceAll("[,]", ".");

        if (data.length() > 1) {
            if (data.endsWith(".") || data.endsWith(",")) {
                data = data.substring(0, data.length() - 1);
            }
        }

        return data;
    }

    private void setupAccelerateButton() {
        this.accelerateButton.setText(R.string.fragment_referral_code_checked_button);
        this.accelerateButton.setOnClickListener(this::onAcceleratePressed);
    }

    /**
     * A null mode builds nothing; the other modes each build a fresh child view.
     */
    private void setupByMode() {
        if (this.inputMode != null) {
            switch (this.inputMode) {
                case NUMBER:
                    setupNumberAttr();
                    break;
                case BOOLEAN:
                    setupBooleanList();
                    break;
                case NUM_LIST:
                    setupSingleAttr();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The adapter shows the repository's requirement list, and setAcceleration indexes that same
     * list, so a clicked position maps directly to a repository entry.
     */
    private void setupBooleanList() {
        this.attrContainer.setVisibility(View.GONE);
        Context context = getContext();
        this.recyclerView.setLayoutManager(new LinearLayoutManager(context));
        this.adapter = new AccelerationsAdapter(context);
        this.adapter.setOnItemClickListener(this::setAcceleration);
        List<Requirement> requirements = RequirementRepository.getInstance().getRequirements(false);
        this.adapter.setRequirements(requirements);
        this.adapter.refresh();
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setVisibility(View.VISIBLE);
    }

    /**
     * Tints the indeterminate spinner white.
     */
    private void setupProgressColor() {
        costProgress.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
    }

    /**
     * The presence test uses a new Requirement built from the requirements list, while
     * updateAttrTexts fills the texts from singleRequirement. Clicking the attribute opens the
     * value dialog.
     */
    private void setupSingleAttr() {
        Requirement singleAccelerationAttr = getSingleAccelerationAttr();
        int visibility = View.GONE;
        if (singleAccelerationAttr != null) {
            this.recyclerView.setVisibility(View.GONE);
            AttributeList attributeList = new AttributeList(getContext());
            this.attrNameView = attributeList.findViewById(R.id.attr_name);
            this.attrValueView = attributeList.findViewById(R.id.attr_value);
            replaceView(this.attrContainer, attributeList);
            updateAttrTexts();
            attributeList.setOnClickListener(this::onAttrClick);
            visibility = View.VISIBLE;
        }
        this.attrContainer.setVisibility(visibility);
    }

    /**
     * Because a new AttributeNumber is created on every call, the listeners and watchers attached
     * to the previous field are discarded along with it.
     */
    private void setupNumberAttr() {
        int visibility = View.GONE;
        if (this.singleRequirement != null) {
            this.recyclerView.setVisibility(View.GONE);
            AttributeNumber attributeNumber = new AttributeNumber(getContext());
            replaceView(this.attrContainer, attributeNumber);
            this.attrNameView = (TextView) attributeNumber.findViewById(R.id.attr_name);
            this.minusButton = attributeNumber.findViewById(R.id.value_minus);
            this.numberField = (EditText) attributeNumber.findViewById(R.id.number_value);
            this.plusButton = attributeNumber.findViewById(R.id.value_plus);
            setupNumberField();
            visibility = View.VISIBLE;
        }
        this.attrContainer.setVisibility(visibility);
    }

    /**
     * Adds one titled tab, and the touch listener consumes every touch on the layout.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTabs() {
        TabLayout.Tab tabItem = this.tabLayout.newTab();
        // Tabs are display-only, so all touches are consumed
        this.tabLayout.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View view, MotionEvent motionEvent) {
                return true;
            }
        });
        tabItem.setText(R.string.acceleration_view_tab_title);
        this.tabLayout.addTab(tabItem);
    }

    /**
     * Acts like a radio group: every BOOL requirement is set true only at the clicked index and
     * false elsewhere, so index 1 of three gives false, true, false. Non-BOOL entries are
     * untouched. Clicks are ignored while canAccelerate is false.
     */
    private void setAcceleration(int index) {
        if (this.canAccelerate) {
            List<Requirement> requirementList = RequirementRepository.getInstance().getRequirements(false);
            if (requirementList != null && !requirementList.isEmpty()) {
                int size = requirementList.size();
                for (int i = 0; i < size; i++) {
                    Requirement requirement = requirementList.get(i);
                    if (requirement != null) {
                        Requirement.Value value = requirement.getValue();
                        if (value != null && value.getValueType() == Requirement.ValueType.BOOL) {
                            value.setCurrentValue(i == index);
                        }
                    }
                }
            }
            // The values are written directly into the repository's list, so no sync step is
            // needed before showing progress.
            this.adapter.setRequirements(requirementList);
            this.adapter.refresh();
            showProgress();
        }
    }

    /**
     * A decimal value with fraction digits goes through FractionFormatter, after the shared
     * decimalFormat's minimum fraction digits is set to 0. A whole decimal such as 5.0 uses
     * moneyFormat on its int value. An integer value is written as plain digits.
     */
    private void setCurrentValueForStatusState(EditText editText) {
        Requirement.Value value = this.singleRequirement.getValue();
        if (value == null) {
            return;
        }

        String formattedValue;

        if (value.isDecimalValue()) {
            if (this.singleRequirement.getValue().isDecimalValue()) {
                float currentValue = (float) value.getDecimalValue();
                String textValue = String.valueOf(currentValue);
                int numericFractionLen = NumericUtils.countDecimals(currentValue);
                if (numericFractionLen > 0) {
                    this.decimalFormat.setMinimumFractionDigits(0);
                    formattedValue = new FractionFormatter(this.decimalFormat, numericFractionLen).formatKeepingPrecision(textValue, currentValue);
                } else {
                    formattedValue = this.moneyFormat.format((int) currentValue);
                }
            } else {
                value = this.singleRequirement.getValue();
                formattedValue = String.valueOf(value.getNumberValue());
            }
        } else {
            formattedValue = String.valueOf(value.getNumberValue());
        }

        editText.setText(formattedValue);
    }


    /**
     * Limits the field to half the screen width minus two control sizes and four small margins.
     * For example, a 1080 px screen with 96 px controls and 8 px margins gives 540 - 192 - 32 =
     * 316 px.
     */
    private void setNumberFieldMaxWidth(EditText editText) {
        Context context = getContext();
        int measuringStick = (int) context.getResources().getDimension(R.dimen.attr_number_control_size);
        int maxWidth = ScreenUtils.getScreenWidth() / 2 - (measuringStick * 2) - (((int) context.getResources().getDimension(R.dimen.small_margin)) * 4);
        editText.setMaxWidth(maxWidth);
    }

    private void setNumberFieldTextWatcher(EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int length, int alength, int blength) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int length, int alength, int blength) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // The parsed value is stored even when it is outside the bounds; only in-range
                // values schedule a check. The negated comparisons also treat NaN as out of range.
                if (singleRequirement != null && singleRequirement.getValue() != null) {
                    String normalizedInput = normalizeInput(editable);
                    if (singleRequirement.getValue().isDecimalValue()) {
                        singleRequirement.getValue().setCurrentValue(NumericUtils.parseDoubleSafe(normalizedInput));
                    } else {
                        singleRequirement.getValue().setCurrentValue(NumericUtils.parseLongSafe(normalizedInput));
                    }
                    if (singleRequirement.getValue().isDecimalValue()) {
                        double currentValue = singleRequirement.getValue().getDecimalValue();
                        double maxValue = singleRequirement.getValue().getTypeNumMaxValue();
                        double minValue = singleRequirement.getValue().getTypeNumMinValue();
                        if (!(currentValue <= maxValue) || !(currentValue >= minValue)) {
                            return;
                        }
                    } else {
                        long currentValue = singleRequirement.getValue().getNumberValue();
                        long maxValue = (long) singleRequirement.getValue().getTypeNumMaxValue();
                        long minValue = (long) singleRequirement.getValue().getTypeNumMinValue();
                        if (!(currentValue <= maxValue) || !(currentValue >= minValue)) {
                            return;
                        }
                    }
                    scheduleAccelerationCheck();
                }
            }
        });
    }

    /**
     * A tap clears and then requests focus and selects all, so each tap selects the whole value.
     * Gaining focus by other means also selects all.
     */
    private void setNumberFieldTouchHandlers(EditText editText) {
        editText.setOnClickListener(v -> {
            if (editText.getText() != null) {
                editText.clearFocus();
                editText.requestFocus();
                editText.selectAll();
            }
        });
        editText.setOnFocusChangeListener((v, hasFocus) -> {
            if (hasFocus && editText.getText() != null) {
                editText.selectAll();
            }
        });
    }

    /**
     * Inflation must come before initViews, since the lookups need the inflated children.
     * Requirements are not loaded here; callers must run loadRequirementsOnce and then
     * onOrderStateUpdate to build the controls.
     */
    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_order_accelerations_list, this, true);
        loadAccelerationsJson();
        initViews();
        setupProgressColor();
        setupTabs();
        setupAccelerateButton();
        setupDisplayState();
        setupClickable();
    }

    /**
     * singleRequirement is derived from the list just loaded, so the two must be set in this
     * order.
     */
    private void loadRequirements() {
        this.requirements = getAccelerationsList();
        this.singleRequirement = getSingleAccelerationAttr();
    }

    /**
     * When any argument or the requirement's value is null, no listener is attached and the button
     * does nothing.
     */
    private void bindStepButton(View view, EditText editText, RequirementsAdapter3.Step step, Requirement requirement, String str) {
        if (view != null && editText != null && step != null && requirement != null) {
            if (requirement.getValue() != null) {
                view.setOnClickListener(view2 -> onStepClick(requirement, step, editText, str, view2));
            }
        }
    }

    private void setupClickable() {
        findViewById(R.id.clickable).setOnClickListener(this::onClickableClicked);
    }

    /**
     * The view starts HIDDEN. In this class the state is only stored and returned by
     * getDisplayState; no visibility depends on it.
     */
    private void setupDisplayState() {
        this.displayState = DisplayState.HIDDEN;
    }

    /**
     * Parses the token from OrderManager as a JSON array. A parse error is logged and leaves the
     * previous array in place, as does a null or empty token.
     */
    private void loadAccelerationsJson() {
        String orderToken = OrderManager.getInstance().fetchOrderToken();
        if (orderToken == null || orderToken.isEmpty()) {
            return;
        }
        JsonParser parser = new JsonParser();
        try {
            JsonElement element = parser.parse(orderToken);
            this.accelerationsJson = element.getAsJsonArray();
        } catch (JsonParseException exception) {
            Logger.getInstance().logException(exception);
        }
    }

    /**
     * The position indexes the selected requirement's list of numbers, and the result is written
     * into singleRequirement. The text is then refreshed and a check is scheduled, which runs
     * after 100 ms in NUM_LIST mode.
     */
    @Override
    public void onItemSelected(Requirement requirement, int position) {
        if (requirement != null && requirement.equals(this.singleRequirement)) {
            Requirement.Value value = this.singleRequirement.getValue();
            List<Double> values = requirement.getValue().getTypeNumListValues();
            if (values == null || values.isEmpty()) {
                return;
            }
            value.setCurrentValue(values.get(position).doubleValue());
            updateAttrTexts();
            scheduleAccelerationCheck();
        }
    }

    public void setDisplayState(DisplayState displayState) {
        this.displayState = displayState;
    }

    /**
     * Only stored here and exposed through isListeningOrderState.
     */
    public void setListenOrderStateUpdate(boolean listenOrderStateUpdate) {
        this.listenOrderStateUpdate = listenOrderStateUpdate;
    }

    public void setAccelerationCompletedListener(AccelerationCompletedListener completionListener) {
        this.completionListener = completionListener;
    }

    /**
     * Only the number controls are enabled or disabled here; the dialog and the boolean list read
     * the canAccelerate field when clicked instead.
     */
    public void setCanAccelerate(boolean canAccelerate) {
        this.canAccelerate = canAccelerate;
        if (this.numberField != null) {
            this.numberField.setEnabled(canAccelerate);
        }
        if (this.minusButton != null) {
            this.minusButton.setEnabled(canAccelerate);
            this.minusButton.setClickable(canAccelerate);
        }
        if (this.plusButton != null) {
            this.plusButton.setEnabled(canAccelerate);
            this.plusButton.setClickable(canAccelerate);
        }
    }

    /**
     * The order matters: resolveInputMode needs the loaded requirements, and applyJsonValues needs
     * both inputMode and singleRequirement. saveRequirements runs before applyJsonValues, which in
     * BOOLEAN mode writes into the list returned by the repository.
     */
    public void loadRequirementsOnce() {
        if (!this.dataLoaded) {
            this.dataLoaded = true;
            loadRequirements();
            saveRequirements();
            resolveInputMode();
            applyJsonValues();
        }
    }
}

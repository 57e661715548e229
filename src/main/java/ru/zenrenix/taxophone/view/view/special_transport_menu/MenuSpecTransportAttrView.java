/*
 * Renders one requirement as a single "name - value" line, formatted according to the value's
 * type. setRequirement only stores the requirement; refresh does the rendering, so it must be
 * called afterwards. Booleans show the name alone when true. Strings and enums fall back to "-"
 * when empty. Numbers go through integer or fraction formatting, and fractions are padded with
 * trailing zeros up to their counted decimals.
 */
package ru.zenrenix.taxophone.view.view.special_transport_menu;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.utils.FractionFormatter;
import ru.zenrenix.taxophone.utils.NumberFormatUtils;
import ru.zenrenix.taxophone.utils.NumericUtils;
import ru.zenrenix.taxophone.utils.StringUtils;
import ru.zenrenix.taxophone.view.view.base.BaseView;

public class MenuSpecTransportAttrView extends BaseView {
    /**
     * Both formats are static and shared by every instance. refresh changes decimalFormat's
     * minimum fraction digits, and that setting stays in effect for later calls on any instance.
     */
    private static final DecimalFormat integerFormat = NumberFormatUtils.createIntegerFormat();
    private static final DecimalFormat decimalFormat = NumberFormatUtils.createGroupingFormat();

    private TextView titleView;
    private Requirement requirement;

    public MenuSpecTransportAttrView(Context context) {
        super(context);
        initView();
    }

    public MenuSpecTransportAttrView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public MenuSpecTransportAttrView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView();
    }

    private void initView() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View rootView = inflater.inflate(R.layout.layout_menu_special_transport_attr_view, this, true);

        titleView = rootView.findViewById(R.id.work_attrs_name);
    }

    @Override
    public void refresh() {
        // With no requirement, or no value below, the title keeps whatever text it had before.
        if (requirement == null) {
            return;
        }

        Requirement.Value value = requirement.getValue();
        if (value == null) {
            return;
        }

        String stringValue;

        switch (value.getValueType()) {
            case BOOL:
                // A false flag leaves the title untouched; a true one shows the name with no value
                // part.
                if (value.getBooleanValue()) {
                    titleView.setText(requirement.getName());
                }
                break;
            case ENUM:
            case STR:
                stringValue = value.getStringValue();
                // Null or empty text shows as "-", so a requirement named Colour with no value
                // reads "Colour - -".
                if (TextUtils.isEmpty(stringValue)) {
                    stringValue = "-";
                }
                titleView.setText(String.format("%1$s - %2$s", requirement.getName(), stringValue));
                break;
            case NUM:
                // Decimal values take the fraction path; all others are formatted from the long
                // value.
                if (value.isDecimalValue()) {
                    double currentValue = value.getDecimalValue();
                    stringValue = String.valueOf(currentValue);
                    if (TextUtils.isEmpty(stringValue)) {
                        break;
                    }
                    float floatValue = (float) currentValue;
                    int decimals = NumericUtils.countDecimals(floatValue);
                    // The decimals are counted on the float cast of the value. Zero decimals sends
                    // it to the integer branch, where the int cast drops any fraction.
                    if (decimals > 0) {
                        int decimalsCount = NumericUtils.countDecimals(floatValue);
                        // This changes the shared static format as well as feeding the
                        // FractionFormatter built next.
                        decimalFormat.setMinimumFractionDigits(decimalsCount);
                        FractionFormatter formatter = new FractionFormatter(decimalFormat, decimalsCount);
                        String formattedValue = formatter.formatKeepingPrecision(stringValue, currentValue);

                        int indexDecimalDelimiter =
                                formattedValue.indexOf(decimalFormat.getDecimalFormatSymbols().getDecimalSeparator());
                        // Counts the characters after the format's decimal separator; if no
                        // separator is found, indexOf gives -1 and the whole string is counted.
                        int currentDecimals = formattedValue.substring(indexDecimalDelimiter + 1).length();
                        // Pad the fraction part with zeros up to the expected number of digits
                        if (formattedValue.endsWith(NumericUtils.getDecimalSeparatorString())) {
                            // Text that ends in the separator gets the full count of zeros, for
                            // example "12." with decimalsCount 2 becomes "12.00".
                            formattedValue = formattedValue + (StringUtils.repeat("0", decimalsCount));
                            titleView.setText(String.format("%1$s - %2$s", requirement.getName(), formattedValue));
                            break;
                        }
                        if (currentDecimals < decimalsCount) {
                            // Short fractions are padded, for example "3.5" with decimalsCount 2
                            // has one digit after the separator, so one zero is added to give
                            // "3.50".
                            formattedValue = formattedValue + (StringUtils.repeat("0", decimalsCount - currentDecimals));
                            titleView.setText(String.format("%1$s - %2$s", requirement.getName(), formattedValue));
                            break;
                        }
                        // When the digits already suffice, the value is formatted again through
                        // the formatter rather than reusing formattedValue.
                        titleView.setText(String.format("%1$s - %2$s", requirement.getName(),
                                formatter.formatKeepingPrecision(stringValue, currentValue)));
                    } else {
                        titleView.setText(String.format("%1$s - %2$s", requirement.getName(),
                                integerFormat.format((int) currentValue)));
                    }
                } else {
                    long currentValue = value.getNumberValue();
                    titleView.setText(String.format("%1$s - %2$s", requirement.getName(),
                            integerFormat.format(currentValue)));
                }
                break;
            case NUM_LIST:
                double currentValue = value.getDecimalValue();
                // Whole values such as 4.0 show as "4" through the integer format, while 4.25
                // falls through to fraction formatting.
                if ((currentValue - (int) currentValue) == 0) {
                    titleView.setText(String.format("%1$s - %2$s", requirement.getName(),
                            integerFormat.format((int) currentValue)));
                    break;
                }
                stringValue = String.valueOf(currentValue);
                if (TextUtils.isEmpty(stringValue)) {
                    break;
                }
                int decimalsCount = NumericUtils.countDecimals((float) currentValue);
                // decimalFormat here still carries whatever minimum fraction digits the last NUM
                // branch set on it.
                FractionFormatter formatter = new FractionFormatter(decimalFormat, decimalsCount);
                titleView.setText(String.format("%1$s - %2$s", requirement.getName(),
                        formatter.formatKeepingPrecision(stringValue, currentValue)));
                break;
        }
    }

    /**
     * Only stores the requirement; nothing is shown until refresh runs.
     */
    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }
}

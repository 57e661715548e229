/*
 * Turns compact finish timestamps into localized history titles and orders history items by that
 * same timestamp, latest first. A timestamp is year, month, day, hour, minute and second with no
 * separators. Both operations parse with the same pattern; formatTitle also formats the date for
 * display and inserts it into a string resource read through the application instance.
 */
package ru.zenrenix.taxophone.history.logic;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem;

//**********************************************************************************************************
public class HistoryTitleFormatter
//**********************************************************************************************************
{

    //------------------------------------------------------------------------------------------------------
    // Private methods
    //------------------------------------------------------------------------------------------------------
    private SimpleDateFormat createDisplayFormat()
    {
        return new SimpleDateFormat("dd.MM.yyyy  HH:mm", Locale.getDefault());
    }

    /**
     * A new formatter is built for each use because SimpleDateFormat keeps mutable state. The US
     * locale keeps parsing of the digit pattern independent of the device locale.
     */
    private SimpleDateFormat createParseFormat()
    {
        return new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
    }


    //------------------------------------------------------------------------------------------------------
    // Public methods
    //------------------------------------------------------------------------------------------------------
    public String formatTitle(String finishTime)
    {
        // Null, empty and unparseable input all yield null instead of a title, so callers must
        // handle null.
        if (TextUtils.isEmpty(finishTime)) return null;

        SimpleDateFormat parseFormat = createParseFormat();
        SimpleDateFormat displayFormat = createDisplayFormat();

        try
        {
            // The display pattern puts two spaces between date and time; for example, an input
            // ending in 143000 shows its time as 14:30.
            String date = displayFormat.format(parseFormat.parse(finishTime));
            android.content.Context context = TaxophoneApplication.instance();
            String template = context.getString(R.string.activity_orders_history_item_title);
            return String.format(template, date);
        }
        catch (ParseException ignored)
        {
        }
        return null;
    }

    public Comparator<OrdersHistoryItem> finishTimeComparator()
    {
        final SimpleDateFormat parseFormat = createParseFormat();
        // Compares right against left, so later finish times sort first. For a left item at 120000
        // and a right item at 100000 on the same day, the earlier right date compares negative,
        // placing the later item first. Null items or an unparseable time give 0, treating the
        // pair as equal. The one parse format captured above is reused by every comparison.
        return (lhs, rhs) ->
                {
                    int result = 0;
                    if (lhs == null || rhs == null) return result;

                    try
                    {
                        Date leftDate = parseFormat.parse(lhs.getFinishTime());
                        Date rightDate = parseFormat.parse(rhs.getFinishTime());
                        result = rightDate.compareTo(leftDate);
                    }
                    catch (ParseException ignored)
                    {
                    }
                    return result;
                };
    }

}

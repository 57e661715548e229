/*
 * Turns a JSON array of suggestion objects into SuggestItem instances and saves each one through
 * OrderManager as a HistoryAddress. Errors are logged instead of thrown: an unreadable response
 * gives no items, and an element whose SuggestItem constructor fails is skipped while the rest go
 * on. optString is the shared helper the model classes use to read optional string fields.
 */
package ru.zenrenix.taxophone.suggest;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import ru.zenrenix.taxophone.orders.OrderManager;
import ru.zenrenix.taxophone.history.HistoryAddress;
import ru.zenrenix.taxophone.suggest.model.SuggestItem;
import ru.zenrenix.taxophone.logging2.Logger;

public class SuggestLoader
{
    public static void load(String response)
    {
        JsonArray jsonArray = parseArray(response);
        if (jsonArray != null)
        {
            for (int i = 0; i < jsonArray.size(); i++)
            {
                // This conversion sits outside the try below, so only failures inside the
                // SuggestItem constructor are caught per element.
                JsonObject jsonObject = jsonArray.get(i).getAsJsonObject();

                SuggestItem suggestItem = null;

                try
                {
                    suggestItem = new SuggestItem(jsonObject);
                }
                catch (Exception exception)
                {
                    Logger.getInstance().logException(exception);
                }

                if (suggestItem != null)
                {
                    HistoryAddress historyAddress = new HistoryAddress(suggestItem);
                    // Each item starts its own subscription on the io scheduler; completion is
                    // ignored and only errors are logged, so load returns before the saves finish.
                    OrderManager.getInstance().execute(historyAddress)
                            .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(() ->
                            {
                            }, throwable -> Logger.getInstance().logException(throwable));
                }
            }
        }
    }

    private static JsonArray parseArray(String contentType)
    {
        JsonArray jsonArray = null;
        JsonParser jsonParser = new JsonParser();

        try
        {
            // Parses the text twice; a JSON null gives null, and a non-array value such as an
            // object makes the cast throw, which is logged, so the caller also gets null.
            if (!jsonParser.parse(contentType).isJsonNull())
            {
                jsonArray = (JsonArray) jsonParser.parse(contentType);
            }
        }
        catch (Exception exception)
        {
            Logger.getInstance().logException(exception);
        }
        return jsonArray;
    }

    public static String optString(String key, JsonObject jsonObject)
    {
        String result = null;

        // An absent key gives null; a present value is returned through getAsString, so a number
        // comes back as its text.
        if (jsonObject.has(key))
        {
            result = jsonObject.get(key).getAsString();
        }

        return result;
    }
}

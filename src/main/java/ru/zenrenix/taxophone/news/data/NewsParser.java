/*
 * Builds NewsItem objects from two sources: the JSON news list in a server answer, and a flat
 * string map that holds the same fields under different key names. Both paths read the creation
 * time with the pattern yyyyMMddHHmmss, which runs from the year down to seconds.
 */
package ru.zenrenix.taxophone.news.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.news2.NewsItem;

public class NewsParser {

    private NewsItem parseNewsItem(JsonObject jsonObject, String tmKey) {
        NewsItem item = null;

        // A new formatter is made on each call, since SimpleDateFormat is not safe to share across
        // threads.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        try {
            Long id = jsonObject.get("id").getAsLong();
            String title = jsonObject.get("header").getAsString();
            String body = jsonObject.get("body").getAsString();
            Date time = formatter.parse(jsonObject.get("create_time").getAsString());

            item = new NewsItem(id, title, body, time, tmKey);
        } catch (JsonParseException | IllegalStateException | ParseException | NullPointerException e) {
            Logger.getInstance().logException(e);
        }

        return item;
    }

    private boolean hasRequiredFields(Map<String, String> data) {
        String[] requiredKeys = {"news_id", "header", "body", "create_time", "tm_key"};
        for (String key : requiredKeys) {
            if (!data.containsKey(key)) {
                return false;
            }
        }
        return true;
    }

    public List<NewsItem> parseNewsList(JsonObject source, String tmKey) {
        if (source == null) return null;

        List<NewsItem> result = new ArrayList<>();

        try {
            // Any break in the data.news path makes the whole result null, which callers can tell
            // apart from an empty list. One bad item drops only that item, so three items with one
            // lacking header give a list of two.
            JsonArray jsonArray = source.get("data").getAsJsonObject().get("news").getAsJsonArray();

            for (int index = 0; index < jsonArray.size(); index++) {
                JsonObject itemJson = jsonArray.get(index).getAsJsonObject();
                NewsItem item = parseNewsItem(itemJson, tmKey);
                if (item != null) {
                    result.add(item);
                }
            }
        } catch (JsonParseException | IllegalStateException | NullPointerException e) {
            Logger.getInstance().logException(e);
            return null;
        }

        return result;
    }

    public NewsItem parseNewsItemFromMap(Map<String, String> data) {
        if (!hasRequiredFields(data)) return null;

        SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault());

        // Only the date is guarded here: a news_id that is not a number makes Long.valueOf throw
        // NumberFormatException out of this method.
        Long id = Long.valueOf(data.get("news_id"));
        String title = data.get("header");
        String body = data.get("body");

        Date time;
        try {
            time = formatter.parse(data.get("create_time"));
        } catch (ParseException e) {
            return null;
        }

        String tmKey = data.get("tm_key");
        return new NewsItem(id, title, body, time, tmKey);
    }
}

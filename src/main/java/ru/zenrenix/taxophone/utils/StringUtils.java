/*
 * Static helpers for repeating, null-guarding, joining and cutting strings, for copying text to
 * the clipboard, and for looking up the display name of a 2GIS route type in a fixed table filled
 * once when the class loads.
 */
package ru.zenrenix.taxophone.utils;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Small string helpers.
 */
public class StringUtils {

    /**
     * Display names of the 2GIS route types of a stop.
     */
    private static final Map<String, String> GIS_TRANSPORT_NAMES = new HashMap<>();

    static {
        // Keys must match the route type exactly as passed to getGisTransportName; the lookup is
        // case-sensitive, so any other spelling gets null.
        GIS_TRANSPORT_NAMES.put("bus", "Автобус");
        GIS_TRANSPORT_NAMES.put("trolleybus", "Троллейбус");
        GIS_TRANSPORT_NAMES.put("tram", "Трамвай");
        GIS_TRANSPORT_NAMES.put("shuttle_bus", "Маршрутное такси");
        GIS_TRANSPORT_NAMES.put("metro", "Метро");
        GIS_TRANSPORT_NAMES.put("suburban_train", "Электричка");
        GIS_TRANSPORT_NAMES.put("light_rail", "Скоростной трамвай");
        GIS_TRANSPORT_NAMES.put("monorail", "Монорельс");
        GIS_TRANSPORT_NAMES.put("river_transport", "Речной транспорт");
        GIS_TRANSPORT_NAMES.put("funicular_railway", "Фуникулёр");
        GIS_TRANSPORT_NAMES.put("cable_car", "Канатная дорога");
        GIS_TRANSPORT_NAMES.put("aeroexpress", "Аэроэкспресс");
    }

    /**
     * For example, repeat("ab", 3) gives "ababab"; a count of zero or less gives "".
     */
    public static String repeat(String text, int count) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < count; i++) {
            builder.append(text);
        }
        return builder.toString();
    }

    public static String nullToEmpty(String text) {
        return text == null ? "" : text;
    }

    /**
     * The separator goes only between parts: ["a", "b", "c"] with ", " gives "a, b, c". A single
     * part comes back without a separator, and an empty list gives "".
     */
    public static String join(List<String> parts, String separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < parts.size(); i++) {
            if (i > 0) {
                builder.append(separator);
            }
            builder.append(parts.get(i));
        }
        return builder.toString();
    }

    /**
     * The display name of a 2GIS route type; null for a type not known here.
     */
    public static String getGisTransportName(String routeType) {
        return GIS_TRANSPORT_NAMES.get(routeType);
    }

    public static void copyToClipboard(Context context, String text) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            // The text doubles as the clip's label; when the clipboard service is missing, nothing
            // is copied.
            clipboard.setPrimaryClip(ClipData.newPlainText(text, text));
        }
    }

    /**
     * The first maxLength characters followed by "...".
     */
    public static String truncateWithEllipsis(String text, int maxLength) {
        // The ellipsis is added beyond maxLength, so the result can be maxLength + 3 characters
        // long; text of exactly maxLength comes back unchanged. For example, ("Taxophone", 4)
        // gives "Taxo...".
        return text.length() > maxLength ? text.substring(0, maxLength) + "..." : text;
    }
}

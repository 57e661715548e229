/*
 * Keeps per-company news counters in AppPreferences. Each key is formed by appending the company
 * key to a fixed prefix, so for a company key of abc the version is stored as news_versionabc and
 * the unread count as unread_news_numabc.
 */
package ru.zenrenix.taxophone.news.data;

import ru.zenrenix.taxophone.preferences.AppPreferences;

public class NewsPreferences {

    public static void clearNewsVersion(String tmKey) {
        AppPreferences.remove("news_version" + tmKey);
    }

    public static void decrementUnreadCount(String tmKey) {
        long current = AppPreferences.getLongOrDefault("unread_news_num" + tmKey, 0);
        // Stops at zero, so a count of 0 stays 0 and a count of 3 becomes 2.
        if (current > 0) {
            AppPreferences.putLong("unread_news_num" + tmKey, current - 1);
        }
    }

    public static int getNewsVersion(String tmKey) {
        return AppPreferences.getInt2("news_version" + tmKey);
    }

    public static long getUnreadCount(String tmKey) {
        return AppPreferences.getLongOrDefault("unread_news_num" + tmKey, 0);
    }

    /**
     * Package-private, so only classes in this package can raise or set the count.
     */
    static void incrementUnreadCount(String tmKey) {
        long current = AppPreferences.getLongOrDefault("unread_news_num" + tmKey, 0);
        AppPreferences.putLong("unread_news_num" + tmKey, current + 1);
    }

    public static void setNewsVersion(int version, String tmKey) {
        AppPreferences.putInt("news_version" + tmKey, version);
    }

    static void setUnreadCount(long count, String tmKey) {
        AppPreferences.putLong("unread_news_num" + tmKey, count);
    }
}

/*
 * Picks the geocoder language code, such as ru_RU, for the app's saved language. toYandexLocale
 * returns null while CrewMapState reports invalid coordinates, and en_US when the given locale is
 * null. Otherwise it looks up the locale saved by LocaleManager in a fixed read-only map of five
 * two-letter codes, with en_US for any other code; the argument itself is only checked for null.
 */
package ru.zenrenix.taxophone.geo.yandex;

import android.content.Context;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.locale.LocaleManager;

public class YandexLocaleMapper {

    private final static Map<String, String> localeMap;

    static {
        HashMap<String, String> map = new HashMap<String, String>() {{
            put("ru", "ru_RU");
            put("uk", "uk_UA");
            put("be", "be_BY");
            put("tr", "tr_TR");
            put("en", "en_US");
        }};

        localeMap = Collections.unmodifiableMap(map);
    }

    public static String toYandexLocale(Locale locale) {

        String yandexLocale = null;
        String defaultYandexLocale = localeMap.get("en");

        if (!CrewMapState.getInstance().isCoordinatesValid()) {
            return null;
        }

        if (locale == null) {
            return defaultYandexLocale;
        }

        Context context = TaxophoneApplication.instance();
        String appLocale = LocaleManager.getInstance().getSavedLocale(context);
        yandexLocale = localeMap.get(appLocale);

        return yandexLocale != null ? yandexLocale : defaultYandexLocale;
    }
}

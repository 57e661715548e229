/*
 * Keeps analytics parameters, a city and a VTM value, plus an enabled flag, in one lazily created
 * shared instance. setParams writes both values together, and getParams reads them back as a map.
 */
package ru.zenrenix.taxophone.citycache;

import java.util.HashMap;
import java.util.Map;

public class YandexMetricaSettings {
    private static YandexMetricaSettings instance = null;

    private Map<String, Object> values;
    private boolean enabled;

    public static YandexMetricaSettings getInstance() {
        if (instance == null) {
            synchronized (YandexMetricaSettings.class) {
                if(instance == null) {
                    instance = new YandexMetricaSettings();
                }
            }
        }
        return instance;
    }

    public void reset() {
        // The next getInstance call builds a fresh object with null values and enabled false.
        // References already held keep the old state.
        instance = null;
    }

    public Map<String, Object> getParams() {
        // Returns the stored map itself. Before setParams runs, each call builds a new map with
        // single-space values.
        Map<String, Object> result = values;
        // Значения по умолчанию не сохраняются в поле
        if (result == null) {
            result = new HashMap<>();
            result.put("city", " ");
            result.put("VTM", " ");
        }

        return result;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setParams(String city, String vtm) {
        values = new HashMap<>();
        values.put("city", city);
        values.put("VTM", vtm);
    }
}

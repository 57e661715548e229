/*
 * Reads the about text from settings under the "about_app" key on every call.
 */
package ru.zenrenix.taxophone.officeinfo.cache;

import ru.zenrenix.taxophone.settings.cache.SettingsManager;

public class AboutTextProvider {
    public static String loadAboutText() {
        return SettingsManager.getInstance().getString("about_app");
    }
}

/*
 * Lists the languages the app offers, tracks which one the user picked and applies it to a
 * Context. The pick is stored under the "SelectedLanguageCode" preference key as either a code or
 * the word "system". It is read in two ways: getSelectedLanguage uses AppPreferences and turns it
 * into a Language model, and getSavedLanguageCode uses default SharedPreferences and turns it into
 * a concrete code. That code falls back to the device language or the defaultLocale resource.
 * saveLanguage writes the key, re-applies the locale and returns a Completable that reports the
 * choice to the server through LanguageOptionsSender.
 */
package ru.zenrenix.taxophone.language.managers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.language.models.Language;
import ru.zenrenix.taxophone.language.models.LanguageComparator;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.preferences.AppPreferences;

public class LanguageManager {
    /**
     * Fixed list of the codes offered to the user, wrapped as unmodifiable so callers cannot add
     * or remove entries. Its order does not affect display, because getLanguages sorts the result.
     */
    public static final List<String> SUPPORTED_LANGUAGES;
    static {
        SUPPORTED_LANGUAGES=Collections.unmodifiableList(Arrays.asList("ar","az","de","en","fr","hy","kk","ky","lt","ru","sr","tg","tr","tt","uk","uz", "ka", "et", "lv", "cs", "pl"));
    }

    private String getDefaultLocale() {
        return TaxophoneApplication.instance().getApplicationContext().getString(R.string.defaultLocale);
    }

    /**
     * Returns null for a null or empty code. A code equal to the defaultLocale resource becomes
     * DEFAULT, and every other code becomes USUAL.
     */
    private Language toLanguage(String languageCode){
        if (TextUtils.isEmpty(languageCode))
            return null;

        Language.LanguageKind languageKind = resolveKind(languageCode);
        Language language = new Language(languageCode, languageKind);
        return language;
    }

    private Language.LanguageKind resolveKind(String languageCode){
        if (languageCode.equals(getDefaultLocale()))
            return Language.LanguageKind.DEFAULT;
        else
            return Language.LanguageKind.USUAL;
    }

    /**
     * An absent, empty or "system" stored value becomes a SYSTEM language built from the device
     * locale, so the resulting code may not be in SUPPORTED_LANGUAGES.
     */
    private Language getSelectedLanguage(){
        String languageCode = AppPreferences.getString2("SelectedLanguageCode");

        if (TextUtils.isEmpty(languageCode) || "system".equals(languageCode)) {
            return createSystemLanguage();
        }

        Language language = toLanguage(languageCode);
        return language;
    }

    private Language createSystemLanguage(){
        String languageCode = getSystemLanguageCode();
        Language language = new Language(languageCode, Language.LanguageKind.SYSTEM);
        return language;
    }

    private String getSystemLanguageCode(){
        return SystemLanguage.readSystemLanguageCode();
    }

    private void logLocaleSent() throws Exception {
        Logger.getInstance().debug(LanguageManager.class, "Send locale options success");
    }
    private Context withLocale(Context context, String language){
        Context localizedContext = createLocalizedContext(context, language);
        return localizedContext;
    }

    /**
     * Besides building a derived Context, this replaces the process-wide default Locale, which
     * affects every later Locale.getDefault() call in the app. The Configuration is copied first,
     * so the original context's configuration object is not modified.
     */
    private static Context createLocalizedContext(Context context, String language) {
        Locale locale = new Locale(language);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        configuration.setLocale(locale);
        Context localizedContext = context.createConfigurationContext(configuration);
        return localizedContext;
    }

    /**
     * Yields one entry per supported code plus one SYSTEM entry, so the device language can appear
     * twice: once as SYSTEM and once under its own code. After sorting, SYSTEM comes first, then
     * the DEFAULT entry, then the rest alphabetically, with "ar" last.
     */
    public List<Language> getLanguages(){
        List<Language> languages = new ArrayList<>();

        for(String languageCode : SUPPORTED_LANGUAGES) {
            Language language = toLanguage(languageCode);
            languages.add(language);
        }

        Language systemLanguage = createSystemLanguage();
        languages.add(systemLanguage);

        Collections.sort(languages, new LanguageComparator());

        return languages;
    }

    /**
     * Resolves "system" or an empty value to a real code: the device language if it is in
     * SUPPORTED_LANGUAGES, otherwise the defaultLocale resource. For example, a stored "system" on
     * a device set to Japanese gives "ja", which is not listed, so the default locale code is
     * returned. Any other stored code is returned as is, with no support check.
     */
    public String getSavedLanguageCode(Context context){
        String code = PreferenceManager.getDefaultSharedPreferences(context).getString("SelectedLanguageCode", "");

        if (code != null && ("system".equals(code) || code.equals(""))) {
            String newCode = SystemLanguage.readSystemLanguageCode();
            if (!SUPPORTED_LANGUAGES.contains(newCode)) {
                code = context.getString(R.string.defaultLocale);
            } else {
                code = newCode;
            }
        }

        return code;
    }

    public boolean isSupported(String languageCode){
        if (!TextUtils.isEmpty(languageCode))
            return SUPPORTED_LANGUAGES.contains(languageCode);
        else
            return false;
    }
    /**
     * When either side is SYSTEM, only SYSTEM against SYSTEM counts as a match, so a user who
     * chose "system" on an English device does not see the "en" entry as current. Otherwise the
     * codes are compared, and a null selection matches nothing.
     */
    public boolean isCurrentLanguage(Language language){
        Language selectedLanguage = getSelectedLanguage();

        if (selectedLanguage != null && (selectedLanguage.getKind().equals(Language.LanguageKind.SYSTEM)
                || language.getKind().equals(Language.LanguageKind.SYSTEM))){

            return selectedLanguage.getKind().equals(Language.LanguageKind.SYSTEM)
                    && language.getKind().equals(Language.LanguageKind.SYSTEM);
        }

        return selectedLanguage != null && selectedLanguage.getCode().equals(language.getCode());
    }

    /**
     * The returned Context carries the saved language, and the call also sets the default Locale
     * as a side effect.
     */
    public Context getLocalizedContext(Context context) {
        String currentLanguageCode = getSavedLanguageCode(context);
        Context localizedContext = withLocale(context, currentLanguageCode);
        return localizedContext;
    }

    public io.reactivex.Completable saveLanguage(Language language) {
        String languageCode = language.getCode();
        // SYSTEM is stored as the word "system" rather than its current code, so the choice keeps
        // following the device language afterwards.
        String code = language.getKind().equals(Language.LanguageKind.SYSTEM) ? "system" : languageCode;

        AppPreferences.putString("SelectedLanguageCode", code);
        // Called for its side effect of switching the default Locale immediately; the returned
        // Context is not kept.
        getLocalizedContext(TaxophoneApplication.instance());

        // The preference and the locale change at once, but the server is notified only when the
        // caller subscribes to the returned Completable.
        return LanguageOptionsSender.sendLanguageOptions(language)
                .doOnError(t -> Logger.getInstance().logException(t))
                .doOnComplete(() -> logLocaleSent());
    }
}

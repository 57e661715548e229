/*
 * Manages the app language on top of a shared LanguageManager. It lists available languages minus
 * the comma-separated excluded codes, and reads the saved or system locale. It also wraps contexts
 * and saves a chosen language asynchronously. There is one lazily created instance. applyLocale
 * and refreshLocales subscribe on the io scheduler and keep their Disposables in one
 * CompositeDisposable, which dispose() clears.
 */
package ru.zenrenix.taxophone.locale;

import android.content.Context;
import android.text.TextUtils;

import io.reactivex.Single;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.language.managers.ExcludedLanguages;
import ru.zenrenix.taxophone.language.managers.LanguageManager;
import ru.zenrenix.taxophone.language.managers.LanguageOptionsSender;
import ru.zenrenix.taxophone.language.managers.SystemLanguage;
import ru.zenrenix.taxophone.language.models.Language;
import ru.zenrenix.taxophone.logging2.Logger;

public class LocaleManager {

    private static LocaleManager instance;
    /**
     * Static, so every caller shares this LanguageManager regardless of instance.
     */
    private static LanguageManager storage = new LanguageManager();
    /**
     * CompositeDisposable.clear disposes all held subscriptions but still accepts new ones, so the
     * manager stays usable after dispose().
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    /**
     * Splits on commas, skips empty pieces and lowercases the rest. For example, "EN,,De" gives
     * "en" and "de" as USUAL languages. Pieces are not trimmed, so " de" stays " de".
     */
    private List<Language> parseLocales() {
        List<Language> res = new ArrayList<>();
        String excludedLocales = ExcludedLanguages.getExcludedLanguages();
        if (!TextUtils.isEmpty(excludedLocales)) {
            String[] localesSplitted = excludedLocales.split("\\,");
            for (String locale : localesSplitted) {
                if (TextUtils.isEmpty(locale)) {
                    continue;
                }
                res.add(new Language(locale.toLowerCase(), Language.LanguageKind.USUAL));
            }
        }
        return res;
    }

    public static LocaleManager getInstance() {
        if (instance == null) {
            synchronized (LocaleManager.class) {
                if (instance == null) {
                    instance = new LocaleManager();
                }
            }
        }
        return instance;
    }

    /**
     * Applies only the first DEFAULT-kind language in the list and does nothing if there is none.
     * The throws clause lets this serve as an Rx consumer.
     */
    private void applyDefaultLocale(List<Language> localeList) throws Exception {
        for (Language l : localeList) {
            if (l.getKind() == Language.LanguageKind.DEFAULT) {
                applyLocale(l);
                break;
            }
        }
    }

    public void dispose() {
        subscriptions.clear();
    }

    public String getSavedLocale(Context context) {
        return LocaleManager.storage.getSavedLanguageCode(context);
    }

    /**
     * The language lookup and the exclusion run right away on the calling thread. Only delivery of
     * the finished list waits for subscription.
     */
    public Single<List<Language>> getAvailableLocales() {
        List<Language> localesList = LocaleManager.storage.getLanguages();

        // Removing locales we do not want to support in our app.
        List<Language> localesToDelete = parseLocales();
        // Removes matches, by Language equality, in place from the list that getLanguages
        // returned.
        localesList.removeAll(localesToDelete);

        return Single.fromCallable(new ListCallable(localesList));
    }

    public Locale getSystemLocale() {
        return TaxophoneApplication.instance().getResources().getConfiguration().locale;
    }

    /**
     * A non-empty saved code becomes a bare language Locale; otherwise the current configuration
     * locale is used.
     */
    public Locale getCurrentLocale() {
        String currentLanguage = getSavedLocale(TaxophoneApplication.instance());

        if (!TextUtils.isEmpty(currentLanguage)) {
            return new Locale(currentLanguage);
        }

        return getSystemLocale();
    }

    public boolean hasLocale(String code) {
        return LocaleManager.storage.isSupported(code);
    }

    public boolean isSaved(Language l) {
        return LocaleManager.storage.isCurrentLanguage(l);
    }

    public boolean isSystemLocaleUnsupported() {
        String code = SystemLanguage.readSystemLanguageCode();
        return !LanguageManager.SUPPORTED_LANGUAGES.contains(code);
    }

    /**
     * Wraps the saved code as a USUAL Language so it can match the parsed exclusion list by
     * equality.
     */
    public boolean isSavedLocaleExcluded(Context context) {
        String savedLocale = LocaleManager.getInstance().getSavedLocale(context);
        Language savedLanguage = new Language(savedLocale, Language.LanguageKind.USUAL);
        return LocaleManager.getInstance().parseLocales().contains(savedLanguage);
    }

    /**
     * Only sends the options through LanguageOptionsSender. It does not save the language locally;
     * applyLocale does that.
     */
    public io.reactivex.Completable saveLocale(Language l) {
        return LanguageOptionsSender.sendLanguageOptions(l);
    }

    /**
     * Fire-and-forget: the first DEFAULT language of the filtered list is applied on an io thread.
     * Calling dispose() cancels it if it is still pending.
     */
    public void refreshLocales() {
        Disposable s = getAvailableLocales()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(localesList -> LocaleManager.this.applyDefaultLocale(localesList));

        subscriptions.add(s);
    }

    public Context wrapContext(Context context) {
        return LocaleManager.storage.getLocalizedContext(context);
    }

    /**
     * Returns right away; the save completes later on an io thread. Success does nothing further,
     * and errors are only logged.
     */
    public void applyLocale(Language l) {
        Disposable s = LocaleManager.storage.saveLanguage(l)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.schedulers.Schedulers.io())
                .subscribe(
                        () -> { },
                        e1 -> Logger.getInstance().logException(e1)
                );

        subscriptions.add(s);
    }
}

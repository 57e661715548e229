/*
 * Applies the saved app locale to every activity built on it by wrapping the base context. It
 * recreates the activity on resume when the saved locale has changed since onCreate, for example
 * after a new language is picked in another screen.
 */
package ru.zenrenix.taxophone.view.activities.base;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;

import ru.zenrenix.taxophone.locale.LocaleManager;

@SuppressLint("Registered")
class LocaleActivity extends ReferralLinkActivity {
    private String currentLocale;

    @Override
    protected void attachBaseContext(Context newBase) {
        super.attachBaseContext(LocaleManager.getInstance().wrapContext(newBase));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentLocale = LocaleManager.getInstance().getSavedLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // If no locale was recorded at creation, a recreate is never triggered.
        if (currentLocale != null && !currentLocale.equals(LocaleManager.getInstance().getSavedLocale(this))) {
            recreate();
        }
    }
}

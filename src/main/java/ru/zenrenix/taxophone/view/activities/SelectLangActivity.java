/*
 * Loads the available languages from LocaleManager off the main thread and lists them; tapping one
 * applies that locale, relaunches MainActivity and finishes. The languages field is filled only
 * when the load delivers, and clicks index into it. The single subscription lives in a
 * CompositeDisposable that onDestroy clears.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import io.reactivex.android.schedulers.AndroidSchedulers;
import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.locale.LocaleManager;
import ru.zenrenix.taxophone.language.models.Language;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.adapters.LanguageAdapter;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class SelectLangActivity extends RestartActivity {

    private TopBarView topBar;
    private LanguageAdapter langAdapter;
    private List<Language> languages;
    /**
     * Lets onDestroy drop every subscription in one call.
     */
    private io.reactivex.disposables.CompositeDisposable disposables = new io.reactivex.disposables.CompositeDisposable();

    public static void start(Context context) {
        Intent intent = new Intent(context, SelectLangActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_lang);

        setupTopBar();
        setupRecycler();

        // After setupRecycler, because a delivered result is passed to langAdapter.
        loadLanguages();
    }

    private void setupTopBar() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onBackClick);
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(true);
        // Runs after topBar is assigned above; updateTitle skips while it is null.
        updateTitle();
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
    }

    private void setupRecycler() {
        langAdapter = new LanguageAdapter(this);
        langAdapter.setOnItemClickListener(this::onLanguageSelected);

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.select_lang_recycler);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(langAdapter);
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    private void onLanguageSelected(int index) {
        // The index is a position in the list last delivered to showLanguages, the same list given
        // to the adapter.
        LocaleManager.getInstance().applyLocale(languages.get(index));
        // The locale is applied before relaunch, so the new MainActivity is created after the
        // change.
        MainActivity.relaunch(this);
        finish();
    }

    /**
     * Takes a raw List so it fits the subscribe callback; the items are stored as the Language
     * list read by onLanguageSelected.
     */
    private void showLanguages(List languages) {
        this.languages = languages;
        langAdapter.setLanguages(languages);
    }

    private void loadLanguages() {
        // Work runs on an IO thread and results arrive on the main thread, where showLanguages may
        // touch views; an error is only logged, leaving the list empty.
        io.reactivex.disposables.Disposable disposable = LocaleManager.getInstance()
                .getAvailableLocales()
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::showLanguages, throwable -> Logger.getInstance().logException(throwable));
        disposables.add(disposable);
    }

    private void updateTitle() {
        if (topBar != null) {
            topBar.setTitle(getString(R.string.activity_select_lang_title));
            topBar.refreshView();
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing disposes the load, so a late result cannot reach showLanguages after the screen
        // is gone.
        disposables.clear();
        super.onDestroy();
    }
}

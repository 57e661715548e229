/*
 * Hosts a news screen that swaps a list fragment and a detail fragment in one container.
 * NewsManager's loaded flag, set by the two static start methods before launch, picks which
 * fragment opens first. The fragments call back through the listener methods to switch screens or
 * to set the top bar title. Back navigation returns from the detail to the list when the list was
 * the entry point. Otherwise it may clear push and location state and reopen the main screen, as
 * the static flags say.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.location.LocationState;
import ru.zenrenix.taxophone.news.NewsManager;
import ru.zenrenix.taxophone.core.push.PushMessageHandler;
import ru.zenrenix.taxophone.fragments.NewsDetailFragment;
import ru.zenrenix.taxophone.fragments.NewsListFragment;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class NewsActivity extends RestartActivity implements NewsDetailFragment.NewsDetailListener,
        NewsListFragment.NewsListListener {

    private enum  NewsScreen {
        ListNews,
        NewsDetail
    }

    /**
     * Tracks which fragment is shown so updateTitle knows whether to force the list title.
     */
    private NewsActivity.NewsScreen screen = NewsActivity.NewsScreen.ListNews;

    private TopBarView topBarView;

    /**
     * Last title passed to showImage; on the list screen updateTitle replaces it with the fixed
     * news title.
     */
    private String title;

    /**
     * Static, so a value set by start or startAndReturn before the activity exists is seen by the
     * new instance and stays until one of those methods changes it.
     */
    private static boolean returnToMain;
    private static boolean clearSessionOnExit;

    private NewsDetailFragment newsDetailFragment;
    private NewsListFragment newsListFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);

        initTopBar();

        // startAndReturn sets the loaded flag true and start sets it false, so only the first
        // opens straight into the detail screen.
        if (NewsManager.getInstance().isLoaded()) {
            showNewsDetail();
        } else {
            showNewsList();
        }
    }

    private void initTopBar() {
        topBarView = findViewById(R.id.top_bar_view);
        topBarView.setClickListener(this::onTopBarBackClicked);
        // Top bar setup is done before any fragment is shown, because showNewsList sets the title
        // through updateTitle right away.
        topBarView.setBackButtonState(true, false);
        topBarView.setShouldShowTitle(true);
        topBarView.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
    }

    private void onTopBarBackClicked(View view) {
        onBackPressed();
    }

    private void showNewsDetail() {
        this.screen = NewsScreen.NewsDetail;

        // Each call builds a new fragment with this activity as listener and replaces the
        // container content; the title stays as last set by showImage.
        newsDetailFragment = new NewsDetailFragment();
        newsDetailFragment.setListener(this);
        replaceFragment(R.id.news_fragment_container, newsDetailFragment, false);
    }

    private void showNewsList() {
        this.screen = NewsScreen.ListNews;
        // The title is set before the fragment is created; the list screen's title is fixed.
        showImage(getString(R.string.activity_news_title));

        newsListFragment = new NewsListFragment();
        newsListFragment.setListener(this);
        replaceFragment(R.id.news_fragment_container, newsListFragment, false);
    }

    public static void start(Context context) {
        NewsManager.getInstance().setLoaded(false);

        Intent intent = new Intent(context, NewsActivity.class);
        context.startActivity(intent);

        returnToMain = false;
    }

    public static void startAndReturn(Context context) {
        // The loaded flag is set before the activity starts, because onCreate reads it to choose
        // the detail screen.
        NewsManager.getInstance().setLoaded(true);

        Intent intent = new Intent(context, NewsActivity.class);
        context.startActivity(intent);

        // Both flags are set after startActivity but before the new activity's onCreate can run on
        // the same main thread.
        clearSessionOnExit = true;
        returnToMain = true;
    }

    private void updateTitle() {
        if (topBarView != null) {

            // On the list screen the stored title is overwritten, so only the detail screen shows
            // a title passed to showImage.
            if (screen.equals(NewsScreen.ListNews)) {
                title = getString(R.string.activity_news_title);
            }

            topBarView.setTitle(title);
            topBarView.refreshView();
        }
    }

    @Override
    public void showImage(String title) {
        this.title = title;
        updateTitle();
    }

    @Override
    public void onItemRead() {
        showNewsDetail();
    }

    @Override
    public void showImageError() {
        showNewsList();
    }

    @Override
    public void onBackPressed() {

        // A detail screen reached from the list (loaded flag false) goes back to the list instead
        // of leaving the activity.
        if (newsDetailFragment != null && newsDetailFragment.isAdded()) {
            if (!NewsManager.getInstance().isLoaded()) {
                showNewsList();
                return;
            }
        }

        // The flag is cleared before the push data is reset, so this cleanup runs at most once per
        // startAndReturn and only when a location is known.
        if ((LocationState.getInstance().getLocation() != null) && clearSessionOnExit) {
            clearSessionOnExit = false;

            PushMessageHandler.getInstance().setData(null);
            PushMessageHandler.getInstance().setOrderType(null);
            LocationState.getInstance().setLocationEnabled(true);
        }

        // The main screen is started before super.onBackPressed finishes this activity.
        if (returnToMain) {
            MainActivity.start(NewsActivity.this);
        }

        super.onBackPressed();
    }
}

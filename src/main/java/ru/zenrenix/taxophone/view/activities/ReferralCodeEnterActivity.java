/*
 * Hosts a ReferralCodeFragment below a top bar whose title depends on whether IntegrationManager
 * reports tracking as active. onCreate must call setupTopBar before setupContent and updateTitle,
 * since both use the topBar field it assigns.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.fragments.ReferralCodeFragment;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class ReferralCodeEnterActivity extends RestartActivity {

    /**
     * Null until setupTopBar runs.
     */
    private TopBarView topBar;

    public static void start(Context context) {
        Intent intent = new Intent(context, ReferralCodeEnterActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code_enter);

        setupTopBar();
        setupContent();
        updateTitle();
    }

    private void setupTopBar() {
        topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setClickListener(this::onBackClick);
        topBar.setBackButtonState(true, false);
        topBar.setShouldShowTitle(true);
    }

    /**
     * The back arrow routes through onBackPressed, so any override of it applies here too.
     */
    private void onBackClick(View view) {
        onBackPressed();
    }

    private void setupContent() {
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        // A new ReferralCodeFragment goes into the container on each onCreate.
        replaceFragment(R.id.referral_enter_fragment_container, new ReferralCodeFragment(), false);
    }

    private void updateTitle() {
        // Tracking active picks the checked title, otherwise the checking title; refreshView
        // follows setTitle so the bar shows it.
        int titleResId = IntegrationManager.getInstance().isTrackingActive() ? R.string.activity_referral_code_checked_title
                : R.string.activity_referral_code_checking_title;
        topBar.setTitle(getString(titleResId));
        topBar.refreshView();
    }
}

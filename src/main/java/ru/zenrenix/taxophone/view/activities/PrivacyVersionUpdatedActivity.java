/*
 * Shows the privacy policy changes and offers acceptance as the way forward: the back key is
 * swallowed and the top bar gets no click listener. The policy page is a WebFragment that replaces
 * the content of the privacy_policy_message container on every resume. Accepting calls
 * AuthRepository.saveMode, relaunches MainActivity and finishes this screen; the activity is the
 * fragment's page listener but ignores both callbacks.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.fragments.WebFragment;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class PrivacyVersionUpdatedActivity extends RestartActivity implements WebFragment.WebPageListener {

    private FooterButtonView acceptButton;

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyVersionUpdatedActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_version_updated);

        // Looked up before setupAcceptText and setupAcceptButton, which both dereference
        // acceptButton.
        acceptButton = (FooterButtonView) findViewById(R.id.accept_button);

        setupTopBar();
        setupHeader();
        setupAcceptText();
        setupAcceptButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Done in onResume, not onCreate, so each return to the screen commits a fresh WebFragment
        // that replaces the previous one.
        addPolicyFragment();
    }

    private void setupTopBar() {
        TopBarView topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setTitle(getString(R.string.privacy_policy_changes));
        topBar.setBackButtonState(false, false);
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
    }

    private void setupHeader() {
        TextView header = (TextView) findViewById(R.id.policy_header);
        header.setText(R.string.privacy_policy_changes_header);
    }

    private void setupAcceptText() {
        acceptButton.setText(R.string.privacy_policy_title);
    }

    private void setupAcceptButton() {
        acceptButton.setOnClickListener(this::onAcceptClick);
    }

    private void onAcceptClick(View v) {
        // Persist first, then start MainActivity, then finish so this screen does not stay beneath
        // it.
        AuthRepository.getInstance().saveMode();
        MainActivity.relaunch(this);
        finish();
    }

    private void addPolicyFragment() {
        WebFragment webFragment = new WebFragment();
        // Gives the fragment this activity, a WebPageListener, before the transaction is
        // committed.
        webFragment.attachTo(this);
        showPolicyFragment(webFragment);
    }

    private void showPolicyFragment(WebFragment webFragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.privacy_policy_message, webFragment);
        // Unlike commit, this does not throw IllegalStateException if the activity's state was
        // already saved; the transaction may then be lost on restore.
        transaction.commitAllowingStateLoss();
    }

    /**
     * No super call, so the back key never finishes this activity.
     */
    @Override
    public void onBackPressed() {
        // поглощаем нажатие на кнопку "назад"
    }

    /**
     * Load success and failure leave the screen unchanged; the accept button works either way.
     */
    @Override
    public void onPageLoaded() {}

    @Override
    public void onLoadError() {}

}

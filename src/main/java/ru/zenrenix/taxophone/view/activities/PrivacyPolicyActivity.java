/*
 * Displays the HTML about text held by OfficeInfoRepository, with tappable links, under a top bar
 * whose back arrow simply calls onBackPressed. start opens it with a plain intent and no extras;
 * onCreate inflates the layout first, then configures the bar, then fills the text.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.officeinfo.OfficeInfoRepository;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.main_menu.TopBarView;
import ru.zenrenix.taxophone.view.view.order.model.ThemeColor;

public class PrivacyPolicyActivity extends RestartActivity {

    public static void start(Context context) {
        Intent intent = new Intent(context, PrivacyPolicyActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setupTopBar and loadPolicyText, whose findViewById lookups would
        // otherwise find no views.
        setContentView(R.layout.activity_privacy_policy);

        setupTopBar();
        loadPolicyText();
    }

    /**
     * Устанавливаем топбар
     */
    private void setupTopBar() {
        TopBarView topBar = (TopBarView) findViewById(R.id.top_bar_view);
        topBar.setShouldShowTitle(true);
        topBar.setBackButtonState(true, false);
        topBar.setBackgroundType(ThemeColor.SECONDARY_ACCENT);
        topBar.setClickListener(this::onBackClick);
        topBar.setTitle(getString(R.string.activity_privacy_policy_title));
        topBar.setTitleEllipsize();
        // Runs after every setter above; keep new bar settings ahead of this call.
        topBar.refreshView();
    }

    /**
     * Возвращаемся назад
     *
     * @param v - вьюха
     */
    private void onBackClick(View v) {
        onBackPressed();
    }

    private void loadPolicyText() {
        String policyHtml = OfficeInfoRepository.getInstance().getAboutText();
        TextView privacyContent = (TextView) findViewById(R.id.privacy_content);
        // A null text becomes an empty string, so the view is left blank instead of Html.fromHtml
        // receiving null.
        privacyContent.setText(Html.fromHtml(policyHtml != null ? policyHtml : ""));
        // Without LinkMovementMethod the anchors from the HTML would be drawn but would not
        // respond to taps.
        privacyContent.setMovementMethod(LinkMovementMethod.getInstance());
    }
}

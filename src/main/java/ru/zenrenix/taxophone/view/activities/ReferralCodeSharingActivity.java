/*
 * Lets the user share a referral text and shows a coupon and a bonus line drawn from
 * IntegrationManager. onCreate finds the title view, then labels and wires the share and later
 * buttons, then fills the coupon and bonus views; the update methods skip any view not found.
 * Share stores the click time, tracks an event and opens a system chooser for a plain-text send,
 * with the Instagram launcher intent added as an extra entry when that app is installed. Later
 * tracks its own event and goes back.
 */
package ru.zenrenix.taxophone.view.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.Date;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.integration.IntegrationManager;
import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

public class ReferralCodeSharingActivity extends RestartActivity {

    private TextView infoTitle;
    private FooterButtonView shareButton;
    private FooterButtonView nextButton;
    private TextView bonusInfo;

    public static void start(Context context) {
        Intent intent = new Intent(context, ReferralCodeSharingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_referral_code_sharing);

        // Found before updateTitle, which does nothing while infoTitle is null.
        infoTitle = (TextView) findViewById(R.id.referral_sharing_info_title);

        updateTitle();
        setupButtons();
        setupCoupon();
    }

    private void setupButtons() {
        shareButton = (FooterButtonView) findViewById(R.id.referral_sharing_button);
        shareButton.setClickListener(this::onShareClick);

        nextButton = (FooterButtonView) findViewById(R.id.referral_sharing_next_button);
        nextButton.setTextColor(R.color.primary_text_color);
        nextButton.setBackgroundColor(0);
        nextButton.setClickListener(this::onLaterClick);

        // Called after both buttons are found, so each gets its label.
        updateButtonTexts();
    }

    private Intent createShareIntent() {
        final Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        // The shared text is IntegrationManager's formatted address; the text/plain type limits
        // targets to apps accepting plain-text sends.
        sendIntent.putExtra(Intent.EXTRA_TEXT, IntegrationManager.getInstance().getFormattedAddress());
        sendIntent.setType("text/plain");
        return sendIntent;
    }

    private Intent createChooserIntent() {
        Intent sendIntent = createShareIntent();
        // Null when the package is missing or has no launcher activity; the chooser then lists
        // only the send targets.
        Intent instagramIntent = getPackageManager().getLaunchIntentForPackage("com.instagram.android");
        Intent chooserIntent = Intent.createChooser(sendIntent, getString(R.string.activity_referral_sharing_text_title));
        if (instagramIntent != null) {
            // EXTRA_INITIAL_INTENTS places this launch intent ahead of the matched targets in the
            // chooser.
            chooserIntent.putExtra(
                    Intent.EXTRA_INITIAL_INTENTS,
                    new Intent[] {instagramIntent.addCategory(Intent.CATEGORY_LAUNCHER)}
            );
        }
        return chooserIntent;
    }

    private void onShareClick(View v) {
        // Milliseconds since the epoch, recorded at click time whether or not the user completes a
        // share.
        IntegrationManager.getInstance().setTimestamp(new Date().getTime());
        TrackingFacade.getInstance().trackValue("share_clicked");
        startActivity(createChooserIntent());
    }

    private void onLaterClick(View v) {
        TrackingFacade.getInstance().trackValue("later_clicked");
        onBackPressed();
    }

    private void setupCoupon() {
        TextView couponView = (TextView) findViewById(R.id.referral_sharing_coupon);
        couponView.setText(IntegrationManager.getInstance().getLastAddress());
        couponView.setBackground(ResourceUtils.getDrawable(R.drawable.cupon));

        bonusInfo = (TextView) findViewById(R.id.referral_sharing_bonus_info);
        // Runs after bonusInfo is assigned just above; updateBonusInfo skips while it is null.
        updateBonusInfo();
    }

    private void updateBonusInfo() {
        if (bonusInfo != null) {
            // The bonus text template takes two values in order: the friend's bonus (getDeviceId), then the referrer's (getRegion).
            String formattedInfo = String.format(getString(R.string.activity_referral_sharing_bonus_info),
                    IntegrationManager.getInstance().getDeviceId(), IntegrationManager.getInstance().getRegion());
            bonusInfo.setText(formattedInfo);
        }
    }

    private void updateButtonTexts() {
        if (shareButton != null) shareButton.setText(R.string.activity_referral_sharing_button_text);
        if (nextButton != null) nextButton.setText(R.string.activity_referral_sharing_next_button_text);
    }

    private void updateTitle() {
        if (infoTitle != null) infoTitle.setText(R.string.activity_referral_sharing_title);
    }
}

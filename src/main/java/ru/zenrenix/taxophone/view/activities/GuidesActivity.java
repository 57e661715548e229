package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.guide.GuideManager;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.adapters.ItemsPagerAdapter;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

/**
 * The onboarding guide: one page per guide screen from the settings, swiped through, then closed.
 */
public class GuidesActivity extends RestartActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, GuidesActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guides);

        // One ImageFragment page per guide screen of the settings.
        ViewPager pager = (ViewPager) findViewById(R.id.guides_pager);
        pager.setAdapter(new ItemsPagerAdapter(getSupportFragmentManager()));

        FooterButtonView closeButton = (FooterButtonView) findViewById(R.id.guides_close_button);
        closeButton.setText(R.string.app_ok);
        closeButton.setOnClickListener(this::onCloseClick);

        // Marked as shown on opening, so leaving early still counts.
        GuideManager.getInstance().setGuidesWereShown();
    }

    private void onCloseClick(View view) {
        // Goes through onBackPressed so closing also opens the main screen when this is the task
        // root.
        onBackPressed();
    }

    /**
     * Shown from the start screen, the guide is the only screen left, so leaving it opens the
     * main screen.
     */
    @Override
    public void onBackPressed() {
        // The main screen is started before this one finishes, so the task is never left empty.
        if (isTaskRoot()) {
            MainActivity.start(this);
        }
        super.onBackPressed();
    }
}

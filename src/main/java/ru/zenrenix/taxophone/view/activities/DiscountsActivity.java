/*
 * Puts the discount image in a fragment with an OK button that closes the screen. Each creation
 * writes the current discount image name and the show time to GuideManager.
 */
package ru.zenrenix.taxophone.view.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.fragments.ImageFragment;
import ru.zenrenix.taxophone.guide.GuideManager;
import ru.zenrenix.taxophone.view.activities.base.RestartActivity;
import ru.zenrenix.taxophone.view.view.FooterButtonView;

/**
 * The discount promotion image from the settings. Showing it records the image and the time, so
 * the discount reminder waits for its next cycle.
 */
public class DiscountsActivity extends RestartActivity {

    public static void start(Activity activity) {
        activity.startActivity(new Intent(activity, DiscountsActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);

        // After recreation, the fragment manager restores the fragment itself; replacing it again
        // would rebuild it.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.discounts_container, ImageFragment.newDiscountsInstance())
                    .commit();
        }

        FooterButtonView closeButton = (FooterButtonView) findViewById(R.id.discounts_close_button);
        closeButton.setText(R.string.app_ok);
        closeButton.setOnClickListener(this::onCloseClick);

        // Writes back the name just read, marking that image as the one shown; this runs on every
        // onCreate, rotation included, so the show time is reset then too.
        GuideManager.getInstance().setDiscountImageName(GuideManager.getInstance().getDiscountImageName());
        GuideManager.getInstance().setDiscountShowTime();
    }

    private void onCloseClick(View view) {
        finish();
    }
}

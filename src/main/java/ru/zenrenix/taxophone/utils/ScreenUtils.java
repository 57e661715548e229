package ru.zenrenix.taxophone.utils;

import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Screen sizes in pixels, from the application's display metrics.
 */
public class ScreenUtils {

    private static Resources resources() {
        return TaxophoneApplication.instance().getResources();
    }

    private static DisplayMetrics metrics() {
        return resources().getDisplayMetrics();
    }

    public static int getScreenWidth() {
        // Display metrics follow the current orientation, so width and height swap when the screen
        // turns.
        return metrics().widthPixels;
    }

    public static int getScreenHeight() {
        return metrics().heightPixels;
    }

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int dpToPx(int dp) {
        // Uses the screen density: 16dp at density 2.625 gives 42px.
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics()));
    }

    /**
     * The system's status bar height; 0 when the system doesn't say.
     */
    public static int getStatusBarHeight() {
        return systemDimension("status_bar_height");
    }

    /**
     * The system's navigation bar height; 0 when the system doesn't say.
     */
    public static int getNavigationBarHeight() {
        return systemDimension("navigation_bar_height");
    }

    private static int systemDimension(String name) {
        // getIdentifier returns 0 when the system has no such dimension, so 0 is also the fallback
        // size.
        int id = resources().getIdentifier(name, "dimen", "android");
        return id > 0 ? resources().getDimensionPixelSize(id) : 0;
    }

    /**
     * A tablet layout is used from 600dp of smallest width on.
     */
    public static boolean isTabletLayout() {
        // Smallest width doesn't change with rotation, so the layout choice holds in both
        // orientations.
        return resources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}

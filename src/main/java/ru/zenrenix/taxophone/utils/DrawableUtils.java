package ru.zenrenix.taxophone.utils;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;

import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Drawables made in code; loading and tinting resources is ResourceUtils' work.
 */
public class DrawableUtils {

    public static Drawable getDrawable(int drawableRes) {
        return ResourceUtils.getDrawable(drawableRes);
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        return ResourceUtils.getTintedDrawable(drawableRes, colorRes);
    }

    /**
     * A plain background of the colour (an R.color id) at the given opacity (0..1).
     */
    public static Drawable createBackground(int colorRes, float opacity) {
        int color = ContextCompat.getColor(TaxophoneApplication.instance(), colorRes);
        GradientDrawable background = new GradientDrawable();
        // An opacity of 0.5 gives alpha 128. A value outside 0..1 puts the alpha outside 0..255,
        // and setAlphaComponent throws.
        background.setColor(ColorUtils.setAlphaComponent(color, Math.round(opacity * 255)));
        return background;
    }

    /**
     * Draws the drawable at its own size into a bitmap.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        // A drawable without its own size reports -1, and createBitmap rejects sizes below 1, so
        // such a drawable gets a 1×1 bitmap.
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // This changes the drawable's own bounds, and they stay changed after the call.
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap;
    }
}

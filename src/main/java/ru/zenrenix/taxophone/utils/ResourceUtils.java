package ru.zenrenix.taxophone.utils;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

/**
 * Drawables and bitmaps from the app's resources. Drawable arguments are R.drawable ids, colour
 * arguments named colorRes are R.color ids; every drawable handed out is a mutated copy, so
 * tinting one never changes the others loaded from the same resource.
 */
public class ResourceUtils {

    /**
     * The heading crew icons are drawn with when no other is given: 0 degrees, i.e. unturned.
     */
    private static final float DEFAULT_ROTATION = 0f;

    /**
     * Application context: colours and drawables resolve against the application's theme, not an
     * activity's.
     */
    private static Context context() {
        return TaxophoneApplication.instance();
    }

    private static int color(int colorRes) {
        return ContextCompat.getColor(context(), colorRes);
    }

    public static Drawable getDrawable(int drawableRes) {
        Drawable drawable = ContextCompat.getDrawable(context(), drawableRes);
        // mutate gives this drawable its own state, so changes to it don't reach other drawables
        // from the same resource.
        return drawable != null ? drawable.mutate() : null;
    }

    public static Drawable getVectorDrawable(int drawableRes) {
        // AppCompatResources also loads vector drawables on platform versions without built-in
        // support.
        Drawable drawable = AppCompatResources.getDrawable(context(), drawableRes);
        return drawable != null ? drawable.mutate() : null;
    }

    private static Drawable tint(Drawable drawable, int colorValue) {
        if (drawable == null) {
            return null;
        }
        // On older platforms wrap returns a new wrapper, so the returned drawable, not the
        // argument, carries the tint.
        Drawable wrapped = DrawableCompat.wrap(drawable).mutate();
        DrawableCompat.setTint(wrapped, colorValue);
        return wrapped;
    }

    public static Drawable getTintedDrawable(int drawableRes, int colorRes) {
        return tint(getDrawable(drawableRes), color(colorRes));
    }

    public static Drawable getTintedVectorDrawable(int drawableRes, int colorRes) {
        return tint(getVectorDrawable(drawableRes), color(colorRes));
    }

    public static Drawable getTintedIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /**
     * The icon in the colour of a disabled element.
     */
    public static Drawable getDisabledDrawable(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /**
     * A check or radio icon in its selected state: tinted with the accent colour.
     */
    public static Drawable getActiveCheckIcon(int drawableRes) {
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    public static Drawable getDisabledCheckIcon(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /**
     * A highlighted (selected) item icon: tinted with the accent colour.
     */
    public static Drawable getHighlightDrawable(int drawableRes) {
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    /**
     * The icon in the app's accent colour.
     */
    public static Drawable getColoredDrawable(int drawableRes) {
        return getTintedDrawable(drawableRes, R.color.accent);
    }

    /**
     * The icon tinted with fillColor (a colour value) on a background filled with colorRes.
     */
    public static Drawable getColoredDrawable(int drawableRes, int colorRes, int fillColor) {
        Drawable icon = tint(getDrawable(drawableRes), fillColor);
        if (icon == null) {
            return null;
        }
        // Intrinsic size is -1 for drawables without one; at least 1 keeps createBitmap from
        // throwing.
        int width = Math.max(1, icon.getIntrinsicWidth());
        int height = Math.max(1, icon.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // The background is filled first, so the icon lands on top of it.
        canvas.drawColor(color(colorRes));
        icon.setBounds(0, 0, width, height);
        icon.draw(canvas);
        return new BitmapDrawable(context().getResources(), bitmap);
    }

    public static Drawable getTintedDrawableWithFill(int drawableRes, int colorRes, int fillColor) {
        return getColoredDrawable(drawableRes, colorRes, fillColor);
    }

    public static Drawable getPaymentIcon(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable getPaymentIconTinted(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    public static Drawable getPaymentIconWithBackground(int drawableRes, int colorRes, int iconColor) {
        return getColoredDrawable(drawableRes, colorRes, iconColor);
    }

    public static Drawable getMenuIcon(int drawableRes) {
        return getDrawable(drawableRes);
    }

    public static Drawable getMenuIconTinted(int drawableRes, int colorRes) {
        return getTintedDrawable(drawableRes, colorRes);
    }

    /**
     * The icon tinted with normalColorRes, and with pressedColorRes while pressed.
     */
    public static Drawable getStateListDrawable(int drawableRes, int normalColorRes, int pressedColorRes) {
        StateListDrawable states = new StateListDrawable();
        // The first matching state wins, and an empty state set matches everything, so the pressed
        // entry must come before the default.
        states.addState(new int[]{android.R.attr.state_pressed}, getTintedDrawable(drawableRes, pressedColorRes));
        states.addState(new int[]{}, getTintedDrawable(drawableRes, normalColorRes));
        return states;
    }

    /**
     * Tints the image of the view with a colour value (not a resource id).
     */
    public static void setImageTint(ImageView imageView, int colorValue) {
        imageView.setImageTintList(ColorStateList.valueOf(colorValue));
        // SRC_IN keeps the image's alpha and replaces its colour, so transparent areas stay
        // transparent.
        imageView.setImageTintMode(PorterDuff.Mode.SRC_IN);
    }

    /**
     * Puts the icon at the start of the button's text and sets the background drawable.
     */
    public static void setButtonDrawables(Button button, int iconRes, int backgroundRes) {
        // The icon goes in the left slot at its own size; the other three slots are cleared.
        button.setCompoundDrawablesWithIntrinsicBounds(getDrawable(iconRes), null, null, null);
        button.setBackground(getDrawable(backgroundRes));
    }

    public static void setDrawables(Button button, int iconRes, int backgroundRes) {
        setButtonDrawables(button, iconRes, backgroundRes);
    }

    public static float getDefaultRotation() {
        return DEFAULT_ROTATION;
    }

    /**
     * Crew icons: every caller passes a heading in degrees here (the crew's direction, the
     * bearing between track points, 90 for the list icon), so the icon is turned by it, as
     * rotateBitmap does for the Yandex map.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, float scale) {
        return rotateBitmap(bitmap, scale);
    }

    /**
     * A copy in ARGB_8888 that can be drawn over and transformed.
     */
    public static Bitmap prepareBitmap(Bitmap bitmap) {
        // A mutable copy; the given bitmap itself is left untouched.
        return bitmap.copy(Bitmap.Config.ARGB_8888, true);
    }

    /**
     * Turns the bitmap clockwise by the given degrees around its centre.
     */
    public static Bitmap rotateBitmap(Bitmap bitmap, float degrees) {
        Matrix matrix = new Matrix();
        // The result takes the size of the rotated box: a 40x20 bitmap turned 90 degrees gives
        // 20x40; true smooths the pixels.
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    /**
     * Resizes to the given height and width; null when they can't make a bitmap (e.g. 0).
     */
    public static Bitmap resizeBitmap(Bitmap bitmap, int height, int width) {
        try {
            // createScaledBitmap takes width first while this method takes height first:
            // resizeBitmap(b, 50, 100) gives 100 wide and 50 high.
            return Bitmap.createScaledBitmap(bitmap, width, height, true);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Draws overlay over bitmap, both centred, on a canvas as large as the larger of the two.
     */
    public static Bitmap overlayBitmap(Bitmap bitmap, Bitmap overlay) {
        int width = Math.max(bitmap.getWidth(), overlay.getWidth());
        int height = Math.max(bitmap.getHeight(), overlay.getHeight());
        Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        // Offsets centre each one: widths 100 and 60 put the narrower at x 20. The base is drawn
        // first, the overlay on top.
        canvas.drawBitmap(bitmap, (width - bitmap.getWidth()) / 2f, (height - bitmap.getHeight()) / 2f, null);
        canvas.drawBitmap(overlay, (width - overlay.getWidth()) / 2f, (height - overlay.getHeight()) / 2f, null);
        return result;
    }

    public static Bitmap mergeBitmaps(Bitmap bitmap, Bitmap overlay) {
        return overlayBitmap(bitmap, overlay);
    }

    /**
     * Measures the view at its wanted size, lays it out and draws it into a bitmap.
     */
    public static Bitmap createBitmapFromView(View view) {
        // UNSPECIFIED lets the view take the size it wants. Layout must follow measuring, or the
        // view draws at zero size.
        int unspecified = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
        view.measure(unspecified, unspecified);
        int width = Math.max(1, view.getMeasuredWidth());
        int height = Math.max(1, view.getMeasuredHeight());
        view.layout(0, 0, width, height);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    public static Bitmap viewToBitmap(View view) {
        return createBitmapFromView(view);
    }

    /**
     * The colour of the drawable: a plain colour's own, otherwise the pixel at its centre.
     */
    public static int getDrawableColor(int drawableRes) {
        Drawable drawable = getDrawable(drawableRes);
        if (drawable instanceof ColorDrawable) {
            return ((ColorDrawable) drawable).getColor();
        }
        // A drawable without intrinsic size is drawn at 1x1; a 24x24 one is sampled at pixel (12,
        // 12).
        int width = Math.max(1, drawable.getIntrinsicWidth());
        int height = Math.max(1, drawable.getIntrinsicHeight());
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        drawable.setBounds(0, 0, width, height);
        drawable.draw(new Canvas(bitmap));
        return bitmap.getPixel(width / 2, height / 2);
    }

    /**
     * Perceived brightness 0..255 (ITU-R BT.601 weights).
     */
    public static int getBrightness(int color) {
        // The weights add up to 1000, so white gives 255 and black 0; integer division truncates.
        return (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
    }

    /**
     * Moves each channel the given fraction of the way to white.
     */
    public static int lighten(int color, float fraction) {
        // Alpha is kept. Fraction 0 leaves the colour and 1 gives white; red 100 at 0.5 gives
        // 177.5, rounded to 178.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) + (255 - Color.red(color)) * fraction),
                Math.round(Color.green(color) + (255 - Color.green(color)) * fraction),
                Math.round(Color.blue(color) + (255 - Color.blue(color)) * fraction));
    }

    /**
     * Moves each channel the given fraction of the way to black.
     */
    public static int darken(int color, float fraction) {
        // Alpha is kept; a channel of 200 at 0.25 gives 150.
        return Color.argb(Color.alpha(color),
                Math.round(Color.red(color) * (1 - fraction)),
                Math.round(Color.green(color) * (1 - fraction)),
                Math.round(Color.blue(color) * (1 - fraction)));
    }
}

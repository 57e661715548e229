/*
 * Turns PinView layouts into ImageView markers for the map. A PinView is built and rendered to a
 * bitmap, scaled for its pin type, wrapped in a drawable and sized into an ImageView. Rendered
 * bitmaps are kept in two static arrays shared by all callers, so later requests reuse them. Pin
 * type 0 is never cached.
 */
package ru.zenrenix.taxophone.view.view.mapmarkers;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.view.view.PinView;

public class PinImages {
    /**
     * Indexed by pin type, so the type must be 0 to 3; any other index makes renderPin throw
     * ArrayIndexOutOfBoundsException.
     */
    private static final Bitmap[] pinBitmaps = new Bitmap[4];
    /**
     * Index 0 holds the first point and index 1 holds any other point.
     */
    private static final Bitmap[] pointBitmaps = new Bitmap[2];

    public static ImageView createPinImage(int type) {
        Context appContext = TaxophoneApplication.instance();
        PinView pinView = buildPinView(type);
        Drawable drawable = new BitmapDrawable(appContext.getResources(), renderPin(type, pinView));
        ImageView icon = new ImageView(appContext);
        // The layout size applies the type factor to the drawable's intrinsic size, so an 80 by
        // 120 drawable of type 2 is laid out at 40 by 60.
        icon.setLayoutParams(new LinearLayout.LayoutParams(scaleForSize(drawable.getIntrinsicWidth(), type), scaleForSize(drawable.getIntrinsicHeight(), type)));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(drawable);
        icon.setTag(pinView.getMinutesTag());
        return icon;
    }

    public static ImageView createPointImage(boolean first) {
        Context appContext = TaxophoneApplication.instance();
        Drawable drawable = new BitmapDrawable(appContext.getResources(), renderPoint(first));
        ImageView icon = new ImageView(appContext);
        icon.setLayoutParams(new LinearLayout.LayoutParams(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()));
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        icon.setImageDrawable(drawable);
        return icon;
    }

    private static PinView buildPinView(int type) {
        PinView view = new PinView(TaxophoneApplication.instance());
        view.hideAddressWithCallback(false, null);
        view.setPointRoundStyle(type);
        switch (type) {
            case 0:
                view.setPoint(0);
                view.cancelMinutesRequest();
                // Minutes are requested only when a token exists; without one the pin keeps the
                // state left by cancelMinutesRequest.
                if (AuthRepository.getInstance().hasToken()) {
                    view.updateMinutes(true);
                }
                break;
            case 1:
            case 3:
                view.setPoint(1);
                break;
            case 2:
                view.hideLayers();
                break;
        }
        return view;
    }

    private static Bitmap renderPin(int type, PinView pinView) {
        Bitmap source = pinBitmaps[type];
        if (source != null) {
            return source;
        }

        Bitmap bitmap = ResourceUtils.createBitmapFromView(pinView);

        int h = scaleForSize(bitmap.getHeight(), type);
        int w = scaleForSize(bitmap.getWidth(), type);
        Bitmap result = ResourceUtils.resizeBitmap(bitmap, h, w);
        // If resizing yields null, the unscaled bitmap is returned and nothing is cached. Type 0
        // is never stored, so every type 0 call renders again.
        if (result == null) {
            result = bitmap;
        } else {
            if (type != 0) {
                pinBitmaps[type] = result;
            }
        }
        return result;
    }

    /**
     * Factors are 1 for types 0 and 3, 0.7 for type 1 and 0.5 for type 2, truncated toward zero,
     * so 45 px of type 1 gives 31. Sizes of zero or less and unknown types give 0.
     */
    private static int scaleForSize(int source, int type) {
        if (source <= 0) {
            return 0;
        }
        switch (type) {
            case 0:
                return (int) ((float) source * 1f);
            case 1:
                return (int) ((float) source * 0.7f);
            case 2:
                return (int) ((float) source * 0.5f);
            case 3:
                return (int) ((float) source * 1f);
            default:
                return 0;
        }
    }

    private static Bitmap renderPoint(boolean first) {
        // Points are cached unscaled on first render, whatever the pin type.
        Bitmap source = pointBitmaps[first ? 0 : 1];
        if (source != null) {
            return source;
        }
        PinView pinView = new PinView(TaxophoneApplication.instance());
        pinView.setPoint(first ? 0 : 1);
        pinView.hideAddressWithCallback(false, null);
        Bitmap bitmap = ResourceUtils.createBitmapFromView(pinView);
        pointBitmaps[first ? 0 : 1] = bitmap;
        return bitmap;
    }

}

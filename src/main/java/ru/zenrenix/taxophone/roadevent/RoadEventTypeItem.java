/*
 * Display form of a road event type. The constructor copies the id, name and icon code and
 * resolves the drawable. loadIcon decodes, shrinks and caches bitmaps per icon code in a static
 * map shared by all instances.
 */
package ru.zenrenix.taxophone.roadevent;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.util.HashMap;
import java.util.Map;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.utils.ResourceUtils;

/**
 * Тип дорожного события
 */
public class RoadEventTypeItem {

    @SuppressLint("UseSparseArrays")
    private static Map<Integer, Bitmap> iconCache = new HashMap<>();

    private long id;
    private String name;
    private int icon;
    private int iconResId;

    public RoadEventTypeItem(RoadEventType eventType) { 
        if (eventType != null) {
            id = eventType.getId();
            name = eventType.getName();
            eventType.getDuration();
            icon = eventType.getIcon();
            iconResId = getIconResource(eventType.getIcon());
        }
    }
    
    /**
     * Takes an icon code and returns its cached bitmap if present. Otherwise it decodes the code's
     * drawable and shrinks both sides. A null result from decoding or resizing is returned
     * uncached, so the next call tries again.
     */
    public static Bitmap loadIcon(int iconRes) {
        Bitmap icon = iconCache.get(iconRes);
        if (icon != null) {
            return icon;
        }
        Bitmap sourceIcon = BitmapFactory.decodeResource(TaxophoneApplication.instance().getResources(), getIconResource(iconRes));
        if (sourceIcon != null) {
            // Height is passed first here; the order must match ResourceUtils.resizeBitmap's
            // parameters.
            sourceIcon = ResourceUtils.resizeBitmap(sourceIcon, scaleDimension(sourceIcon.getHeight()), scaleDimension(sourceIcon.getWidth()));
            if (sourceIcon != null) {
                iconCache.put(iconRes, sourceIcon);
            }
        }
        return sourceIcon;
    }

    private static int scaleDimension(int value) {
        // Divides by 1.5 and truncates, so 90 px becomes 60 and 100 px becomes 66.
        return (int) (value / 1.5);
    }

    private static int getIconResource(int icon) {
        // Codes 1 to 3 have their own drawable. Every other code, including 0 and negatives, gets
        // ic_road_event_type_0.
        switch (icon) {
            case 1: {
                return R.drawable.ic_road_event_type_1;
            }
            case 2: {
                return R.drawable.ic_road_event_type_2;
            }
            case 3: {
                return R.drawable.ic_road_event_type_3;
            }
            default: {
                return R.drawable.ic_road_event_type_0;
            }
        }
    }

    public int getIcon()
    {
        return icon;
    }

    public int getIconResId() {
        return iconResId;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}

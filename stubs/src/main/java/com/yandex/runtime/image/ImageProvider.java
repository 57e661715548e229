/*
 * Stand-in for com.yandex.runtime.image.ImageProvider (Yandex MapKit's runtime), which is not served
 * to this build. It draws nothing: it only keeps the bitmap the app gives for a placemark's icon.
 */
package com.yandex.runtime.image;

import android.graphics.Bitmap;

/**
 * The source of a placemark's icon: here the bitmap the app made, with its cache id.
 */
public class ImageProvider {
    private final Bitmap image;
    private final String id;
    private final boolean cacheable;

    private ImageProvider(Bitmap image, boolean cacheable, String id) {
        this.image = image;
        this.cacheable = cacheable;
        this.id = id;
    }

    public static ImageProvider fromBitmap(Bitmap image) {
        return new ImageProvider(image, true, String.valueOf(System.identityHashCode(image)));
    }

    /**
     * @param cacheable whether the image may be cached under {@code id}
     * @param id        the cache id of the image
     */
    public static ImageProvider fromBitmap(Bitmap image, boolean cacheable, String id) {
        return new ImageProvider(image, cacheable, id);
    }

    public String getId() {
        return id;
    }

    public Bitmap getImage() {
        return image;
    }
}

/*
 * Stand-in for Yandex MapKit, which is not served to this build. It draws nothing: it only keeps
 * what the app puts on the map and the camera position, with only the members the app calls.
 */
package com.yandex.mapkit.map;

import android.os.Handler;
import android.os.Looper;

import com.yandex.mapkit.Animation;
import com.yandex.mapkit.geometry.BoundingBox;
import com.yandex.mapkit.geometry.Point;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The map: keeps the camera position, the object layers and the gesture switches, and tells the
 * camera listeners about every camera move. As with the real map, listeners hear of a move on the
 * main thread after the call that made it: a plain move is reported as finished at once; an
 * animated move is reported as started, then as finished when its animation time is over, when
 * its callback is also told. A move started before the previous animated one is over cancels it
 * (its callback is told {@code false}).
 */
public class Map {

    /**
     * Told when an animated camera move ends: {@code completed} is false when another move
     * cancelled it.
     */
    public interface CameraCallback {
        void onMoveFinished(boolean completed);
    }

    private static final float MIN_ZOOM = 0f;
    private static final float MAX_ZOOM = 21f;

    private final MapWindow mapWindow;
    private final SublayerManager sublayerManager = new SublayerManager();
    private final HashMap<String, MapObjectCollection> layers = new HashMap<>();
    private final List<CameraListener> cameraListeners = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    private CameraPosition cameraPosition = new CameraPosition(new Point(0, 0), MIN_ZOOM, 0f, 0f);
    private Runnable pendingMoveEnd;
    private CameraCallback pendingCallback;

    private boolean rotateGesturesEnabled = true;
    private boolean tiltGesturesEnabled = true;
    private boolean zoomGesturesEnabled = true;
    private boolean scrollGesturesEnabled = true;

    Map(MapWindow mapWindow) {
        this.mapWindow = mapWindow;
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public float getMinZoom() {
        return MIN_ZOOM;
    }

    public float getMaxZoom() {
        return MAX_ZOOM;
    }

    /**
     * Moves the camera at once.
     */
    public void move(CameraPosition position) {
        cancelPendingMove();
        setCameraPosition(position);
        postCameraChange(cameraPosition, true);
    }

    /**
     * Moves the camera with an animation; the callback (may be null) is told when it ends.
     */
    public void move(CameraPosition position, Animation animation, CameraCallback callback) {
        cancelPendingMove();
        setCameraPosition(position);
        postCameraChange(cameraPosition, false);
        final CameraPosition target = cameraPosition;
        pendingCallback = callback;
        pendingMoveEnd = () -> {
            CameraCallback finishedCallback = pendingCallback;
            pendingMoveEnd = null;
            pendingCallback = null;
            notifyCameraListeners(target, true);
            if (finishedCallback != null) {
                finishedCallback.onMoveFinished(true);
            }
        };
        long duration = animation != null ? (long) (animation.getDuration() * 1000) : 0;
        handler.postDelayed(pendingMoveEnd, duration);
    }

    /**
     * The camera position that shows the whole box in the map view, with the current azimuth and
     * tilt.
     */
    public CameraPosition cameraPosition(BoundingBox boundingBox) {
        Point southWest = boundingBox.getSouthWest();
        Point northEast = boundingBox.getNorthEast();
        double size = mapWindow.worldSize(0f);
        double west = MapWindow.toWorldX(southWest.getLongitude(), size);
        double east = MapWindow.toWorldX(northEast.getLongitude(), size);
        double north = MapWindow.toWorldY(northEast.getLatitude(), size);
        double south = MapWindow.toWorldY(southWest.getLatitude(), size);
        Point target = new Point(MapWindow.toLatitude((north + south) / 2, size),
                (southWest.getLongitude() + northEast.getLongitude()) / 2);

        float zoom = MAX_ZOOM;
        int width = mapWindow.getWidth();
        int height = mapWindow.getHeight();
        if (width > 0 && height > 0) {
            double zoomX = east > west ? log2(width / (east - west)) : MAX_ZOOM;
            double zoomY = south > north ? log2(height / (south - north)) : MAX_ZOOM;
            zoom = (float) Math.min(zoomX, zoomY);
        }
        return new CameraPosition(target, clampZoom(zoom), cameraPosition.getAzimuth(), cameraPosition.getTilt());
    }

    /**
     * Listeners are kept strongly here, but MapKit holds camera listeners only weakly, so callers
     * must keep their own reference.
     */
    public void addCameraListener(CameraListener listener) {
        if (!cameraListeners.contains(listener)) {
            cameraListeners.add(listener);
        }
    }

    public void removeCameraListener(CameraListener listener) {
        cameraListeners.remove(listener);
    }

    public SublayerManager getSublayerManager() {
        return sublayerManager;
    }

    /**
     * The object layer bound to the sublayer with this id.
     */
    public MapObjectCollection addMapObjectLayer(String layerId) {
        MapObjectCollection layer = layers.get(layerId);
        if (layer == null) {
            layer = new MapObjectCollection();
            layers.put(layerId, layer);
        }
        return layer;
    }

    /**
     * These switches are only stored: this stub handles no gestures, whereas on the real map they
     * turn user gestures on or off.
     */
    public void setRotateGesturesEnabled(boolean enabled) {
        rotateGesturesEnabled = enabled;
    }

    public void setTiltGesturesEnabled(boolean enabled) {
        tiltGesturesEnabled = enabled;
    }

    public void setZoomGesturesEnabled(boolean enabled) {
        zoomGesturesEnabled = enabled;
    }

    public void setScrollGesturesEnabled(boolean enabled) {
        scrollGesturesEnabled = enabled;
    }

    private void setCameraPosition(CameraPosition position) {
        cameraPosition = new CameraPosition(position.getTarget(), clampZoom(position.getZoom()),
                position.getAzimuth(), position.getTilt());
    }

    /**
     * Cancels the animated move in progress, if any; its callback is told on the main thread.
     */
    private void cancelPendingMove() {
        if (pendingMoveEnd == null) {
            return;
        }
        handler.removeCallbacks(pendingMoveEnd);
        final CameraCallback cancelledCallback = pendingCallback;
        pendingMoveEnd = null;
        pendingCallback = null;
        if (cancelledCallback != null) {
            handler.post(() -> cancelledCallback.onMoveFinished(false));
        }
    }

    private void postCameraChange(final CameraPosition position, final boolean finished) {
        handler.post(() -> notifyCameraListeners(position, finished));
    }

    private void notifyCameraListeners(CameraPosition position, boolean finished) {
        for (CameraListener listener : new ArrayList<>(cameraListeners)) {
            listener.onCameraPositionChanged(this, position, CameraUpdateReason.APPLICATION, finished);
        }
    }

    private static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}

/*
 * Base for Google map views that draw their own tile layer. Once the map is initialized, it
 * applies a raw-resource map style and then adds the subclass's TileProvider as an overlay at
 * z-index 0. The semi-transparent world polygon is drawn at z-index 1, above the tiles, except
 * when MapConfig reports the CUSTOM source. On resume, the overlay's tile cache is cleared and the
 * reference is dropped before the parent's resume runs.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;
import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.map.MapConfig;

public abstract class TilesOverGoogleMapView extends GoogleMapView {

    /**
     * Assigned in onMapInitialized and set to null in onViewResumed.
     */
    protected TileOverlay tileOverlay;

    public TilesOverGoogleMapView(Context context) {
        super(context);
    }

    public TilesOverGoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TilesOverGoogleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMapInitialized(GoogleMap googleMap) {
        applyMapStyle(googleMap);
        tileOverlay = googleMap.addTileOverlay(new TileOverlayOptions()
                .tileProvider(getTileProvider()).zIndex(0)
        );
    }

    protected abstract TileProvider getTileProvider();

    protected void applyMapStyle(GoogleMap googleMap) {
        try {
            // setMapStyle returns false when the style cannot be parsed; that is only logged at
            // debug level and the map keeps its default look.
            if (!googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(getContext(), R.raw.google_map_style))) {
                Logger.getInstance().debug(TilesOverGoogleMapView.class, "Style parsing failed");
            }
        } catch (Resources.NotFoundException ex) {
            Logger.getInstance().logException(ex);
        }
    }

    @Override
    protected void addWorldPolygon() {
        // Nothing is drawn before the map exists, and the CUSTOM source gets no dimming layer.
        if (googleMap != null && MapConfig.getInstance().getMapSource() != MapConfig.MapSource.CUSTOM) {
            PolygonOptions polygonOptions = new PolygonOptions()
                    .add(WORLD_OUTLINE)
                    .fillColor(
                            ContextCompat.getColor(
                                    getContext(),
                                    R.color.map_semi_transparent_layer))
                    .strokeWidth(0f)
                    .zIndex(1);
            googleMap.addPolygon(polygonOptions);
        }
    }

    @Override
    public void onViewResumed() {
        try {
            // The lock is the class object, shared by every instance, so resumes of different
            // views are serialized here.
            synchronized (TilesOverGoogleMapView.class) {
                if (tileOverlay != null) {
                    tileOverlay.clearTileCache();
                    tileOverlay = null;
                }
            }
        } catch (Throwable tr) {
            Logger.getInstance().logException(tr);
        }
        super.onViewResumed();
    }
}

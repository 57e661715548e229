/*
 * Tile-overlay map view that supplies its base class with a TileCache built from the name "custom"
 * and the arguments 256 and 256. The base class adds it as the map's tile overlay once the Google
 * map is initialized.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.tiles.TileCache;

public class CustomTilesGoogleMapView extends TilesOverGoogleMapView {

    public CustomTilesGoogleMapView(Context context) {
        super(context);
    }

    public CustomTilesGoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTilesGoogleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TileProvider getTileProvider() {
        return new TileCache("custom", 256, 256);
    }
}

/*
 * Tile-overlay map view that supplies its base class with a TileCache built from the name "gis"
 * and the arguments 256 and 256. The base class adds it as the map's tile overlay once the Google
 * map is initialized.
 */
package ru.zenrenix.taxophone.view.view.map.maps;

import android.content.Context;
import android.util.AttributeSet;

import com.google.android.gms.maps.model.TileProvider;

import ru.zenrenix.taxophone.tiles.TileCache;

public class DoubleGisGoogleMapView extends TilesOverGoogleMapView {

    public DoubleGisGoogleMapView(Context context) {
        super(context);
    }

    public DoubleGisGoogleMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DoubleGisGoogleMapView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected TileProvider getTileProvider() {
        return new TileCache("gis", 256, 256);
    }
}

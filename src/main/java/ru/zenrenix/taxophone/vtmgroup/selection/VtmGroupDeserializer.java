/*
 * Builds a VtmGeoObject from JSON for Gson. Id, name and visible are required: when one is
 * missing, its getter call fails and the exception leaves deserialize. Position and polygon are
 * optional, and any parse failure in either yields null for that part instead of failing the whole
 * object.
 */
package ru.zenrenix.taxophone.vtmgroup.selection;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;
import ru.zenrenix.taxophone.utils.geo.shapes.GeoPoint;
import ru.zenrenix.taxophone.utils.geo.shapes.GeoPolygon;

class VtmGroupDeserializer implements JsonDeserializer<VtmGeoObject> {

    /**
     * Missing fields default to 0, e.g. {"latitude":55.7} gives (55.7, 0, 0); a JSON null or a
     * non-numeric string is caught and gives null coordinates.
     */
    private VtmGeoObject.Coordinates parseArea(JsonObject jsonObject) {
        try {
            VtmGeoObject.Coordinates coordinates;
            JsonElement latitude = jsonObject.get("latitude");
            JsonElement longitude = jsonObject.get("longitude");
            JsonElement radius = jsonObject.get("radius");
            coordinates = new VtmGeoObject.Coordinates(
                    latitude != null ? latitude.getAsDouble() : 0,
                    longitude != null ? longitude.getAsDouble() : 0,
                    radius != null ? radius.getAsInt() : 0
            );
            return coordinates;
        } catch (JsonParseException | NullPointerException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            return null;
        }
    }

    /**
     * A missing "ranges" array throws NullPointerException on size() and is caught, giving null.
     * One entry without "lat" or "lon" also drops the whole polygon, not only that point.
     */
    private GeoPolygon parseRanges(JsonArray jsonRanges) {
        try {
            GeoPoint[] points = new GeoPoint[jsonRanges.size()];
            for (int i = 0; i < jsonRanges.size(); i++) {
                // Points keep the array order, so the polygon's vertex order is the order the
                // server sent.
                JsonObject jsonObject = jsonRanges.get(i).getAsJsonObject();
                double lat = jsonObject.get("lat").getAsDouble();
                double lon = jsonObject.get("lon").getAsDouble();
                GeoPoint point = new GeoPoint(lat, lon);
                points[i] = point;
            }
            return new GeoPolygon(points);
        } catch (JsonParseException | NullPointerException | IllegalStateException | UnsupportedOperationException | NumberFormatException e) {
            return null;
        }
    }

    @Override
    public VtmGeoObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        JsonObject jsonObject = json.getAsJsonObject();
        VtmGeoObject geoObject = new VtmGeoObject();
        geoObject.setId(jsonObject.get("id").getAsInt());
        geoObject.setName(jsonObject.get("name").getAsString());
        geoObject.setVisible(jsonObject.get("visible").getAsBoolean());
        geoObject.setPosition(parseArea(jsonObject));
        geoObject.setGeoType(parseRanges(jsonObject.getAsJsonArray("ranges")));
        return geoObject;
    }
}

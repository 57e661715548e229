/*
 * Resolves a map point to an address and tests whether a point lies near the current map centre.
 * reverseGeocode sends the point to YandexApiClient and lets a shared GeoObjectParser turn only
 * the first result into a one-element list, or an empty list when the request or the parsing
 * fails. isInsideMapView reads the centre from MapConfig and the box size from CrewMapState, apart
 * from the geocoding path.
 */
package ru.zenrenix.taxophone.geo.yandex;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexApiClient;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.map.MapConfig;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

public class YandexReverseGeocoder {

    private static GeoObjectParser parser = new GeoObjectParser();

    public static ArrayList<SuggestedAddress> reverseGeocode(GeoPoint point) {
        JsonElement response = requestReverseGeocode(point);
        return parser.parseFirstResult(response);
    }

    private static JsonElement requestReverseGeocode(GeoPoint point) {
        // Longitude comes first: a point at latitude 55.75 and longitude 37.62 becomes
        // "37.62,55.75", the same order parsePoint reads back.
        String mask = point.getLongitude() + "," + point.getLatitude();
        Response<JsonObject> response = YandexApiClient.getInstance().forwardGeocode(mask);

        if (response == null || response.body() == null || !response.isSuccessful()) {
            Logger.getInstance().debugWithTag(YandexReverseGeocoder.class, "yandex api", "response is null");
            return null;
        }
        return response.body();
    }

    /**
     * Builds a box of the centre plus or minus the CrewMapState latitude and longitude and checks
     * whether the point lies strictly inside it. A point on an edge, an invalid point or a missing
     * centre gives false. With centre (55.0, 37.0) and values 0.5 and 1.0, latitudes between 54.5
     * and 55.5 and longitudes between 36.0 and 38.0, both exclusive, pass.
     */
    public static boolean isInsideMapView(GeoPoint point) {

        boolean isInsideMapView = false;

        if ((point == null) || !point.isValid()) {
            return isInsideMapView;
        }

        MapGeoPosition mapCenter = MapConfig.getInstance().getMapCenter();

        if ((mapCenter == null) || !mapCenter.hasCoordinates()) {
            return isInsideMapView;
        }

        double mapCircleRadiusLatitude = CrewMapState.getInstance().getLatitude();
        double mapCircleRadiusLongitude = CrewMapState.getInstance().getLongitude();

        // top - north, right - east, bottom - south, left - west
        double topBorderLatitude = mapCenter.getLatitude() + mapCircleRadiusLatitude;
        double bottomBorderLatitude = mapCenter.getLatitude() - mapCircleRadiusLatitude;
        double leftBorderLongitute = mapCenter.getLongitude() - mapCircleRadiusLongitude;
        double right = mapCenter.getLongitude() + mapCircleRadiusLongitude;

        double locationLatitude = point.getLatitude();
        double locationLongitude = point.getLongitude();

        if (locationLatitude < topBorderLatitude && locationLatitude > bottomBorderLatitude) {
            if (locationLongitude > leftBorderLongitute && locationLongitude < right) {
                isInsideMapView = true;
            }
        }

        return isInsideMapView;
    }
}

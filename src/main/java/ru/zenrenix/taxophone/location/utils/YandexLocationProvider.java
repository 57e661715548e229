/*
 * Asks a remote locator service for the device position based on nearby cells and Wi-Fi networks.
 * requestLocation builds the request with CellWifiLocatorRequest, sends it through fetchLocation
 * and parses the reply's "position" object into a Location.
 */
package ru.zenrenix.taxophone.location.utils;

import android.location.Location;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.yandex.YandexApiClient;
import ru.zenrenix.taxophone.geo.yandex.YandexReverseGeocoder;
import ru.zenrenix.taxophone.logging2.Logger;

public class YandexLocationProvider {

    /**
     * Blocks for the network call on the caller's thread; a null response, a null body or an
     * unsuccessful status gives null.
     */
    public static Location fetchLocation(JsonObject request) {
        Response<JsonObject> response = YandexApiClient.getInstance().locate(request);
        if (response == null || response.body() == null || !response.isSuccessful()) {
            Logger.getInstance().debugWithTag(YandexReverseGeocoder.class, "yandex api", "response is null");
            return null;
        }
        return parseLocation(response.body());
    }

    private static Location parseLocation(JsonObject jsonObject) {
        if (jsonObject == null) return null;

        JsonElement positionElement = jsonObject.get("position");
        if (positionElement == null || positionElement.isJsonNull()) return null;
        JsonObject position = positionElement.getAsJsonObject();

        JsonElement lat = position.get("latitude");
        JsonElement lng = position.get("longitude");
        JsonElement alt = position.get("altitude");

        // Latitude and longitude are required, while altitude is optional and set only when
        // present.
        if (lat == null || lng == null || lat.isJsonNull() || lng.isJsonNull())
            return null;

        Location location = new Location("");
        location.setLatitude(lat.getAsDouble());
        location.setLongitude(lng.getAsDouble());

        if(alt != null && !alt.isJsonNull()){
            location.setAltitude(alt.getAsDouble());
        }

        return location;
    }

    /**
     * Получить местоположение от Яндекс.Локатора
     * @return пустой Location, если не удалось получить координаты
     */
    public static Single<Location> requestLocation(androidx.appcompat.app.AppCompatActivity activity){
        // The work runs at subscription. Exceptions from building the request, such as a missing
        // permission or an empty cell, become the Single's error rather than an empty Location.
        return Single.fromCallable(() -> {
            JsonObject request = CellWifiLocatorRequest.buildLocatorRequest(activity);
            Location location = fetchLocation(request);

            return location != null ? location : new Location("");
        });
    }
}

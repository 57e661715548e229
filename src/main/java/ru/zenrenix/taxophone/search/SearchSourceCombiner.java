package ru.zenrenix.taxophone.search;

import android.os.SystemClock;

import java.util.ArrayList;

import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.c.m.d.doublegis.DoubleGisNearbySearch;
import ru.zenrenix.taxophone.core.geo.search.geoservice.GeoServiceReverseGeocoder;
import ru.zenrenix.taxophone.address.db.NearbyAddresses;
import ru.zenrenix.taxophone.core.geo.search.server.ServerGeocoder;
import ru.zenrenix.taxophone.geo.yandex.YandexReverseGeocoder;

/**
 * Комбинирует источники поиска адресов по координатам:
 * объединяет результаты двух источников или обращается ко второму,
 * если первый ничего не нашёл.
 */
class SearchSourceCombiner {

    /** Объединяет результаты localSearch и serverSearch. */
    ArrayList<SuggestedAddress> localAndServerSearch(GeoPoint point, double radius) {
        // Local results come first, and server results are appended even when local results were
        // found.
        ArrayList<SuggestedAddress> addresses = localSearch(point, radius);
        addresses.addAll(serverSearch(point));
        // Re-sorts the merged list, because each source was sorted only within itself.
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Ищет через localSearch, а при пустом результате — через doubleGisSearch. */
    ArrayList<SuggestedAddress> localOrGisSearch(GeoPoint point, double localRadius, double gisRadius) {
        ArrayList<SuggestedAddress> addresses = localSearch(point, localRadius);
        // 2GIS is queried only when the local search returns nothing, using its own radius.
        if (addresses.isEmpty())
            addresses.addAll(doubleGisSearch(point, gisRadius));
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Ищет через localSearch, при пустом результате — через serverSearch. */
    ArrayList<SuggestedAddress> localOrServerSearch(GeoPoint point, double radius) {
        ArrayList<SuggestedAddress> addresses = localSearch(point, radius);
        // serverSearch takes no radius, so the radius is used only by the local step.
        if (addresses.isEmpty()) addresses.addAll(serverSearch(point));
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Ищет через ServerGeocoder с обоими включёнными флагами. */
    ArrayList<SuggestedAddress> localAndYandexSearch(GeoPoint point, double radius) {
        // A single ServerGeocoder call with both flags set, not two separate searches merged here.
        ArrayList<SuggestedAddress> addresses = ServerGeocoder.findAddresses(point, radius, true, true);
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Объединяет результаты yandexSearch и serverSearch. */
    ArrayList<SuggestedAddress> yandexAndServerSearch(GeoPoint point, double radius) {
        ArrayList<SuggestedAddress> addresses = yandexSearch(point, radius);
        // Appends serverSearch results even when Yandex results were found; serverSearch can add a
        // one-second sleep for points outside the map view.
        addresses.addAll(serverSearch(point));
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Ищет через yandexSearch, а при пустом результате — через doubleGisSearch. */
    ArrayList<SuggestedAddress> yandexOrGisSearch(GeoPoint point, double yandexRadius, double gisRadius) {
        ArrayList<SuggestedAddress> addresses = yandexSearch(point, yandexRadius);
        if (addresses.isEmpty()) addresses.addAll(doubleGisSearch(point, gisRadius));
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Ищет через yandexSearch, при пустом результате — через serverSearch. */
    ArrayList<SuggestedAddress> yandexOrServerSearch(GeoPoint point, double radius) {
        ArrayList<SuggestedAddress> addresses = yandexSearch(point, radius);
        if (addresses.isEmpty()) addresses.addAll(serverSearch(point));
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Объединяет результаты geoServiceSearch и поиска, как в googleSearch. */
    ArrayList<SuggestedAddress> geoServiceAndGoogleSearch(GeoPoint point, double geoRadius, double googleRadius) {
        ArrayList<SuggestedAddress> addresses = geoServiceSearch(point, geoRadius);
        // Server results go through the null and empty check before they are merged; the
        // geoService list holds at most one element.
        ArrayList<SuggestedAddress> googleResults = ServerGeocoder.findAddresses(point, googleRadius, true, false);
        if (googleResults != null && !googleResults.isEmpty()) addresses.addAll(googleResults);
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Объединяет результаты geoServiceSearch и yandexSearch. */
    ArrayList<SuggestedAddress> geoServiceAndServerSearch(GeoPoint point, double geoRadius, double serverRadius) {
        ArrayList<SuggestedAddress> addresses = geoServiceSearch(point, geoRadius);
        // Despite its name, this method merges yandexSearch results, using serverRadius as the
        // radius.
        ArrayList<SuggestedAddress> yandexResults = yandexSearch(point, serverRadius);
        if (yandexResults != null && !yandexResults.isEmpty()) addresses.addAll(yandexResults);
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Объединяет результаты geoServiceSearch и serverSearch. */
    ArrayList<SuggestedAddress> geoServiceAndYandexSearch(GeoPoint point, double radius) {
        ArrayList<SuggestedAddress> addresses = geoServiceSearch(point, radius);
        // Despite its name, this method merges serverSearch results, which ignore the radius.
        ArrayList<SuggestedAddress> serverResults = serverSearch(point);
        if (serverResults != null && !serverResults.isEmpty()) addresses.addAll(serverResults);
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Ищет через geoServiceSearch, при пустом результате — как в googleSearch. */
    ArrayList<SuggestedAddress> geoServiceOrGoogleSearch(GeoPoint point, double geoRadius, double googleRadius) {
        ArrayList<SuggestedAddress> addresses = geoServiceSearch(point, geoRadius);
        // The fallback runs only when geoServiceSearch finds no address.
        if (addresses.isEmpty()) addresses.addAll(ServerGeocoder.findAddresses(point, googleRadius, true, false));
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    /** Ищет через geoServiceSearch, при пустом результате — через serverSearch. */
    ArrayList<SuggestedAddress> geoServiceOrYandexSearch(GeoPoint point, double radius) {
        ArrayList<SuggestedAddress> addresses = geoServiceSearch(point, radius);
        // The fallback runs only when geoServiceSearch finds no address.
        if (addresses.isEmpty()) addresses.addAll(serverSearch(point));
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    ArrayList<SuggestedAddress> doubleGisSearch(GeoPoint point, double radius) {
        // Passes a single "longitude,latitude" point as the box, longitude first; swapping the
        // order would search a different place.
        String bbox = point.getLongitude() + "," + point.getLatitude();
        String fields = "items.address,items.adm_div,items.geometry.selection";
        String types = "attraction,building,poi,street,gate,parking";
        // The literal "1" and the field and type lists are passed through unchanged to
        // DoubleGisNearbySearch; the key is read from settings on every call.
        ArrayList<SuggestedAddress> addresses = DoubleGisNearbySearch.search(
                bbox, radius, fields, types, "1", SearchSettings.twoGisApiKey());
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    ArrayList<SuggestedAddress> googleSearch(GeoPoint point, double radius) {
        // The same ServerGeocoder call as the second step of geoServiceAndGoogleSearch and
        // geoServiceOrGoogleSearch, which inline it instead of calling this method.
        ArrayList<SuggestedAddress> addresses = ServerGeocoder.findAddresses(point, radius, true, false);
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    ArrayList<SuggestedAddress> localSearch(GeoPoint point, double radius) {
        // Uses the application instance as the context for the nearby-address lookup.
        ArrayList<SuggestedAddress> addresses = NearbyAddresses.findNearby(point, radius, TaxophoneApplication.instance());
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    ArrayList<SuggestedAddress> yandexSearch(GeoPoint point, double radius) {
        // The flag pair (false, true) is what separates this from googleSearch (true, false) and
        // localAndYandexSearch (true, true).
        ArrayList<SuggestedAddress> addresses = ServerGeocoder.findAddresses(point, radius, false, true);
        AddressFilter.sortByDistance(point, addresses);
        return addresses;
    }

    ArrayList<SuggestedAddress> geoServiceSearch(GeoPoint point, double radius) {
        // The radius is truncated to whole units by the int cast, so 150.9 is passed as 150.
        final SuggestedAddress suggestedAddress = GeoServiceReverseGeocoder.reverseGeocode(point, (int) radius);
        // Returns a one-element list holding the address from reverseGeocode, or an empty list
        // when none is found, so the "or" combinations built on it can fall back.
        return new ArrayList<SuggestedAddress>() {{
            if (suggestedAddress != null) add(suggestedAddress);
        }};
    }

    ArrayList<SuggestedAddress> serverSearch(GeoPoint point) {
        // Yandex reverse geocoding is only called for points that
        // YandexReverseGeocoder.isInsideMapView accepts.
        if (YandexReverseGeocoder.isInsideMapView(point)) {
            ArrayList<SuggestedAddress> addresses = YandexReverseGeocoder.reverseGeocode(point);
            AddressFilter.sortByDistance(point, addresses);
            return addresses;
        }
        else {
            // Точку не проверить: выжидаем секунду и возвращаем пустой список
            SystemClock.sleep(1000);
            return new ArrayList<>();
        }
    }
}

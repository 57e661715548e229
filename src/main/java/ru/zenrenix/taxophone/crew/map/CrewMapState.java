/*
 * Holds the shared state of the crew map: visibility, readiness, the location flag, the loading
 * flag and the current query, plus the resources of a pending lookup, which are one in-flight HTTP
 * call and a list of open database cursors. `cancel` releases these resources together. The two
 * lookup methods wrap `GeocodingSearchManager` searches in a `Single`, so each search runs only
 * when the `Single` is subscribed. The remaining getters read `SearchSettings`,
 * `GeocodingSearchManager` and `OrderManager` on every call and keep no copy of their values.
 */
package ru.zenrenix.taxophone.crew.map;

import android.database.Cursor;
import android.text.TextUtils;

import com.google.android.gms.maps.model.LatLng;
import com.google.gson.JsonObject;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;

import ru.zenrenix.taxophone.address.AddressParts;
import ru.zenrenix.taxophone.address.GeoPoint;
import ru.zenrenix.taxophone.address.SuggestedAddress;
import ru.zenrenix.taxophone.search.GeocodingSearchManager;
import ru.zenrenix.taxophone.search.OrderDistanceChecker;
import ru.zenrenix.taxophone.search.SearchSettings;
import ru.zenrenix.taxophone.search.SearchSourceProvider.SourceType;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.view.view.order.model.AddressSelectionType;

public class CrewMapState {

    /**
     * Created on the first `getInstance` call and then shared by every caller.
     */
    private static CrewMapState instance;
    /**
     * Starts as true, while the other flags start as false.
     */
    private boolean visible = true;
    private boolean hasLocation;
    /**
     * Stays null until the first non-null cursor is added.
     */
    private List<Cursor> cursors;
    private boolean loading;
    private boolean ready;
    private String query;
    private Call<JsonObject> request;

    public static CrewMapState getInstance() {
        if (instance == null) {
            instance = new CrewMapState();
        }
        return instance;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public void setHasLocation(boolean hasLocation) {
        this.hasLocation = hasLocation;
    }

    /**
     * The text search does not start here; it runs once per subscription, so subscribing twice
     * searches twice.
     */
    public Single<ArrayList<SuggestedAddress>> loadCrews(String query,
                                                    AddressParts parts,
                                                    AddressSelectionType addressType) {
        return Single.fromCallable(() -> GeocodingSearchManager.getInstance().searchByText(query, parts, addressType));
    }

    public Single<ArrayList<SuggestedAddress>> loadCrewsByQuery(GeoPoint point) {

        return Single.fromCallable(() -> GeocodingSearchManager.getInstance().searchByLocation(point));
    }

    /**
     * A null cursor is ignored. The list is created on first use so that `cancel` has nothing to
     * walk until a cursor exists.
     */
    public void addCursor(Cursor cursor) {
        if (cursor != null) {
            if (cursors == null) {
                cursors = new ArrayList<>();
            }
            cursors.add(cursor);
        }
    }

    /**
     * Returns false only while a route is active and the draft already holds a non-empty address;
     * every other case returns true.
     */
    public boolean isLocationAllowed() {
        boolean hasActiveOrderDraft = OrderManager.getInstance().isRouteActive();
        if (hasActiveOrderDraft) {
            AddressBeforeCreating address = OrderManager.getInstance().getOrderDraft().getAddress();
            return address == null || address.isEmpty();
        }
        return true;
    }

    /**
     * Cancels the pending call and closes the tracked cursors. Either step may have nothing to do.
     */
    public void cancel() {
        if (request != null) {
            request.cancel();
            request = null;
        }
        if (cursors != null && !cursors.isEmpty()) {
            for (Cursor cursor : cursors) {
                // Errors from `close` are swallowed so that one failing cursor does not stop the
                // rest from closing.
                try {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                } catch (Throwable ignored) {
                }
            }
            // Clearing the list keeps closed cursors from being closed again on the next cancel.
            cursors.clear();
        }
    }

    public double getLatitude() {
        return SearchSettings.yandexLatOffset();
    }

    public double getLongitude() {
        return SearchSettings.yandexLonOffset();
    }

    public SourceType getProvider() {
        return GeocodingSearchManager.getInstance().getSourceType();
    }

    public String getQuery() {
        return query;
    }

    public String getCity() {
        return SearchSettings.getServerAddress();
    }

    public String getLocality() {
        return SearchSettings.yandexSearchApiKey();
    }

    /**
     * Longitude comes first: 37.6 and 55.7 give "37.6,55.7".
     */
    public String getCoordinates() {
        return SearchSettings.mapLongitude() + "," + SearchSettings.mapLatitude();
    }

    public String getLngLatString() {
        return getLongitude() + "," + getLatitude();
    }

    public boolean isLoading() {
        return loading;
    }

    /**
     * An empty or null value from `getCity` returns false before the provider is read. Otherwise
     * the source type must be one of the three `TAXI_MASTER` variants, and direct-to-server
     * geocoding must also be on.
     */
    public boolean isZenreNixProvider() {
        if (TextUtils.isEmpty(getCity())) {
            return false;
        }
        SourceType type = getProvider();
        return (type.equals(SourceType.TAXI_MASTER) ||
                type.equals(SourceType.TAXI_MASTER_AND_YANDEX) ||
                type.equals(SourceType.TAXI_MASTER_THEN_YANDEX)) &&
                SearchSettings.isGeocodingDirectToServer();
    }

    public boolean isInServiceArea(LatLng latLng) {
        return OrderDistanceChecker.isFarFromOrder(latLng);
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean hasLocationFlag() {
        return hasLocation;
    }

    public boolean isCoordinatesValid() {
        return SearchSettings.isSendPreferredLanguage();
    }

    /**
     * Only stops tracking the cursor. It is not closed, so the caller must close it.
     */
    public void removeCursor(Cursor cursor) {
        if (cursor != null && cursors != null && !cursors.isEmpty()) {
            cursors.remove(cursor);
        }
    }

    /**
     * The address request in flight, null when none.
     */
    public Call<JsonObject> getActiveRequest() {
        return request;
    }

    public void setRequest(Call<JsonObject> request) {
        this.request = request;
    }

    public void setQuery(String query) {
        this.query = query;
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

}

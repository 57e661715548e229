/*
 * Performs blocking HTTP calls for road events through TaxophoneApiClient and turns the JSON
 * replies into domain objects or exceptions. Each method checks the HTTP status, a non-null body
 * and the body's numeric "code", and treats only 0 as success. The load methods then read an array
 * under "data", let Gson build DTOs and wrap each non-null DTO in a RoadEvent or
 * RoadEventTypeItem. The repository runs these calls inside RxJava fromCallable or map, so a
 * thrown exception becomes a stream error.
 */
package ru.zenrenix.taxophone.c.b.roadevents.api;

import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.api.zenrenix.TaxophoneApiClient;
import ru.zenrenix.taxophone.roadevent.RoadEvent;
import ru.zenrenix.taxophone.roadevent.RoadEventDto;
import ru.zenrenix.taxophone.roadevent.RoadEventRequest;
import ru.zenrenix.taxophone.roadevent.RoadEventType;
import ru.zenrenix.taxophone.roadevent.RoadEventTypeItem;

public class RoadEventApi {
    /**
     * Returns true only for code 0, and every other outcome is thrown. The request is mapped and
     * validated first, so an invalid request fails before any network call.
     */
    public static boolean sendRoadEvent(RoadEventRequest roadEventRequest, String jwtToken, String vtmGroup) throws JsonParseException, IllegalStateException, IOException {
        JsonObject params = RoadEventMapper.toJsonObject(roadEventRequest);
        Response<JsonObject> response = TaxophoneApiClient.getInstance().createRoadEvent(jwtToken, vtmGroup, params);
        // A null response and a non-2xx status both end in the same IOException.
        if (response == null || !response.isSuccessful()) {
            throw new IOException("unsuccessful request");
        }
        JsonObject jsonObject = response.body();
        if (jsonObject == null) {
            throw new IOException("request body = null");
        }
        // If the body has no "code" member, get returns null and this line throws a
        // NullPointerException instead of one of the declared exceptions.
        int code = jsonObject.get("code").getAsInt();
        if (code == 0) {
            return true;
        }
        // Codes 127 and 128 get their own IllegalStateException messages so callers can tell them
        // apart from IOException failures. Any other nonzero code falls through to IOException.
        if (code == 127) {
            throw new IllegalStateException("road events not used");
        }
        if (code == 128) {
            throw new IllegalStateException("road type not found");
        }
        throw new IOException("unsuccessful request");
    }

    public static List<RoadEventTypeItem> loadEventTypes(String jwtToken, String vtmGroup) throws IOException, IllegalArgumentException {
        // Checked before any request, so a null or empty token fails at once with
        // IllegalArgumentException.
        if (TextUtils.isEmpty(jwtToken)) {
            throw new IllegalArgumentException("authorized users only");
        }
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchRoadEventTypes(jwtToken, vtmGroup);
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null) {
                throw new IOException("request body = null");
            }
            int code = jsonObject.get("code").getAsInt();
            if (code == 0) {
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                JsonElement roadEventTypeResponse = data.get("road_event_types");
                // A missing road_event_types key gives null and this call throws, while a
                // non-array value makes getAsJsonArray throw IllegalStateException.
                JsonArray eventTypes = roadEventTypeResponse.getAsJsonArray();
                // skip final, transient and static fields
                ArrayList<RoadEventType> list = (ArrayList) new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().fromJson(eventTypes, new TypeToken<ArrayList<RoadEventType>>() {
                }.getType());
                // Null entries in the parsed array are dropped, and a null or empty array yields
                // an empty list.
                return toEventTypes(list);
            }
            throw new IOException("unsuccessful request");
        }
        throw new IOException("unsuccessful request");
    }

    public static List<RoadEvent> loadRoadEvents(String jwtToken, String vtmGroup) throws IOException, IllegalArgumentException {
        if (TextUtils.isEmpty(jwtToken)) {
            throw new IllegalArgumentException("authorized users only");
        }
        Response<JsonObject> response = TaxophoneApiClient.getInstance().fetchRoadEvents(jwtToken, vtmGroup);
        if (response != null && response.isSuccessful()) {
            JsonObject jsonObject = response.body();
            if (jsonObject == null) {
                throw new IOException("request body = null");
            }
            int code = jsonObject.get("code").getAsInt();
            // Same flow as loadEventTypes, except it reads the road_events array and builds
            // RoadEvent objects.
            if (code == 0) {
                JsonObject data = jsonObject.get("data").getAsJsonObject();
                JsonElement roadEventsResponse = data.get("road_events");
                JsonArray roadEventsJsonArray = roadEventsResponse.getAsJsonArray();
                // skip final, transient and static fields
                ArrayList<RoadEventDto> list = (ArrayList) new GsonBuilder().excludeFieldsWithModifiers(16, 128, 8).create().fromJson(roadEventsJsonArray, new TypeToken<ArrayList<RoadEventDto>>() {
                }.getType());
                return toRoadEvents(list);
            }
            throw new IOException("unsuccessful request");
        }
        throw new IOException("unsuccessful request");
    }

    /**
     * Always returns a new list, possibly empty, and never null.
     */
    private static List<RoadEvent> toRoadEvents(ArrayList<RoadEventDto> dtos) {
        List<RoadEvent> events = new ArrayList<>();
        if (dtos != null && !dtos.isEmpty()) {
            for (RoadEventDto dto : dtos) {
                if (dto != null) {
                    RoadEvent event = new RoadEvent(dto);
                    events.add(event);
                }
            }
        }
        return events;
    }

    private static List<RoadEventTypeItem> toEventTypes(ArrayList<RoadEventType> types) {
        List<RoadEventTypeItem> typeItems = new ArrayList<>();
        if (types != null && !types.isEmpty()) {
            for (RoadEventType type : types) {
                if (type != null) {
                    RoadEventTypeItem typeItem = new RoadEventTypeItem(type);
                    typeItems.add(typeItem);
                }
            }
        }
        return typeItems;
    }
}

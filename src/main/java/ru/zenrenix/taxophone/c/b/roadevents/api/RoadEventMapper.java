/*
 * Validates a RoadEventRequest against the event types cached in RoadEventRepository and converts
 * it into a Gson JsonObject for sending. It also filters loaded events down to those active now.
 * toJsonObject needs loadEventTypes to have filled the repository first.
 */
package ru.zenrenix.taxophone.c.b.roadevents.api;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.c.b.roadevents.RoadEventRepository;
import ru.zenrenix.taxophone.roadevent.RoadEvent;
import ru.zenrenix.taxophone.roadevent.RoadEventRequest;
import ru.zenrenix.taxophone.roadevent.RoadEventTypeItem;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.utils.DateUtils;

public class RoadEventMapper {
    static JsonObject toJsonObject(RoadEventRequest object) throws JsonParseException, IllegalArgumentException {
        if (object == null) {
            throw new IllegalArgumentException("object for creating road event is null");
        }
        List<RoadEventTypeItem> roadEventTypes = RoadEventRepository.getInstance().getEventTypes();
        boolean isExistEventType = false;
        // With no loaded types nothing can be checked, so an empty or missing list rejects the
        // request with the same message as an unknown type id.
        if (roadEventTypes == null || roadEventTypes.isEmpty()) {
            throw new IllegalArgumentException("event types list error");
        }
        Iterator<RoadEventTypeItem> it = roadEventTypes.iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            RoadEventTypeItem roadEventType = it.next();
            // The loop stops at the first type whose id equals the request's type id and skips
            // null entries.
            if (roadEventType != null && roadEventType.getId() == object.getRoadEventTypeId()) {
                isExistEventType = true;
                break;
            }
        }
        if (!isExistEventType) {
            throw new IllegalArgumentException("event types list error");
        }
        if (!object.isValid()) {
            throw new IllegalArgumentException("event coordinates not exists");
        }
        // The request is serialized with Gson and parsed back, which yields the JsonObject tree
        // the API client sends as the body.
        String json = new Gson().toJson(object);
        try {
            JsonParser parser = new JsonParser();
            return (JsonObject) parser.parse(json);
        } catch (JsonParseException e) {
            Logger.getInstance().logException(e);
            throw new IllegalStateException("road event param error");
        }
    }

    public static List<RoadEvent> filterActive(List<RoadEvent> all) {
        List<RoadEvent> filtered = new ArrayList<>();
        for (RoadEvent roadEvent : all) {
            // The current time is shifted by PreOrderTime's offset before the range check and is
            // recomputed for each event.
            if (roadEvent != null && DateUtils.isInRange(PreOrderTime.getInstance().addOffset(new Date()),
                    roadEvent.getStartTime(), roadEvent.getFinishTime())) {
                filtered.add(roadEvent);
            }
        }
        return filtered;
    }
}

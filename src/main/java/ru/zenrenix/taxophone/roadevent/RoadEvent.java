/*
 * Domain form of a server road event. The constructor resolves the type id through
 * RoadEventRepository, parses the time strings with DateUtils and wraps the coordinates in a
 * MapGeoPosition.
 */
package ru.zenrenix.taxophone.roadevent;

import android.text.TextUtils;

import java.util.Date;

import ru.zenrenix.taxophone.c.b.roadevents.RoadEventRepository;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.view.view.order.model.MapGeoPosition;

/**
 * Дорожное событие
 */
public class RoadEvent {

    private long id;
    private RoadEventTypeItem roadEventType;
    private Date startTime;
    private Date finishTime;
    private MapGeoPosition location;
    private String comment;

    /**
     * A null dto leaves every field at its default: id 0, and null type, times, location and
     * comment. An empty or missing time string leaves the matching Date null instead of parsing
     * it.
     */
    public RoadEvent(RoadEventDto dto) {
        if (dto != null) {
            id = dto.getId();
            roadEventType = RoadEventRepository.getInstance().getEventType(dto.getRoadEventTypeId());
            if (!TextUtils.isEmpty(dto.getStartTime())) {
                startTime = DateUtils.parseDateTime(dto.getStartTime());
            }
            if (!TextUtils.isEmpty(dto.getFinishTime())) {
                finishTime = DateUtils.parseDateTime(dto.getFinishTime());
            }
            location = new MapGeoPosition(dto.getLatitude(), dto.getLongitude());
            comment = dto.getComment();
        }
    }

    public String getComment() {
        return comment;
    }

    public Date getFinishTime() {
        return finishTime;
    }

    public long getId() {
        return id;
    }

    public MapGeoPosition getLocation() {
        return location;
    }

    public Date getStartTime() {
        return startTime;
    }

    public RoadEventTypeItem getRoadEventType() {
        return roadEventType;
    }
}

/*
 * Keeps road event state in one lazily created shared instance: cached event types, the currently
 * active events, an enabled flag and one pending request. The load and send methods build RxJava
 * sources that call RoadEventApi with the token and group name read at the moment the method is
 * called. The small Function classes then store the results back here. RoadEventMapper reads the
 * cached types when serializing, so loadEventTypes must succeed before sendPendingEvent can pass
 * validation.
 */
package ru.zenrenix.taxophone.c.b.roadevents;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.c.b.roadevents.api.RoadEventApi;
import ru.zenrenix.taxophone.c.b.roadevents.api.RoadEventMapper;
import ru.zenrenix.taxophone.c.b.roadevents.api.RoadEventSettings;
import ru.zenrenix.taxophone.roadevent.RoadEvent;
import ru.zenrenix.taxophone.roadevent.RoadEventRequest;
import ru.zenrenix.taxophone.roadevent.RoadEventTypeItem;

public class RoadEventRepository {
    private static RoadEventRepository instance;
    private List<RoadEventTypeItem> eventTypes;
    private List<RoadEvent> events;
    private boolean enabled;
    private RoadEventRequest pendingEvent;
    private RoadEventSettings settings = new RoadEventSettings();

    private RoadEventRepository() {
    }

    public static RoadEventRepository getInstance() {
        // The check outside the lock skips synchronization once the instance exists. The second
        // check stops two threads that both saw null from each creating an instance.
        if (instance == null) {
            synchronized (RoadEventRepository.class) {
                if (instance == null) {
                    instance = new RoadEventRepository();
                }
            }
        }
        return instance;
    }

    public Single<Boolean> sendPendingEvent() {
        final String jwtToken = AuthRepository.getInstance().getToken();
        final String groupId = VtmGroupManager.getInstance().getCheckedGroupName();
        // pendingEvent is read when the Single is subscribed, not when it is built, while the
        // token and group are captured now and reused on every resubscription.
        return Single.fromCallable(() -> RoadEventApi.sendRoadEvent(this.pendingEvent, jwtToken, groupId))
                .map(new ClearPendingEventFunction(this));
    }

    public List<RoadEvent> getEvents() {
        List<RoadEvent> list = this.events;
        // Never returns null. Before the first load it hands back a new empty list, and changes
        // made to that list are not kept.
        return list == null ? new ArrayList() : list;
    }

    public RoadEventRequest getPendingEvent() {
        return this.pendingEvent;
    }

    public RoadEventTypeItem getEventType(long id) {
        List<RoadEventTypeItem> list = this.eventTypes;
        if (list != null) {
            for (RoadEventTypeItem item : list) {
                if (item.getId() == id) {
                    return item;
                }
            }
        }
        // Null when types have not been loaded yet or when no item has this id.
        return null;
    }

    public List<RoadEventTypeItem> getEventTypes() {
        return this.eventTypes;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public boolean isRoadEventsUsed() {
        return this.settings.isRoadEventsUsed();
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void setPendingEvent(RoadEventRequest event) {
        this.pendingEvent = event;
    }

    // Reloads the road events immediately and then every 10 seconds
    public Flowable<List<RoadEvent>> loadEvents() {
        final String jwtToken = AuthRepository.getInstance().getToken();
        final String groupId = VtmGroupManager.getInstance().getCheckedGroupName();
        return Flowable.interval(0L, 10L, TimeUnit.SECONDS)
                .map(tick -> RoadEventApi.loadRoadEvents(jwtToken, groupId))
                .map(new RoadEventsSaveFunction(this));
    }

    public Single<List<RoadEventTypeItem>> loadEventTypes() {
        final String jwtToken = AuthRepository.getInstance().getToken();
        final String groupId = VtmGroupManager.getInstance().getCheckedGroupName();
        // The null check runs at call time, so once a load has stored types, later calls return
        // the cached list without a request.
        return this.eventTypes == null ? Single.fromCallable(() -> RoadEventApi.loadEventTypes(jwtToken, groupId))
                .map(new StoreEventTypesFunction(this)) : Single.just(this.eventTypes);
    }

    public List<RoadEventTypeItem> setEventTypes(List<RoadEventTypeItem> types) {
        this.eventTypes = types;
        return types;
    }

    public List<RoadEvent> setEvents(List<RoadEvent> events) {
        // Only events whose time window contains the adjusted current time are kept, so the same
        // server data can shrink between polls.
        this.events = RoadEventMapper.filterActive(events);
        return this.events;
    }

    public Boolean onRoadEventSent(Boolean isSent) {
        // A false result leaves the request in place so it can be sent again.
        if (isSent.booleanValue()) {
            this.pendingEvent = null;
        }
        return isSent;
    }
}

/*
 * Adapts RoadEventRepository.setEventTypes into an RxJava mapping step. loadEventTypes passes the
 * fetched list through it, so the repository caches the types and later calls skip the network.
 */
package ru.zenrenix.taxophone.c.b.roadevents;

import io.reactivex.functions.Function;

import java.util.List;

import ru.zenrenix.taxophone.roadevent.RoadEventTypeItem;

public final class StoreEventTypesFunction implements Function<List<RoadEventTypeItem>, List<RoadEventTypeItem>> {
    public final RoadEventRepository repository;

    public StoreEventTypesFunction(RoadEventRepository repository) {
        this.repository = repository;
    }

    @Override
    public final List<RoadEventTypeItem> apply(List<RoadEventTypeItem> it) {
        return this.repository.setEventTypes(it);
    }
}

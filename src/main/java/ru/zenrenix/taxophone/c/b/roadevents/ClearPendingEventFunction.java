/*
 * Adapts RoadEventRepository.onRoadEventSent into an RxJava mapping step, so sendPendingEvent's
 * result passes through it and the pending event is cleared when the result is true.
 */
package ru.zenrenix.taxophone.c.b.roadevents;

import io.reactivex.functions.Function;

public final class ClearPendingEventFunction implements Function<Boolean, Boolean> {
    public final RoadEventRepository repository;

    public ClearPendingEventFunction(RoadEventRepository repository) {
        this.repository = repository;
    }

    @Override
    public final Boolean apply(Boolean it) {
        return this.repository.onRoadEventSent(it);
    }
}

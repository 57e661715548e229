/*
 * Adapts RoadEventRepository.setEvents into an RxJava mapping step. In loadEvents each polled list
 * passes through it, is filtered to active events and stored, and the filtered list continues
 * downstream.
 */
package ru.zenrenix.taxophone.c.b.roadevents;

import io.reactivex.functions.Function;

import java.util.List;

import ru.zenrenix.taxophone.roadevent.RoadEvent;

public final class RoadEventsSaveFunction implements Function<List<RoadEvent>, List<RoadEvent>> {
    public final RoadEventRepository repository;

    public RoadEventsSaveFunction(RoadEventRepository repository) {
        this.repository = repository;
    }

    @Override
    public final List<RoadEvent> apply(List<RoadEvent> it) {
        return this.repository.setEvents(it);
    }
}

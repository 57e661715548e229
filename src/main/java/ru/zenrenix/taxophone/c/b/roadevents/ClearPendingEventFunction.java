package ru.zenrenix.taxophone.c.b.roadevents;

import g.a.s.f_2;

public final class ClearPendingEventFunction implements f_2<Boolean, Boolean> {
    public final RoadEventRepository repository;

    public ClearPendingEventFunction(RoadEventRepository repository) {
        this.repository = repository;
    }

    @Override
    public final Boolean apply(Boolean it) {
        return this.repository.onRoadEventSent(it);
    }
}

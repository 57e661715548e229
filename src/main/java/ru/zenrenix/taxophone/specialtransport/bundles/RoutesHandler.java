package ru.zenrenix.taxophone.specialtransport.bundles;

import g.a.s.f_2;

import java.util.List;

/**
 * Maps a loaded route list into the manager so it is cached before it reaches the subscriber.
 */
public final class RoutesHandler implements f_2 {
    public final SpecialTransportManager manager;

    public RoutesHandler(SpecialTransportManager manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object obj) {
        return this.manager.onRoutesLoaded((List) obj);
    }
}

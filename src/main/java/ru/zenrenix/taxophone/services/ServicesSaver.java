/*
 * Binds ServicesCache.saveServices into the RxJava map step of fetchServices.
 */
package ru.zenrenix.taxophone.services;

import io.reactivex.functions.Function;

import java.util.List;

// Stores each loaded list and passes it on unchanged
public final class ServicesSaver
implements Function {
    public final ServicesCache servicesCache;

    public ServicesSaver(ServicesCache servicesCache) {
        this.servicesCache = servicesCache;
    }

    @Override
    public final Object apply(Object object) {
        // A non-List item fails the cast with ClassCastException and ends the stream with an
        // error.
        List list = (List)object;
        this.servicesCache.saveServices(list);
        return list;
    }
}

package ru.zenrenix.taxophone.core.service;

import ru.zenrenix.taxophone.integration.IntegrationManager;

/**
 * State of the taxi service that decides whether the device location may be requested.
 */
public class ServiceStateManager {
    private static ServiceStateManager instance;

    private ServiceStateManager() {
    }

    public static ServiceStateManager getInstance() {
        if (instance == null) {
            synchronized (ServiceStateManager.class) {
                if (instance == null) {
                    instance = new ServiceStateManager();
                }
            }
        }
        return instance;
    }

    /**
     * Location requests are blocked while the integration says no location is needed.
     */
    public boolean isLocationRequestBlocked() {
        // Nothing is cached. Each call asks IntegrationManager again, so a change there applies to
        // the next location request.
        return IntegrationManager.getInstance().isLocationNotNeeded();
    }
}

package ru.zenrenix.taxophone.core.session;

import ru.zenrenix.taxophone.startup.AppDataSynchronizer;

/**
 * Ends the current user session before the app restarts from InitialActivity with another VTM
 * group: the order draft is submitted and the shared caches are cleared.
 */
public class SessionManager {
    private static SessionManager instance;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        if (instance == null) {
            synchronized (SessionManager.class) {
                if (instance == null) {
                    instance = new SessionManager();
                }
            }
        }
        return instance;
    }

    public void reset() {
        // This class holds no state. All submitting and clearing happens in
        // AppDataSynchronizer.onServerSwitch.
        AppDataSynchronizer.getInstance().onServerSwitch();
    }
}

package ru.zenrenix.taxophone.time;

import java.lang.reflect.Field;
import java.util.Date;

/**
 * The server time start-up loads (AppDataSynchronizer -> PreOrderTime.loadServerTimeOffset; its request is in
 * the native library), which the tracking screen's pre-order editor reads once attached.
 */
public final class LoadedServerTime {

    private LoadedServerTime() {
    }

    /**
     * Puts the current time into PreOrderTime's private preOrderTime field, so screens that read
     * the loaded server time find one without a start-up load.
     */
    public static void set() throws Exception {
        Field serverTime = PreOrderTime.class.getDeclaredField("preOrderTime");
        serverTime.setAccessible(true);
        serverTime.set(PreOrderTime.getInstance(), new Date());
    }
}

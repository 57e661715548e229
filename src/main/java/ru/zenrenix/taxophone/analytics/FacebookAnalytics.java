/*
 * Forwards order analytics to FacebookTracker; initFacebook must run first, and logOrderState
 * always reports the "finished" state.
 */
package ru.zenrenix.taxophone.analytics;

import ru.zenrenix.taxophone.analytics.facebook.FacebookTracker;

public class FacebookAnalytics {

    public static void initFacebook() {
        FacebookTracker.initSdk();
    }

    public static void logOrderState() {
        FacebookTracker.logOrderState("finished");
    }

    public static void logOrderCreate() {
        FacebookTracker.logOrderCreate();
    }

}

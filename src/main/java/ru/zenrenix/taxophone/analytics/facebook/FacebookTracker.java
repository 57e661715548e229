/*
 * Sends order events to Facebook App Events through one static logger that initSdk creates. Until
 * that logger exists, and while the Facebook SDK reports itself uninitialized, logOrderCreate and
 * logOrderState drop their events silently.
 */
package ru.zenrenix.taxophone.analytics.facebook;

import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;

public class FacebookTracker {

    /**
     * Reports events to the Facebook analytics service. Nothing is reported unless
     * facebook_app_id is set in the string resources and the SDK is initialized.
     */

    private static AppEventsLogger logger;

    /**
     * A logger is created only when the app id resource is non-empty and the SDK is already
     * initialized. If the SDK initializes later, this must be called again, and each call replaces
     * any earlier logger.
     */
    public static void initSdk() {
        if(TextUtils.isEmpty(TaxophoneApplication.instance().getString(R.string.facebook_app_id))) {
            // check for app id, return if not set
            return;
        }
        if(FacebookSdk.isInitialized()) {
            logger = AppEventsLogger.newLogger(TaxophoneApplication.instance());
        }
    }

    public static void logOrderCreate() {
        logEvent("Order_Create");
    }

    public static void logOrderState(String status) {
        Bundle params = new Bundle();
        params.putString("order_state", status);
        logEventWithBundle("OrderProcessing_State_Changed", params);
    }

    /**
     * Both guards are needed: the SDK must be initialized and initSdk must have created the
     * logger. Copying the field into a local reads it once, so the null check and the call use the
     * same instance.
     */
    private static void logEvent(String name) {
        if(FacebookSdk.isInitialized()) {
            AppEventsLogger logger = FacebookTracker.logger;
            if(logger != null) {
                logger.logEvent(name);
            }
        }
    }

    private static void logEventWithBundle(String name, Bundle params) {
        if(FacebookSdk.isInitialized()) {
            AppEventsLogger logger = FacebookTracker.logger;
            if(logger != null) {
                logger.logEvent(name, params);
            }
        }
    }
}

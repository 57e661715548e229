/*
 * Exposes the stored "sig" flag, false by default, as a static check.
 */
package ru.zenrenix.taxophone.provider.logging_provider.internal;

import androidx.annotation.Keep;

@Keep
public class LoggingHelper {
    public static boolean show() {
        return LoggingPreferences.isSigEnabled();
    }
}

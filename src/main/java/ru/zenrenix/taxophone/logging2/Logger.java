/*
 * Gates Android debug logging on a flag that LoggingPreferences reads on each call, so setEnabled
 * takes effect at once for every logging method. The request and response helpers build one line
 * from the call's text, body and headers, then write it under an upper-cased tag.
 * installRxErrorHandler picks RxJava's global error handler from the flag only when it runs, so a
 * later change to the flag does not swap the handler until it is called again.
 */
package ru.zenrenix.taxophone.logging2;

import android.util.Log;

import com.google.gson.JsonObject;

import io.reactivex.plugins.RxJavaPlugins;

import okhttp3.Request;

import okio.Buffer;

import java.io.IOException;
import java.util.List;

import retrofit2.Response;

import ru.zenrenix.taxophone.tracking.TrackingFacade;
import ru.zenrenix.taxophone.provider.logging_provider.internal.LoggingPreferences;

public class Logger {
    private static Logger instance;

    public static Logger getInstance() {
        if (instance == null) {
            instance = new Logger();
        }
        return instance;
    }

    /**
     * Gives only the element count, not the contents: null gives "null" and a list of three gives
     * "3".
     */
    public String formatList(List<?> list) {
        return list == null ? "null" : String.valueOf(list.size());
    }

    public boolean isEnabled() {
        return LoggingPreferences.isLoggingEnabled();
    }

    public void debug(Class<?> clazz, String msg) {
        if (isEnabled()) Log.d(clazz.getSimpleName(), msg);
    }

    public void debugWithTag(Class<?> clazz, String tag, String msg) {
        if (isEnabled()) Log.d(tag.toUpperCase(), clazz.getSimpleName() + ": " + msg);
    }

    public void logException(Throwable error) {
        if (isEnabled()) {
            // Wrapping the error prints a trace that starts at this call and lists the original
            // error as its cause.
            new Exception("Отловленная ошибка", error).printStackTrace();
        }
    }

    public void logRequest(Request request, String tag) {
        if (isEnabled() && request != null) {
            String msg = request.toString();
            if (request.body() != null) {
                try {
                    Buffer buffer = new Buffer();
                    // Copies the body into an in-memory buffer so it can be read as UTF-8 text; if
                    // writing fails, the line is logged without the body.
                    request.body().writeTo(buffer);
                    msg += " | " + buffer.readUtf8();
                } catch (IOException ignored) {}
            }
            if (request.headers() != null) {
                msg += " | Headers: " + request.headers().toString();
            }
            Log.d(tag.toUpperCase(), msg);
        }
    }

    public void logResponse(Response<JsonObject> response, String tag) {
        if (isEnabled() && response != null) {
            String msg = response.toString();
            if (response.body() != null) {
                msg += " | " + response.body();
            }
            Log.d(tag.toUpperCase(), msg);
        }
    }

    public void installRxErrorHandler() {
        if (isEnabled()) {
            RxJavaPlugins.setErrorHandler(this::logException);
        } else {
            RxJavaPlugins.setErrorHandler(TrackingFacade.getInstance()::trackError);
        }
    }

    public void setEnabled(boolean enabled) {
        LoggingPreferences.setLoggingEnabled(enabled);
    }
}

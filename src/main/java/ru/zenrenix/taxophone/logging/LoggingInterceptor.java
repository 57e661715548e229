/*
 * Logs each outgoing request under the tag given at construction, then passes it on unchanged.
 * Responses are not logged here.
 */
package ru.zenrenix.taxophone.logging;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

import ru.zenrenix.taxophone.logging2.Logger;

public class LoggingInterceptor implements Interceptor {

    private String tag;

    public LoggingInterceptor(String tag) {
        this.tag = tag;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        // Logging happens before proceed, so a request that later fails is still recorded.
        Logger.getInstance().logRequest(chain.request(), tag);
        return chain.proceed(request);
    }

}

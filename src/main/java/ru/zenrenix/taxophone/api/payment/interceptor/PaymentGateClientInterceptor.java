/*
 * Adds a client key header and a JSON content type to every request sent through an OkHttp client,
 * choosing the key from an optional boolean resource.
 */
package ru.zenrenix.taxophone.api.payment.interceptor;

import android.content.Context;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Interceptor;

import java.io.IOException;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class PaymentGateClientInterceptor implements Interceptor {
    // Picks the dev key when the optional "dev_server" bool resource exists and is true
    private String getClientKey() {
        String clientKey;
        Context instance = TaxophoneApplication.instance();
        // getIdentifier returns 0 for a missing resource, and && stops before getBoolean in that
        // case, so a build without the resource uses the second key.
        int resId = instance.getResources().getIdentifier("dev_server", "bool", instance.getPackageName());
        boolean isDev = resId != 0 && instance.getResources().getBoolean(resId);
        if (isDev) {
            clientKey = "YOUR_DEV_PAYMENT_GATE_CLIENT_KEY";
        } else {
            clientKey = "YOUR_PAYMENT_GATE_CLIENT_KEY";
        }
        return clientKey;
    }

    @Override
    public Response intercept(Interceptor.Chain chain) throws IOException {
        Request originRequest = chain.request();

        Request.Builder request = originRequest.newBuilder();
        // addHeader appends rather than replaces, so a request that already has either header ends
        // up with two values. The key lookup repeats on every request.
        request.addHeader("X-payment-gate-client", this.getClientKey());
        request.addHeader("Content-Type", "application/json");
        Request newRequest = request.build();

        return chain.proceed(newRequest);

    }
}

package ru.zenrenix.taxophone.api.payment.interceptor;

import android.content.Context;

import j.a0;
import j.c0;
import j.u;

import java.io.IOException;

import ru.zenrenix.taxophone.TaxophoneApplication;

public class PaymentGateClientInterceptor implements u {
    // Picks the dev key when the optional "dev_server" bool resource exists and is true
    private String getClientKey() {
        String clientKey;
        Context instance = TaxophoneApplication.instance();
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
    public c0 a(u.a chain) throws IOException {
        a0 originRequest = chain.request();

        a0.a request = originRequest.g();
        request.a("X-payment-gate-client", this.getClientKey());
        request.a("Content-Type", "application/json");
        a0 newRequest = request.b();

        return chain.c(newRequest);

    }
}

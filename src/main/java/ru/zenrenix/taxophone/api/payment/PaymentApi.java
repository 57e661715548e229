/*
 * Wraps the payment gate REST service in a lazily created singleton whose every method runs one
 * synchronous Retrofit call. The private constructor builds the HTTP client from app resources:
 * base URL, one timeout and two interceptors. Every public method follows the same path: build the
 * call, log the request, execute it on the caller's thread, log the response and return it. An
 * IOException or RuntimeException is logged and becomes null, so callers must treat null as "no
 * response at all". A non-2xx status is still returned as a Response. The application instance
 * must be available before the first getInstance, because the constructor reads its resources.
 */
package ru.zenrenix.taxophone.api.payment;

import android.content.Context;

import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.payment.interceptor.PaymentGateClientInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.interceptors.RequestIdInterceptor;
import ru.zenrenix.taxophone.logging2.Logger;

public class PaymentApi {
    /**
     * Created at most once by getInstance and never reset, so every caller shares one client and
     * connection pool.
     */
    private static PaymentApi instance;
    private final PaymentGateService paymentService;

    /**
     * Private, so getInstance is the only way to create the service. The base URL and timeout are
     * fixed for the life of the process.
     */
    private PaymentApi() {
        Context context = TaxophoneApplication.instance();

        OkHttpClient clientHttpClient = createClient();

        // Retrofit rejects a base URL that does not end in "/", so this resource must keep the
        // trailing slash or construction throws IllegalArgumentException.
        String baseUrl = context.getResources().getString(R.string.paymentServer);
        Retrofit retrofit = new Retrofit.Builder()
                .client(clientHttpClient)
                .addConverterFactory(GsonConverterFactory.create())
                .baseUrl(baseUrl)
                .build();

        paymentService = retrofit.create(PaymentGateService.class);
    }

    private OkHttpClient createClient() {
        int connTimeout = getConnectionTimeout();

        PaymentGateClientInterceptor paymentGateClientInterceptor = new PaymentGateClientInterceptor();
        RequestIdInterceptor requestIdInterceptor = new RequestIdInterceptor();

        OkHttpClient.Builder clientHttpBuilder = new OkHttpClient.Builder();
        // One value covers connect, write and read. For example, a resource of 10000 allows ten
        // seconds for each phase separately. The gate interceptor is added first, so it sees the
        // request before the request-id interceptor.
        clientHttpBuilder.connectTimeout(connTimeout, TimeUnit.MILLISECONDS)
                .writeTimeout(connTimeout, TimeUnit.MILLISECONDS)
                .readTimeout(connTimeout, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(true)
                .addInterceptor(paymentGateClientInterceptor)
                .addInterceptor(requestIdInterceptor);

        return clientHttpBuilder.build();
    }

    /**
     * The outer check skips the lock once the instance exists. The inner check stops a thread that
     * waited on the lock from building a second instance.
     */
    public static PaymentApi getInstance() {
        if (instance == null) {
            synchronized (PaymentApi.class) {
                if (instance == null) {
                    instance = new PaymentApi();
                }
            }
        }

        return instance;
    }

    /**
     * Read in milliseconds by createClient.
     */
    private int getConnectionTimeout() {
        Context context = TaxophoneApplication.instance();
        return context.getResources().getInteger(R.integer.check_connection_timeout);
    }


    public Response<JsonObject> confirmPayment(String id, String clientId, JsonObject body) {

        // The path id and the fixed "TaxoPhone" value come before clientId here.
        // createGpayTransaction passes clientId first.
        Call<JsonObject> call = paymentService.confirmPayment(id, "TaxoPhone", clientId, body);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            // execute blocks until the exchange ends or a timeout fires. On Android's main thread
            // the network access usually throws NetworkOnMainThreadException, a RuntimeException,
            // which the catch below turns into null.
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> createGpayTransaction(String clientId, JsonObject body) {
        Call<JsonObject> call = paymentService.createGpayTransaction(clientId, "TaxoPhone", body);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> deleteCard(String id, String requestId) {

        // Unlike most methods, this one sends no fixed "TaxoPhone" value. The caller supplies
        // requestId.
        Call<JsonObject> call = paymentService.deleteCard(id, requestId);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> deleteGpayTransaction(String id, String idempotencyKey) {
        // The idempotency key is passed through unchanged, so a retry that should match the first
        // attempt must reuse the same key.
        Call<JsonObject> call = paymentService.deleteGpayTransaction(id, "TaxoPhone", idempotencyKey);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> finishAuthorizeCard(String id, JsonObject body) {
        // Like deleteCard, getCards and startAuthorizeCard, this call passes no fixed "TaxoPhone"
        // value.
        Call<JsonObject> call = paymentService.finishAuthorizeCard(id, body);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> getAgreement(String id, String requestId) {
        // This method alone passes the fixed value "client" instead of "TaxoPhone".
        Call<JsonObject> call = paymentService.getAgreement(id, "client", requestId);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> getCards(String id, String requestId, String cursor) {
        // The cursor is forwarded unchanged, so paging through cards means calling again with the
        // cursor taken from the previous response.
        Call<JsonObject> call = paymentService.getCards(id, requestId, cursor);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> getPayment(String id, String requestId) {
        Call<JsonObject> call = paymentService.getPayment(id, "TaxoPhone", requestId);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> getPaymentByOrder(String id, String requestId) {
        // Same argument order as getPayment. The id here refers to an order.
        Call<JsonObject> call = paymentService.getPaymentByOrder(id, "TaxoPhone", requestId);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> orderCreationVerification(String id, String orderId, JsonObject body) {
        // orderCreationVerification and payForOrder take the same arguments and differ only in the
        // endpoint they call.
        Call<JsonObject> call = paymentService.orderCreationVerification(id, orderId, "TaxoPhone", body);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> payForOrder(String id, String orderId, JsonObject body) {
        Call<JsonObject> call = paymentService.payForOrder(id, orderId, "TaxoPhone", body);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> startAuthorizeCard(JsonObject body) {
        // The only method that takes just a body, with no id or request identifier.
        Call<JsonObject> call = paymentService.startAuthorizeCard(body);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    public Response<JsonObject> updateGpayTransaction(String id, String idempotencyKey, JsonObject body) {
        // Same key rule as deleteGpayTransaction: the caller owns the idempotency key and must
        // reuse it on retries.
        Call<JsonObject> call = paymentService.updateGpayTransaction(id, "TaxoPhone", idempotencyKey, body);
        Logger.getInstance().logRequest(call.request(), "payment api");
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "payment api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }
}

/*
 * Builds one lazily created client that holds two Retrofit services sharing one TLS and
 * interceptor setup, and wraps each server endpoint in a blocking method. getInstance runs init
 * before it publishes the object. init loads a CA certificate from raw resources into a
 * CertificateTrustManager, chains four interceptors, and creates apiService and
 * apiServiceSerializeNulls, which differ only in whether Gson writes null members. Every endpoint
 * method follows the same path: take a first argument from TaxophoneApiParamsKeeper, build a Call
 * on one of the services, execute it on the calling thread, log the response and return it. If
 * execution throws an IOException or RuntimeException, the method logs it and returns null
 * instead.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper;
import ru.zenrenix.taxophone.api.zenrenix.interceptors.AppHeadersInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.interceptors.ProxyUrlSelectionInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.interceptors.RequestIdInterceptor;
import ru.zenrenix.taxophone.api.zenrenix.security.CertificateTrustManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.crew.map.CrewMapState;
import ru.zenrenix.taxophone.logging.LoggingInterceptor;

/**
 * Calls block until the server answers or a timeout fires, so they belong on a background thread,
 * since Android rejects network I/O on the main thread. Callers get the raw Retrofit Response and
 * must inspect its status and body themselves.
 */
public class TaxophoneApiClient
{
    /**
     * Volatile, so a thread that sees a non-null value in the unlocked check of getInstance also
     * sees the service fields that init set before publication.
     */
    private static volatile TaxophoneApiClient instance;
    /**
     * Uses the default Gson converter, which drops members holding JSON null when it writes a
     * request body. Every endpoint except updateOrder goes through this service.
     */
    private TaxophoneApiService apiService;
    /**
     * Has the same endpoints, but its Gson is built with serializeNulls, so JsonNull members of a
     * body are written as explicit nulls rather than omitted. Only updateOrder uses it.
     */
    private TaxophoneApiService apiServiceSerializeNulls;

    /**
     * Certificate checks for sockets from this factory are decided by the given trust managers.
     * The null key managers mean no client certificate is offered, and a new SecureRandom seeds
     * the context. Any failure is thrown to init, which catches it.
     */
    private SSLSocketFactory createSslSocketFactory(TrustManager[] trustManagers) throws Exception
    {
        SSLContext sslContext = SSLContext.getInstance("SSL");
        sslContext.init(null, trustManagers, new SecureRandom());
        return sslContext.getSocketFactory();
    }

    /**
     * Reads the value from resources on every call. init calls it twice, so a resource value of
     * 15000 would give 15 seconds for both the connect and read timeouts.
     */
    private int getConnectTimeout()
    {
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
    }

    private void init()
    {
        try
        {
            // The trust anchors come only from the raw resource tm_ca_root_cert. This one object
            // backs both the SSLContext, through the array below, and the X509TrustManager handed
            // to OkHttp.
            CertificateTrustManager trustManager = new CertificateTrustManager(TaxophoneApplication.instance(), new int[]{R.raw.tm_ca_root_cert});
            TrustManager[] wrappedTrustManagers = new TrustManager[]{trustManager};
            // Host names are verified by the platform default verifier
            HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
            // One instance is both placed first in the interceptor chain and asked for the base
            // URL of both Retrofit builders, so both roles come from the same object.
            ProxyUrlSelectionInterceptor proxyUrlSelectionInterceptor = new ProxyUrlSelectionInterceptor();

            // The two build() calls below each produce a separate OkHttpClient from this builder.
            // They share its settings, interceptors, dispatcher and connection pool.
            OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();
            // OkHttp's two-argument overload takes the socket factory together with the
            // X509TrustManager behind it. Both are derived from the same CertificateTrustManager.
            clientBuilder.sslSocketFactory(createSslSocketFactory(wrappedTrustManagers), trustManager.getX509TrustManager());
            clientBuilder.hostnameVerifier(hostnameVerifier);
            // The connect and read timeouts use the same resource value and are given in
            // milliseconds, so a slow response is cut off after the same time as a slow connect.
            clientBuilder.connectTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS);
            clientBuilder.readTimeout(getConnectTimeout(), TimeUnit.MILLISECONDS);
            // Connection-level retries happen below the application interceptors added next, so
            // each of them runs once per call even when OkHttp retries on a fresh connection.
            clientBuilder.retryOnConnectionFailure(true);
            // Application interceptors run in the order they are added: URL selection, app
            // headers, request id, then logging. The logger therefore sees the request with
            // whatever the first three put on it.
            clientBuilder.addInterceptor(proxyUrlSelectionInterceptor);
            clientBuilder.addInterceptor(new AppHeadersInterceptor());
            clientBuilder.addInterceptor(new RequestIdInterceptor());
            clientBuilder.addInterceptor(new LoggingInterceptor("taxophone_api"));

            // The base URL is read once here, and Retrofit keeps it for the life of the service.
            // Endpoint paths from TaxophoneApiService are resolved against it.
            Retrofit retrofit = new Retrofit
                    .Builder()
                    .client(clientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create())
                    .baseUrl(proxyUrlSelectionInterceptor.getBaseUrl())
                    .build();

            // Matches the builder above except for the Gson instance. The serializeNulls flag
            // affects only what is written, so responses parse the same way through either
            // service.
            Retrofit retrofitSerializeNulls = new Retrofit
                    .Builder()
                    .client(clientBuilder.build())
                    .addConverterFactory(GsonConverterFactory.create(new GsonBuilder().serializeNulls().create()))
                    .baseUrl(proxyUrlSelectionInterceptor.getBaseUrl())
                    .build();

            // Retrofit generates the TaxophoneApiService implementations here. These two
            // assignments are the last steps of the try, so an exception thrown anywhere above
            // leaves both fields null.
            apiService = retrofit.create(TaxophoneApiService.class);
            apiServiceSerializeNulls = retrofitSerializeNulls.create(TaxophoneApiService.class);
        }
        catch (NoSuchAlgorithmException | KeyManagementException | CertificateException | KeyStoreException | IOException exception)
        {
            // Only a fixed message reaches the app logger; the exception details go to
            // printStackTrace. Init returns normally either way, and getInstance still publishes
            // the instance.
            Logger.getInstance().debug(TaxophoneApiClient.class, "Init failed");
            exception.printStackTrace();
        }
        catch (Exception exception)
        {
            // Catches anything else, including the plain Exception that createSslSocketFactory
            // declares, so init never throws back into getInstance.
            exception.printStackTrace();
        }
    }

    /**
     * Double-checked locking. The outer check skips the lock once the client exists, and the inner
     * check under the class lock stops two threads that both saw null from building two clients.
     */
    public static TaxophoneApiClient getInstance()
    {
        if (instance == null)
        {
            synchronized (TaxophoneApiClient.class)
            {
                if (instance == null)
                {
                    // The client is created and initialised in a local variable and assigned only
                    // afterwards, so no other thread can read the volatile field while the
                    // services are still unset.
                    TaxophoneApiClient client = new TaxophoneApiClient();
                    client.init();
                    instance = client;
                }
            }
        }
        return instance;
    }

    /**
     * Retrofit returns HTTP error statuses as a Response rather than throwing them. A non-null
     * result can therefore still be unsuccessful, so check isSuccessful and body. Null means the
     * exchange itself failed.
     */
    public Response<JsonObject> fetchNews(final String complexId)
    {
        // The Call is built outside the try, so anything thrown while creating it reaches the
        // caller instead of being turned into null.
        Call<JsonObject> call = apiService.getNews(TaxophoneApiParamsKeeper.getNewsRequest(), complexId);
        try
        {
            // Blocks the calling thread. A Retrofit Call can be executed only once, which is why
            // each wrapper builds a fresh Call on every invocation.
            Response<JsonObject> response = call.execute();
            // Every completed exchange is logged here, whether the status code reports success or
            // an error.
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            // IOException covers connection failures and the connect or read timeouts set in init.
            // RuntimeException covers failures inside the call such as a Gson conversion error.
            // Both are logged and mapped to null.
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes no caller arguments; the request is defined only by the TaxophoneApiParamsKeeper
     * value, so repeated calls send identical requests.
     */
    public Response<JsonObject> fetchNewsVersion()
    {
        Call<JsonObject> call = apiService.getNewsVersion(TaxophoneApiParamsKeeper.getNewsVersionRequest());
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * bodyCoords goes through the default Gson, so any member set to JsonNull is left out of the
     * sent JSON.
     */
    public Response<JsonObject> fetchOptimalCrews(final String complexId, final JsonObject bodyCoords)
    {
        Call<JsonObject> call = apiService.getOptimalCrews(TaxophoneApiParamsKeeper.getOptimalCrewsRequest(), complexId, bodyCoords);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * complexId and requestId are passed through unchanged, in that order, after the
     * TaxophoneApiParamsKeeper value.
     */
    public Response<JsonObject> getOrderBundles(final String complexId, final String requestId)
    {
        Call<JsonObject> call = apiService.getOrderBundles(TaxophoneApiParamsKeeper.getOrderBundlesRequest(), complexId, requestId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Calls getOrderBundlesHistory rather than getOrderBundles, with fromTime placed before
     * complexId. The int is forwarded as given, with no bounds check.
     */
    public Response<JsonObject> getOrderBundlesPage(final int fromTime, final String complexId, final String requestId)
    {
        Call<JsonObject> call = apiService.getOrderBundlesHistory(TaxophoneApiParamsKeeper.getOrderBundlesHistoryRequest(), fromTime, complexId, requestId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Uses the same single-argument shape as fetchNews, with its own TaxophoneApiParamsKeeper
     * value and service method.
     */
    public Response<JsonObject> fetchOrderCancelReasons(final String complexId)
    {
        Call<JsonObject> call = apiService.getOrderCancelReasons(TaxophoneApiParamsKeeper.getOrderCancelReasonsRequest(), complexId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * ignoreVer is forwarded as a plain boolean, so the service always receives one of the two
     * values. orderStateGuid is passed as a string, unchanged.
     */
    public Response<JsonObject> fetchOrderState(final String complexId, final String orderStateGuid, final boolean ignoreVer, final String requestId)
    {
        Call<JsonObject> call = apiService.getOrderState(TaxophoneApiParamsKeeper.getOrderStateRequest(), complexId, orderStateGuid, ignoreVer, requestId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * bundleGuid is a primitive long here and reaches getOrdersByBundle as given, ahead of
     * complexId and requestId.
     */
    public Response<JsonObject> getBundleOrders(final long bundleGuid, final String complexId, final String requestId)
    {
        Call<JsonObject> call = apiService.getOrdersByBundle(TaxophoneApiParamsKeeper.getOrdersByBundleRequest(), bundleGuid, complexId, requestId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The arguments reach getOrdersHistory in the order complexId, bBoth, requestId, from. This
     * differs from getOrderBundlesPage, where the int comes first.
     */
    public Response<JsonObject> getOrdersHistory(final String complexId, boolean bBoth, final String requestId, int from)
    {
        Call<JsonObject> call = apiService.getOrdersHistory(TaxophoneApiParamsKeeper.getOrdersHistoryRequest(), complexId, bBoth, requestId, from);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes no caller arguments; only the TaxophoneApiParamsKeeper value shapes the request.
     */
    public Response<JsonObject> fetchRequirements()
    {
        Call<JsonObject> call = apiService.getRequirements(TaxophoneApiParamsKeeper.getRequirementsRequest());
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Shares its argument shape with fetchOrderBundleTypes and fetchRoadEvents; only the service
     * method and TaxophoneApiParamsKeeper value differ.
     */
    public Response<JsonObject> fetchRoadEventTypes(final String complexId, final String requestId)
    {
        Call<JsonObject> call = apiService.getRoadEventTypes(TaxophoneApiParamsKeeper.getRoadEventTypesRequest(), complexId, requestId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * A null result means the exchange failed, while an empty or error body still arrives as a
     * non-null Response.
     */
    public Response<JsonObject> fetchRoadEvents(final String complexId, final String requestId)
    {
        Call<JsonObject> call = apiService.getRoadEvents(TaxophoneApiParamsKeeper.getRoadEventsRequest(), complexId, requestId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes no arguments. The response arrives only after a full round trip within the connect and
     * read timeouts, so any time it carries is at least that old.
     */
    public Response<JsonObject> fetchServerTime()
    {
        Call<JsonObject> call = apiService.getServerTime(TaxophoneApiParamsKeeper.getServerTimeRequest());
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * complexId and requestId are forwarded unchanged to getOrderBundleTypes.
     */
    public Response<JsonObject> fetchOrderBundleTypes(final String complexId, final String requestId)
    {
        Call<JsonObject> call = apiService.getOrderBundleTypes(TaxophoneApiParamsKeeper.getOrderBundleTypesRequest(), complexId, requestId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Only complexId is added after the TaxophoneApiParamsKeeper value.
     */
    public Response<JsonObject> fetchTaxiInfo(final String complexId)
    {
        Call<JsonObject> call = apiService.getTaxiInfo(TaxophoneApiParamsKeeper.getTaxiInfoRequest(), complexId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Its first argument comes from getGroupRequest, and no caller data is sent.
     */
    public Response<JsonObject> getVtmGroup()
    {
        Call<JsonObject> call = apiService.getVtmGroup(TaxophoneApiParamsKeeper.getGroupRequest());
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * lat and lng arrive as strings and are forwarded without parsing or formatting, as is
     * includeBuildings. The boolean flags are passed through in the order the service call lists
     * them.
     */
    public Response<JsonObject> reverseGeocode(final boolean splitAddress,
                                                                final boolean withTypes,
                                                                final boolean wholeWorld,
                                                                final String argNames,
                                                                final String lat,
                                                                final String lng,
                                                                final String includeBuildings,
                                                                final boolean onlyCovered,
                                                                final boolean skipTrimming)
    {
        Call<JsonObject> call = apiService.reverseGeocodeWithTM(TaxophoneApiParamsKeeper.getAddressesLikeRequest(), splitAddress,withTypes,wholeWorld,argNames,lat,lng, includeBuildings, onlyCovered, skipTrimming);
        // The Call is handed to CrewMapState before execute starts blocking, so that object holds
        // the request for the whole time it is in flight.
        CrewMapState.getInstance().setRequest(call);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * body goes through the default Gson, so JsonNull members are dropped. orderGuid is a string
     * here, unlike the long ids in getBundleOrders and getFactOrderRoute.
     */
    public Response<JsonObject> sendChatMessage(String complexId, String orderGuid, JsonObject body)
    {
        Call<JsonObject> call = apiService.sendChatMessage(TaxophoneApiParamsKeeper.sendChatMessageByOrderRequest(), complexId, orderGuid, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The JsonObject body is sent through the default converter after the complexId argument.
     */
    public Response<JsonObject> sendFeedback(final String complexId, JsonObject body)
    {
        Call<JsonObject> call = apiService.sendFeedback(TaxophoneApiParamsKeeper.feedBackRequest(), complexId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Both parameters are final and forwarded unchanged. Nothing in the body is inspected on the
     * client side.
     */
    public Response<JsonObject> setClientIsComing(final String complexId, final JsonObject body)
    {
        Call<JsonObject> call = apiService.setClientIsComing(TaxophoneApiParamsKeeper.clientIsComingRequest(), complexId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Returns the raw Response, so any result the server gives back is read by the caller from its
     * body.
     */
    public Response<JsonObject> setCrew(final String complexId, JsonObject body)
    {
        Call<JsonObject> call = apiService.setCrew(TaxophoneApiParamsKeeper.setCrewRequest(), complexId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The argument order complexId, orderGuid, body matches sendChatMessage; only the service
     * method and TaxophoneApiParamsKeeper value differ.
     */
    public Response<JsonObject> setMessageRead(String complexId, String orderGuid, JsonObject body)
    {
        Call<JsonObject> call = apiService.setMessageRead(TaxophoneApiParamsKeeper.setReadChatMessageIdRequest(),
                complexId,
                orderGuid,
                body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The cost comes back only in the Response body. Null means the request never completed, not a
     * zero cost.
     */
    public Response<JsonObject> calculateOrderCost(String complexId, JsonObject body)
    {
        Call<JsonObject> call = apiService.calculateOrderCost(TaxophoneApiParamsKeeper.calcOrderCostRequest(),
                complexId,
                body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The body is written by the default Gson, so members the caller sets to JsonNull are not
     * sent.
     */
    public Response<JsonObject> setOptions(final String complexId, final JsonObject body)
    {
        Call<JsonObject> call = apiService.setOptions(TaxophoneApiParamsKeeper.optionsRequest(),
                complexId,
                body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * A non-null Response only means the server answered. Whether the cancellation took effect has
     * to be read from its status and body.
     */
    public Response<JsonObject> cancelOrder(String complexId, JsonObject body)
    {
        Call<JsonObject> call = apiService.cancelOrder(TaxophoneApiParamsKeeper.cancelOrderRequest(),
                complexId,
                body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Uses the same shape as cancelOrder: the TaxophoneApiParamsKeeper value, then complexId and
     * body.
     */
    public Response<JsonObject> setOrderPaymentDetails(String complexId, JsonObject body)
    {
        Call<JsonObject> call = apiService.setOrderPaymentDetails(TaxophoneApiParamsKeeper.setOrderPaymentDetailsRequest(),
                complexId,
                body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Unlike cancelOrder, it also forwards requestId, placed between complexId and body.
     */
    public Response<JsonObject> cancelOrderBundle(String complexId, String requestId, JsonObject body)
    {
        Call<JsonObject> call = apiService.cancelOrderBundle(TaxophoneApiParamsKeeper.cancelOrderBundleRequest(), complexId, requestId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * phone is forwarded as given, without normalisation. checkAuth takes the same complexId and
     * phone plus a code.
     */
    public Response<JsonObject> startAuth(String complexId, String phone)
    {
        Call<JsonObject> call = apiService.startAuth(TaxophoneApiParamsKeeper.getStartAuthRequest(), complexId, phone);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Adds code after complexId and phone; the outcome of the check is read from the Response.
     */
    public Response<JsonObject> checkAuth(String complexId, String phone, String code)
    {
        Call<JsonObject> call = apiService.checkAuth(TaxophoneApiParamsKeeper.getCheckAuthRequest(), complexId, phone, code);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The only method that uses apiServiceSerializeNulls. Members the caller sets to JsonNull
     * reach the server as explicit nulls instead of being omitted.
     */
    public Response<JsonObject> updateOrder(String complexId,  JsonObject body){
        Call<JsonObject> call = apiServiceSerializeNulls.updateOrder(TaxophoneApiParamsKeeper.updateOrderRequest(), complexId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * numPersons is a primitive int, so it is always given a value, and it is forwarded after
     * orderGuid and code.
     */
    public Response<JsonObject> checkPromotionCode(String complexId, String orderGuid, String code, int numPersons) {
        Call<JsonObject> call = apiService.checkPromotionCode(TaxophoneApiParamsKeeper.checkCodeRequest(), complexId, orderGuid, code, numPersons);
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Sends complexId and body through the default converter. Nothing is returned besides the raw
     * Response or null.
     */
    public Response<JsonObject> connectClientAndDriver(final String complexId, final JsonObject body){
        Call<JsonObject> call = apiService.connectClientAndDriver(TaxophoneApiParamsKeeper.connectClientAndDriverRequest(), complexId, body);
        try {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        } catch (IOException | RuntimeException e) {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * requestId sits between complexId and body in the service call. The same shape is used by
     * createOrderBundle and createRoadEvent.
     */
    public Response<JsonObject> createOrder(String complexId, String requestId, JsonObject body)
    {
        Call<JsonObject> call = apiService.createOrder(TaxophoneApiParamsKeeper.getCreateOrderRequest(), complexId, requestId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Differs from createOrder only in the TaxophoneApiParamsKeeper value and service method used.
     */
    public Response<JsonObject> createOrderBundle(String complexId, String requestId, JsonObject body)
    {
        Call<JsonObject> call = apiService.createOrderBundle(TaxophoneApiParamsKeeper.createOrderBundleRequest(), complexId, requestId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * A null result means the exchange failed. Callers get no way to tell whether the server
     * received the event before the failure.
     */
    public Response<JsonObject> createRoadEvent(String complexId, String requestId, JsonObject body)
    {
        Call<JsonObject> call = apiService.createRoadEvent(TaxophoneApiParamsKeeper.createRoadEventRequest(), complexId, requestId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The body is serialised by the default Gson, so JsonNull members are dropped before sending.
     */
    public Response<JsonObject> deleteOrderFromHistory(final String complexId, final JsonObject body)
    {
        Call<JsonObject> call = apiService.deleteOrderFromHistory(
                TaxophoneApiParamsKeeper.deleteOrderFromHistoryRequest(),
                complexId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The service call receives taxiNum before barCode, an order that differs from this method's
     * own parameter list. Callers pass arguments by this method's order.
     */
    public Response<JsonObject> fastAuth(final String complexId, final String barCode, final String taxiNum, final String phone,
                                         final String fillKey, final boolean useCrewSub)
    {
        Call<JsonObject> call = apiService.fastAuth(TaxophoneApiParamsKeeper.getFastAuthRequest(), complexId,
                taxiNum, barCode, phone, fillKey, useCrewSub);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes no complexId, unlike most endpoints. The five values reach finishAuth in the order
     * they are declared here.
     */
    public Response<JsonObject> finishAuth(final String userName, final String userPass, final String fillKey,
                                           final String initialTariffName, final boolean login2CabinetByName)
    {
        Call<JsonObject> call = apiService.finishAuth(TaxophoneApiParamsKeeper.getFinishAuthRequest(),
                userName,
                userPass,
                fillKey,
                initialTariffName,
                login2CabinetByName);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Sends only the TaxophoneApiParamsKeeper value and the body; no complexId is forwarded.
     */
    public Response<JsonObject> forwardGeocode(final JsonObject body)
    {
        Call<JsonObject> call = apiService.forwardGeocodeWithTM(TaxophoneApiParamsKeeper.getAddressesInRadiusRequest(),
                body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * widthPx and heightPx are forwarded independently, so the caller chooses the aspect ratio.
     */
    public Response<JsonObject> getCarPhoto(final String complexId, final String requestId, final int widthPx, final int heightPx)
    {
        Call<JsonObject> call = apiService.getCarPhoto(TaxophoneApiParamsKeeper.getCarPhotoRequest(),
                complexId,
                requestId,
               widthPx,
                heightPx);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Calls the service method getCarsForOrderBundle with complexId, requestId and body.
     */
    public Response<JsonObject> findVehiclesForOrderBundle(String complexId, String requestId, JsonObject body)
    {
        Call<JsonObject> call = apiService.getCarsForOrderBundle(TaxophoneApiParamsKeeper.findVehiclesForOrderBundleRequest(), complexId, requestId, body);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * startId is a primitive long and cannot be null, while limit, from, to and getUnreadOnly are
     * boxed and can be passed as null. All seven values are forwarded in declaration order.
     */
    public Response<JsonObject> getChatMessages(final String complexId,
                                                final String orderId,
                                                final long startId,
                                                final Integer limit,
                                                final Long from,
                                                final Long to,
                                                final Boolean getUnreadOnly)
    {
        Call<JsonObject> call = apiService.getChatMessages(TaxophoneApiParamsKeeper.getChatMessagesByOrderRequest(),
                complexId,
                orderId,
                startId,
                limit,
                from,
                to,
                getUnreadOnly);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Only complexId is forwarded, after the TaxophoneApiParamsKeeper value.
     */
    public Response<JsonObject> getClientInfo(final String complexId)
    {
        Call<JsonObject> call = apiService.getClientInfo(TaxophoneApiParamsKeeper.getClientInfoRequest(), complexId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Takes no caller arguments; the whole request comes from the TaxophoneApiParamsKeeper value.
     */
    public Response<JsonObject> getCrewGroups()
    {
        Call<JsonObject> call = apiService.getCrewGroups(TaxophoneApiParamsKeeper.getCrewGroupsRequest());
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Like getCarPhoto, it takes width and height separately, whereas getDriverPhoto uses one size
     * for both.
     */
    public Response<JsonObject> getCrewPhoto(final String complexId, final String requestId, final int widthPx, final int heightPx)
    {
        Call<JsonObject> call = apiService.getCrewPhoto(TaxophoneApiParamsKeeper.getCarPhotoRequest(),
                complexId,
                requestId,
                widthPx,
                heightPx);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Sends complexId alone. Each call is a separate blocking round trip with no caching in this
     * class.
     */
    public Response<JsonObject> getCrewsCoords(final String complexId)
    {
        Call<JsonObject> call = apiService.getCrewsCoords(TaxophoneApiParamsKeeper.getCrewsCoordsRequest(), complexId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * distance, latitude and longitude are boxed Doubles and may be null. dtmStart and dtmCurrent
     * are strings forwarded without parsing.
     */
    public Response<JsonObject> getCrewsTracks(final String complexId, final String crewStringId, final String dtmStart,
                                               final Double distance, final Double latitude, final Double longitude,
                                               final String dtmCurrent)
    {
        Call<JsonObject> call = apiService.getCrewsTracks(TaxophoneApiParamsKeeper.getCrewsTracksRequest(), complexId,
                crewStringId, dtmStart, distance, latitude, longitude, dtmCurrent);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * Its first argument comes from getOptionsRequest, and no caller arguments are added.
     */
    public Response<JsonObject> getCustomization()
    {
        Call<JsonObject> call = apiService.getCustomization(TaxophoneApiParamsKeeper.getOptionsRequest());
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * The single size is used for both dimensions, so sizePx of 200 requests a 200 by 200 image.
     */
    public Response<JsonObject> getDriverPhoto(final String complexId, final String requestId, final int sizePx)
    {
        Call<JsonObject> call = apiService.getDriverPhoto(TaxophoneApiParamsKeeper.getDriverPhotoRequest(),
                complexId,
                requestId,
                sizePx,
                sizePx);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * blocking, vtmCoef and appCoef follow complexId in the service call. The coefficients are
     * strings forwarded unchanged.
     */
    public Response<JsonObject> getExistingOrders(final String complexId,
                                                                boolean blocking,
                                                                final String vtmCoef,
                                                                final String appCoef)
    {
        Call<JsonObject> call = apiService.getExistingOrders(TaxophoneApiParamsKeeper.getMyOrdersRequest(),
                complexId,
                blocking, vtmCoef, appCoef);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }

    /**
     * orderGuid is a primitive long and comes first in the service call, ahead of complexId and
     * requestId, as in getBundleOrders.
     */
    public Response<JsonObject> getFactOrderRoute(long orderGuid, String complexId, String requestId)
    {
        Call<JsonObject> call = apiService.getFactOrderRoute(
                TaxophoneApiParamsKeeper.getFactOrderRouteRequest(),
                orderGuid,
                complexId,
                requestId);
        try
        {
            Response<JsonObject> response = call.execute();
            Logger.getInstance().logResponse(response, "taxophone_api");
            return response;
        }
        catch (IOException | RuntimeException e)
        {
            Logger.getInstance().logException(e);
            return null;
        }
    }
}

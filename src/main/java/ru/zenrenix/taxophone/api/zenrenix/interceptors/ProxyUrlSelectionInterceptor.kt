/*
 * Rewrites the host and port of each outgoing API request according to the last segment of its URL
 * path, and keeps the scheme, path and query. Address-lookup endpoints go to a host:port read from
 * CrewMapState's city when the ZenreNix provider is active. Every other endpoint goes either to
 * the service address or to the client service address, both built from string resources on first
 * use and cached in fields. Endpoints in neither list are logged and sent to the service address.
 * getBaseUrl builds the base URL from the same service address, and this interceptor then
 * overrides its host and port per request.
 */
package ru.zenrenix.taxophone.api.zenrenix.interceptors

import android.util.Log
import okhttp3.Interceptor
import okhttp3.Response
import ru.zenrenix.taxophone.R
import ru.zenrenix.taxophone.TaxophoneApplication
import ru.zenrenix.taxophone.api.zenrenix.helpers.TaxophoneApiParamsKeeper
import ru.zenrenix.taxophone.api.zenrenix.security.NameValuePair
import ru.zenrenix.taxophone.crew.map.CrewMapState

class ProxyUrlSelectionInterceptor : Interceptor {
    /**
     * Null until the first request needs them; after that the cached pair is reused, since its
     * string resources don't change at runtime.
     */
    private var serviceAddress: NameValuePair? = null
    private var clientServiceAddress: NameValuePair? = null

    private val geocodingAddress: NameValuePair
        get() {
            // The city value is taken as "host" or "host:port", e.g. "geo:8443" gives (geo, 8443)
            // and "geo" alone gives (geo, 443); anything after a second colon is dropped.
            val hostPort = CrewMapState.getInstance().city

            val arr = hostPort.split(":".toRegex())
                .toTypedArray()

            if (arr.size == 1) {
                return NameValuePair(arr[0], "443")
            }

            return NameValuePair(arr[0], arr[1])
        }

    override fun intercept(chain: Interceptor.Chain): Response {
        val originalRequest = chain.request()

        val segments = chain.request().url().pathSegments()
        // A path ending in "/" has an empty last segment, which matches no endpoint and falls
        // through to the default branch of resolveAddress.
        val endpoint = segments[segments.size - 1]

        var hostPort: NameValuePair

        // Address lookups go to the geocoding host only when the ZenreNix provider is active;
        // otherwise they follow the same table as every other endpoint.
        if (endpoint == TaxophoneApiParamsKeeper.getAddressesInRadiusRequest() || endpoint == TaxophoneApiParamsKeeper.getAddressesLikeRequest()) {
            hostPort = if (CrewMapState.getInstance().isZenreNixProvider) {
                geocodingAddress
            } else {
                resolveAddress(endpoint)
            }
        } else {
            hostPort = resolveAddress(endpoint)
        }

        val builder = originalRequest.url().newBuilder()
        // The port string must parse as an integer; a city like "geo:" splits into ("geo", "") and
        // this throws NumberFormatException.
        builder.host(hostPort.name).port(Integer.parseInt(hostPort.port))
        val httpUrl = builder.build()

        // A tag equal to the original request itself is not carried over
        val tag = originalRequest.tag()
        // When the tag is the original request object itself, null is set instead, so the rebuilt
        // request does not hold the old request as its tag.
        val requestTag = if (tag != null && tag == originalRequest) {
            null
        } else tag

        val newRequest = originalRequest.newBuilder()
            .url(httpUrl)
            .tag(requestTag)
            .build()

        return chain.proceed(newRequest)
    }

    private fun resolveAddress(endpoint: String): NameValuePair {
        // The lists are checked in order, so an endpoint that appeared in both would go to the
        // service address; note that optionsRequest() is in the first list and getOptionsRequest()
        // in the second.
        return if (endpoint == TaxophoneApiParamsKeeper.getFastAuthRequest()
            || endpoint == TaxophoneApiParamsKeeper.getCheckAuthRequest()
            || endpoint == TaxophoneApiParamsKeeper.getStartAuthRequest()
            || endpoint == TaxophoneApiParamsKeeper.getFinishAuthRequest()
            || endpoint == TaxophoneApiParamsKeeper.getCarPhotoRequest()
            || endpoint == TaxophoneApiParamsKeeper.getCreateOrderRequest()
            || endpoint == TaxophoneApiParamsKeeper.cancelOrderRequest()
            || endpoint == TaxophoneApiParamsKeeper.setCrewRequest()
            || endpoint == TaxophoneApiParamsKeeper.calcOrderCostRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOrderStateRequest()
            || endpoint == TaxophoneApiParamsKeeper.feedBackRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOptimalCrewsRequest()
            || endpoint == TaxophoneApiParamsKeeper.getCrewsCoordsRequest()
            || endpoint == TaxophoneApiParamsKeeper.setOrderPaymentDetailsRequest()
            || endpoint == TaxophoneApiParamsKeeper.getNewsRequest()
            || endpoint == TaxophoneApiParamsKeeper.getNewsVersionRequest()
            || endpoint == TaxophoneApiParamsKeeper.checkCodeRequest()
            || endpoint == TaxophoneApiParamsKeeper.optionsRequest()
            || endpoint == TaxophoneApiParamsKeeper.clientIsComingRequest()
            || endpoint == TaxophoneApiParamsKeeper.connectClientAndDriverRequest()
            || endpoint == TaxophoneApiParamsKeeper.updateOrderRequest()
            || endpoint == TaxophoneApiParamsKeeper.getDriverPhotoRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOrderCancelReasonsRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOrdersHistoryRequest()
            || endpoint == TaxophoneApiParamsKeeper.deleteOrderFromHistoryRequest()
            || endpoint == TaxophoneApiParamsKeeper.getCrewsTracksRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOrderBundleTypesRequest()
            || endpoint == TaxophoneApiParamsKeeper.findVehiclesForOrderBundleRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOrderBundleTypesRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOrderBundlesRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOrdersByBundleRequest()
            || endpoint == TaxophoneApiParamsKeeper.cancelOrderBundleRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOrderBundlesHistoryRequest()
            || endpoint == TaxophoneApiParamsKeeper.getFactOrderRouteRequest()
            || endpoint == TaxophoneApiParamsKeeper.getRoadEventTypesRequest()
            || endpoint == TaxophoneApiParamsKeeper.getRoadEventsRequest()
            || endpoint == TaxophoneApiParamsKeeper.createRoadEventRequest()
            || endpoint == TaxophoneApiParamsKeeper.getChatMessagesByOrderRequest()
            || endpoint == TaxophoneApiParamsKeeper.sendChatMessageByOrderRequest()
            || endpoint == TaxophoneApiParamsKeeper.setReadChatMessageIdRequest()
        ) {
            // getServiceAddress assigns the field before returning it, so the non-null assertion
            // holds here.
            getServiceAddress()!!
        } else if (endpoint == TaxophoneApiParamsKeeper.getMyOrdersRequest()
            || endpoint == TaxophoneApiParamsKeeper.getServerTimeRequest()
            || endpoint == TaxophoneApiParamsKeeper.getCrewGroupsRequest()
            || endpoint == TaxophoneApiParamsKeeper.getRequirementsRequest()
            || endpoint == TaxophoneApiParamsKeeper.getOptionsRequest()
            || endpoint == TaxophoneApiParamsKeeper.getTaxiInfoRequest()
            || endpoint == TaxophoneApiParamsKeeper.getClientInfoRequest()
            || endpoint == TaxophoneApiParamsKeeper.getGroupRequest()
        ) {
            getClientServiceAddress()!!
        } else {
            // Unlisted endpoints still get a usable host: the error is only logged and the request
            // goes to the service address.
            Log.e(
                "ProxyUrlSelectionInterc",
                String.format("Need to define URL for endpoint: %s", endpoint)
            )
            getServiceAddress()!!
        }
    }

    /**
     * Reads resources through TaxophoneApplication.instance(), so it needs the application's
     * onCreate to have run first.
     */
    private fun getServiceAddress(): NameValuePair? {
        if (null == serviceAddress) {
            val context = TaxophoneApplication.instance()
            serviceAddress = NameValuePair(
                context.getString(R.string.service_address),
                context.getString(R.string.service_port)
            )
        }

        return serviceAddress
    }

    /**
     * Same lazy caching as getServiceAddress, using the client service string resources.
     */
    private fun getClientServiceAddress(): NameValuePair? {
        if (null == clientServiceAddress) {
            val context = TaxophoneApplication.instance()
            clientServiceAddress = NameValuePair(
                context.getString(R.string.client_service_address),
                context.getString(R.string.client_service_port)
            )
        }

        return clientServiceAddress
    }

    fun getBaseUrl(): String {
        val apiVersion = TaxophoneApplication.instance().getString(R.string.api_version)
        return String.format(
            "https://%1\$s:%2\$s/taxi_caller_api/%3\$s/",
            getServiceAddress()!!.name,
            getServiceAddress()!!.port,
            apiVersion
        )
    }
}

/*
 * Gathers request identifiers and header names for the app's API, most of them returned by native
 * functions in native-lib, plus two plain Java helpers for the User-Agent header. The static block
 * loads the library when the class is initialised. Any first use of a member, including a static
 * field elsewhere that reads one, therefore triggers the load, and a failed load raises
 * UnsatisfiedLinkError at that point. The native methods are tied to library functions through
 * JNI, so renaming or moving a method or this class can break that tie.
 */
package ru.zenrenix.taxophone.api.zenrenix.helpers;

import java.util.Locale;

public class TaxophoneApiParamsKeeper
{
    static {
        // Runs once, when the class is initialised and before any native method here can be
        // called.
        System.loadLibrary("native-lib");
    }

    /**
     * A native declaration with no matching function in the loaded library throws
     * UnsatisfiedLinkError when it is called, not when the library loads.
     */
    public static native String updateOrderRequest();
    public static native String getStartAuthRequest();
    public static native String getFinishAuthRequest();
    public static native String getCheckAuthRequest();
    public static native String getFastAuthRequest();

    public static native String getGroupRequest();
    public static native String getServerTimeRequest();

    public static native String setOrderPaymentDetailsRequest();

    public static native String createRoadEventRequest();
    public static native String getRoadEventsRequest();
    public static native String getRoadEventTypesRequest();

    public static native String getCarPhotoRequest();
    public static native String getDriverPhotoRequest();
    public static native String getCreateOrderRequest();
    public static native String getAddressesInRadiusRequest();
    public static native String getAddressesLikeRequest();
    public static native String feedBackRequest();
    public static native String getMyOrdersRequest();
    public static native String getNewsRequest();
    public static native String getCrewGroupsRequest();
    public static native String getCrewsCoordsRequest();
    public static native String getCrewsTracksRequest();

    public static native String setCrewRequest();
    public static native String getOrderBundlesHistoryRequest();
    public static native String getOrderBundlesRequest();
    public static native String cancelOrderBundleRequest();
    public static native String getOrdersByBundleRequest();

    public static native String checkCodeRequest();

    public static native String getFactOrderRouteRequest();
    public static native String getOrderStateRequest();
    public static native String setReadChatMessageIdRequest();
    public static native String getChatMessagesByOrderRequest();
    public static native String sendChatMessageByOrderRequest();

    public static native String getOptimalCrewsRequest();
    public static native String geocoderSearchMethod();
    public static native String getOptionsRequest();
    public static native String connectClientAndDriverRequest();
    public static native String getTaxiInfoRequest();
    public static native String getRequirementsRequest();
    public static native String getNewsVersionRequest();

    public static native String getOrderCancelReasonsRequest();
    public static native String createOrderBundleRequest();
    public static native String getOrderBundleTypesRequest();

    public static native String findVehiclesForOrderBundleRequest();
    public static native String getOrdersHistoryRequest();
    public static native String deleteOrderFromHistoryRequest();
    public static native String clientIsComingRequest();
    public static native String getClientInfoRequest();

    public static native String calcOrderCostRequest();

    public static native String cancelOrderRequest();
    public static native String optionsRequest();
    public static native String keyHeader();
    public static native String groupKeyHeader();
    public static native String applicationIdHeader();

    public static native String platformIdHeader();
    public static native String platformIdHeaderValue();
    public static native String clientTypeTaxophoneValue();
    public static native String clientTypeIdHeader();
    public static native String requestIdHeader();
    public static native String requestKeyHeader();
    public static native String requestAlgHeader();
    public static native String requestAlgHeaderValue();

    /**
     * Plain Java with no native call, so it works without touching the library's functions.
     */
    public static String userAgentHeader(){
        return "User-Agent";
    }

    /**
     * For example, ("1.0", "m", "v", "13", 3f) gives a value ending in "/1.0 (m v; Android 13;
     * Scale/3.00)"; model comes before maf, and scale is rounded to two decimals.
     */
    public static String buildUserAgent(String appVer, String model, String maf, String os_ver, float scale)
    {
        // Locale.US keeps a dot as the decimal separator, where a locale such as Russian would
        // format the scale with a comma.
        return String.format(Locale.US, "TMTaxiCaller/%s (%s %s; Android %s; Scale/%.02f)",appVer,model,maf,os_ver,scale);
    }
}

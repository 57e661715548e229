/*
 * Describes the client's HTTP calls to the taxi service as a Retrofit interface: each method gives
 * its verb, its headers and its query or body values, and Retrofit builds the implementation at
 * runtime. Every method takes the full endpoint through @Url, so the caller picks the address for
 * each call and no path is fixed here. Every method returns an unexecuted Call whose body is a raw
 * Gson JsonObject, and the caller reads the fields out of it. Calls that need a login send the
 * token in X-Auth, and methods with a String orderId send it as X-TM-Key.
 */
package ru.zenrenix.taxophone.api.zenrenix;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Query;
import retrofit2.http.Url;

/**
 * Retrofit leaves out any header or query value that is null, while primitive parameters such as
 * boolean, int and long are always sent, so only the boxed and String parameters can be dropped.
 */
public interface TaxophoneApiService {

    /**
     * As with every POST here, the body is a JsonObject the caller builds, so this interface does
     * not fix or check the field names the server expects.
     */
    @POST
    Call<JsonObject> setMessageRead(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId, @Body JsonObject messageIds);

    @POST
    Call<JsonObject> sendChatMessage(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId, @Body JsonObject sendChatMessageParams);

    /**
     * order_id is a primitive long and is always sent, while the count, both id bounds and the
     * client flag are boxed and are dropped when null; for example, order 7 with a greater-than
     * bound of 40 and the rest null sends only order_id=7 and get_messages_greater_than_id=40.
     */
    @GET
    Call<JsonObject> getChatMessages(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId,
                                     @Query("order_id") long orderIntegerId, @Query("messages_count") Integer messagesCount,
                                     @Query("get_messages_greater_than_id") Long getMessagesAfterMessageWithId,
                                     @Query("get_messages_lesser_than_id") Long getMessagesBeforeMessageWithId,
                                     @Query("need_get_client_messages") Boolean needGetClientMessages);

    /**
     * Sends no auth header. The four search switches are primitive booleans, so each is sent as
     * true or false. The street, house, city and count strings are left out when null.
     * max_addresses_count is a String, so the caller formats the number itself.
     */
    @GET
    Call<JsonObject> reverseGeocodeWithTM(@Url String apiUrl, @Query("get_streets") boolean getStreets, @Query("get_points") boolean getPoints,
                                          @Query("get_houses") boolean getHouses, @Query("street") String streetName, @Query("house") String houseName, @Query("city") String city,
                                          @Query("max_addresses_count") String maxAddressesCount,
                                          @Query("search_in_google") boolean searchInGoogle, @Query("search_in_tm") boolean searchInTm);

    /**
     * Coordinates go in a JSON body, and the request carries no auth header.
     */
    @POST
    Call<JsonObject> forwardGeocodeWithTM(@Url String apiUrl, @Body JsonObject coordinates);

    @POST
    Call<JsonObject> sendFeedback(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject feedback);

    /**
     * orders_count is a primitive int and is always sent, zero included, while vtm_key is left out
     * when null.
     */
    @GET
    Call<JsonObject> getOrdersHistory(@Url String apiUrl, @Header("X-Auth") String authToken, @Query("only_taxophone_orders") boolean onlyTaxophoneOrders,
                                      @Query("vtm_key") String vtmKey, @Query("orders_count") int ordersCount);

    /**
     * order_ids is a single String, so the caller joins several ids into one query value before
     * the call.
     */
    @GET
    Call<JsonObject> getExistingOrders(@Url String apiUrl, @Header("X-Auth") String authToken, @Query("only_taxophone_orders") boolean onlyTaxophoneOrders,
                                       @Query("order_ids") String orderIds, @Query("vtm_key") String vtmKey);

    @GET
    Call<JsonObject> startAuth(@Url String apiUrl, @Query("name") String name, @Query("phone") String phone);

    /**
     * Like finishAuth, this sends no X-Auth token but carries X-Application-Id. verify_disabled
     * goes as a String, and use_email_informing is primitive, so it is always present.
     */
    @GET
    Call<JsonObject> fastAuth(@Url String apiUrl, @Header("X-Application-Id") String clientAppId, @Query("name") String name,
                              @Query("phone") String phone, @Query("verify_disabled") String verifyDisabled,
                              @Query("email") String clientEmail, @Query("use_email_informing") boolean useEmailInforming);

    @GET
    Call<JsonObject> finishAuth(@Url String apiUrl, @Header("X-Application-Id") String clientAppId, @Query("phone") String phone,
                                @Query("code") String confirmationCode, @Query("email") String clientEmail, @Query("use_email_informing") boolean useEmailInforming);

    @POST
    Call<JsonObject> setCrew(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject crewId);

    /**
     * The parameter named android_id is sent under the phone query key.
     */
    @GET
    Call<JsonObject> checkAuth(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-Application-Id") String applicationId,
                               @Query("phone") String android_id);

    @GET
    Call<JsonObject> getServerTime(@Url String apiUrl);

    @GET
    Call<JsonObject> getNews(@Url String apiUrl, @Header("X-Auth") String authToken);

    @POST
    Call<JsonObject> cancelOrder(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject cancelRequest);

    @POST
    Call<JsonObject> updateOrder(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject updateRequest);

    @POST
    Call<JsonObject> setOrderPaymentDetails(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject paymentRequest);

    @GET
    Call<JsonObject> getClientInfo(@Url String apiUrl, @Header("X-Auth") String authToken);

    @GET
    Call<JsonObject> getOrderCancelReasons(@Url String apiUrl, @Header("X-Auth") String authToken);

    @GET
    Call<JsonObject> getRequirements(@Url String apiUrl);

    @POST
    Call<JsonObject> calculateOrderCost(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject calculationRequest);

    /**
     * order_id is passed as a String. need_feed_back is always sent, and crew_track_time is left
     * out when null.
     */
    @GET
    Call<JsonObject> getOrderState(@Url String apiUrl, @Header("X-Auth") String authToken, @Query("order_id") String orderId,
                                   @Query("need_feed_back") boolean needFeedBack, @Query("crew_track_time") String crewTrackTime);

    /**
     * Retrofit places values by annotation, not by position, so the bundle id goes to the query
     * and both strings to headers whatever their order in the signature.
     */
    @GET
    Call<JsonObject> getOrdersByBundle(@Url String apiUrl, @Query("order_bundle_id") long orderBundleId, @Header("X-Auth") String authToken,
                                       @Header("X-TM-Key") String orderId);

    @GET
    Call<JsonObject> getOrderBundles(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId);

    /**
     * This call and createOrder both add a duplicate-lock header whose value comes from the
     * caller, next to X-Auth and the JSON body.
     */
    @POST
    Call<JsonObject> createOrderBundle(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("duplicate-lock") String duplicateLock,
                                       @Body JsonObject createRequest);

    /**
     * This is a POST, so the request parameters travel in a JSON body and not in the query string.
     */
    @POST
    Call<JsonObject> getCarsForOrderBundle(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId,
                                           @Body JsonObject getCarsForOrderBundleRequest);

    @GET
    Call<JsonObject> getOrderBundlesHistory(@Url String apiUrl, @Query("order_bundles_count") int ordersBundlesCount, @Header("X-Auth") String authToken,
                                            @Header("X-TM-Key") String orderId);

    @GET
    Call<JsonObject> getCrewGroups(@Url String apiUrl);

    /**
     * It takes only a full URL, with no headers or parameters, so vtmGroupUrl must already hold
     * everything the server needs.
     */
    @GET
    Call<JsonObject> getVtmGroup(@Url String vtmGroupUrl);

    /**
     * The only identification sent is X-Application-Id, with no X-Auth token.
     */
    @POST
    Call<JsonObject> setOptions(@Url String apiUrl, @Header("X-Application-Id") String applicationId, @Body JsonObject options);

    @GET
    Call<JsonObject> getCrewsCoords(@Url String apiUrl, @Header("X-Auth") String authToken);

    @GET
    Call<JsonObject> getNewsVersion(@Url String apiUrl);

    /**
     * The driver, car and crew photo calls share one shape: an id string plus width and height.
     * These are primitive ints, so both are always sent, for example width=200&height=200.
     */
    @GET
    Call<JsonObject> getDriverPhoto(@Url String apiUrl, @Header("X-Auth") String authToken, @Query("driver_id") String driverId,
                                    @Query("width") int width, @Query("height") int height);

    @GET
    Call<JsonObject> getCarPhoto(@Url String apiUrl, @Header("X-Auth") String authToken, @Query("car_id") String carId,
                                 @Query("width") int width, @Query("height") int height);

    @GET
    Call<JsonObject> getCrewPhoto(@Url String apiUrl, @Header("X-Auth") String authToken, @Query("crew_id") String crewId,
                                  @Query("width") int width, @Query("height") int height);

    /**
     * Sends X-TM-Key without an X-Auth token.
     */
    @GET
    Call<JsonObject> getTaxiInfo(@Url String apiUrl, @Header("X-TM-Key") String orderId);

    @POST
    Call<JsonObject> cancelOrderBundle(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId, @Body JsonObject cancelOrderBundleRequest);

    @POST
    Call<JsonObject> connectClientAndDriver(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject connectClientAndDriverRequest);

    @GET
    Call<JsonObject> getRoadEvents(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId);

    @GET
    Call<JsonObject> getRoadEventTypes(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId);

    @POST
    Call<JsonObject> createRoadEvent(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId, @Body JsonObject createRoadEventRequest);

    @GET
    Call<JsonObject> getCustomization(@Url String apiUrl);

    @POST
    Call<JsonObject> deleteOrderFromHistory(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject deleteOrderFromHistoryRequest);

    @POST
    Call<JsonObject> getOptimalCrews(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject getOptimalCrewsRequest);

    @POST
    Call<JsonObject> setClientIsComing(@Url String apiUrl, @Header("X-Auth") String authToken, @Body JsonObject setClientIsComingRequest);

    @GET
    Call<JsonObject> getOrderBundleTypes(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId);

    /**
     * The long orderId fills the order_id query, while the String orderId1 fills the X-TM-Key
     * header, so swapping the two arguments changes what is sent.
     */
    @GET
    Call<JsonObject> getFactOrderRoute(@Url String apiUrl, @Query("order_id") long orderId, @Header("X-Auth") String authToken, @Header("X-TM-Key") String orderId1);

    /**
     * client_id is a primitive int, so a value is always sent, zero included.
     */
    @GET
    Call<JsonObject> checkPromotionCode(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("X-Application-Id") String applicationId, @Query("code") String promotionCode,
                                        @Query("client_id") int clientId);

    @POST
    Call<JsonObject> createOrder(@Url String apiUrl, @Header("X-Auth") String authToken, @Header("duplicate-lock") String duplicateLock,
                                 @Body JsonObject createOrderRequest);

    /**
     * The radius and map centre are boxed Doubles, so passing null for all three leaves radius,
     * lon and lat out of the query. crew_ids is one String that the caller joins itself.
     */
    @GET
    Call<JsonObject> getCrewsTracks(@Url String apiUrl, @Header("X-TM-Key") String orderId, @Header("X-Auth") String authToken, @Query("time") String timeLimit,
                                    @Query("radius") Double mapRadius, @Query("lon") Double mapCenterLng,
                                    @Query("lat") Double mapCenterLat, @Query("crew_ids") String crewIds);

}

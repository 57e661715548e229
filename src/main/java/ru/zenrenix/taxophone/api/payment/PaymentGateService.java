package ru.zenrenix.taxophone.api.payment;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.PATCH;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface of the payment gateway (base URL R.string.paymentServer), created by PaymentApi.
 * The gateway speaks JSON:API: bodies are {"data":{"type", "id", "attributes"}} or {"meta":{...}}.
 * The resource paths follow the resource types the bodies carry ("cards", "authorizations",
 * "order_payments", Google Pay transactions); the per-install application id travels in
 * X-Application-Id and the calling application's name ("TaxoPhone") in X-Source. The client key and
 * the JSON content type are added by PaymentGateClientInterceptor.
 */
public interface PaymentGateService {

    /**
     * Saved cards of the phone in the taxi service; answers {"data":[{id, attributes{number, brand,
     * payment_system, authorized}}]}.
     */
    @GET("cards")
    Call<JsonObject> getCards(@Header("X-Application-Id") String applicationId,
                              @Query("taxi_id") String taxiId,
                              @Query("phone") String phone);

    /**
     * Body {"data":{"type":"cards","attributes":{...card fields}}}; answers either an authorization
     * ({"data":{"type":"authorizations", id, attributes{confirmation, authorization_path}}}) or the
     * saved card itself.
     */
    @POST("cards")
    Call<JsonObject> startAuthorizeCard(@Body JsonObject body);

    /**
     * Body {"data":{"type":"authorizations","id":..., "attributes":{"confirm_code":...}}}; answers
     * the saved card in "data".
     */
    @PATCH("authorizations/{id}")
    Call<JsonObject> finishAuthorizeCard(@Path("id") String authorizationId, @Body JsonObject body);

    @DELETE("cards/{id}")
    Call<JsonObject> deleteCard(@Header("X-Application-Id") String applicationId,
                                @Path("id") String cardId);

    /**
     * Card-payment agreement of the taxi service for an owner type ("client"); answers
     * {"meta":{"text":...}}.
     */
    @GET("agreements")
    Call<JsonObject> getAgreement(@Header("X-Application-Id") String applicationId,
                                  @Query("owner_type") String ownerType,
                                  @Query("taxi_id") String taxiId);

    /**
     * Body {"data":{"type":"order_payments","attributes":{amount, currency, description, order_id,
     * account_id}}}; answers the payment.
     */
    @POST("orders/{order_id}/payments")
    Call<JsonObject> payForOrder(@Path("order_id") String orderId,
                                 @Header("X-Application-Id") String applicationId,
                                 @Header("X-Source") String source,
                                 @Body JsonObject body);

    /**
     * Same body as payForOrder; the payment is only checked (held), not taken.
     */
    @POST("orders/{order_id}/payments/verification")
    Call<JsonObject> orderCreationVerification(@Path("order_id") String orderId,
                                               @Header("X-Application-Id") String applicationId,
                                               @Header("X-Source") String source,
                                               @Body JsonObject body);

    /**
     * Body {"meta":{"confirm_code":...}}; answers the payment.
     */
    @POST("payments/{id}/confirm")
    Call<JsonObject> confirmPayment(@Header("X-Application-Id") String applicationId,
                                    @Header("X-Source") String source,
                                    @Path("id") String paymentId,
                                    @Body JsonObject body);

    /**
     * Answers {"data":{id, attributes{amount, card_id, comission, currency, description, order_id,
     * status, failed_reason, created, finished}}, "meta":{confirmation, confirmation_path}}.
     */
    @GET("payments/{id}")
    Call<JsonObject> getPayment(@Header("X-Application-Id") String applicationId,
                                @Header("X-Source") String source,
                                @Path("id") String paymentId);

    /**
     * Like getPayment, looked up by the order; 404 "Not Found" when the order has no payment.
     */
    @GET("orders/{order_id}/payment")
    Call<JsonObject> getPaymentByOrder(@Header("X-Application-Id") String applicationId,
                                       @Header("X-Source") String source,
                                       @Path("order_id") String orderId);

    /**
     * Body {"data":{"type":"order_payments","attributes":{owner_type, taxi_id, phone, email,
     * payment_systems, pay_token, amount, currency, order_id, info{cardNetwork, cardDetails}}}};
     * answers the transaction in "data".
     */
    @POST("gpay_transactions")
    Call<JsonObject> createGpayTransaction(@Header("X-Application-Id") String applicationId,
                                           @Header("X-Source") String source,
                                           @Body JsonObject body);

    /**
     * Binds the transaction to an order: body {"data":{"type":"order_payments","attributes":
     * {"order_id":...}}}; answers 204.
     */
    @PATCH("gpay_transactions/{id}")
    Call<JsonObject> updateGpayTransaction(@Header("X-Application-Id") String applicationId,
                                           @Header("X-Source") String source,
                                           @Path("id") String transactionId,
                                           @Body JsonObject body);

    /**
     * Cancels the transaction; answers 204.
     */
    @DELETE("gpay_transactions/{id}")
    Call<JsonObject> deleteGpayTransaction(@Header("X-Application-Id") String applicationId,
                                           @Header("X-Source") String source,
                                           @Path("id") String transactionId);
}

/*
 * Collects the card details a client entered, plus identifying data taken from app singletons, for
 * Gson to serialize under the snake_case keys in the annotations. The constructor fills every
 * serialized field at once. The build flavor, checked group, current client and auth phone
 * singletons must therefore be ready before it runs. The three authorization fields have no
 * SerializedName and start null; they are set afterwards through setters. Of these,
 * authorizationType alone decides whether web-form or in-app authorization follows.
 */
package ru.zenrenix.taxophone.provider.payment_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import ru.zenrenix.taxophone.auth.AuthRepository;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;

@Keep
public class CardForGate implements PaymentModel {
    /**
     * Value of authorizationType that selects web-form authorization; any other value, including
     * null, means in-app authorization.
     */
    public static final String AUTH_TYPE_WEB_FORM = "web_form";

    @SerializedName("owner_id")
    private String ownerId;
    @SerializedName("owner_type")
    private String ownerType;
    @SerializedName("taxi_id")
    private String taxiId;
    @SerializedName("card_number")
    private String number;
    @SerializedName("card_holder")
    private String holder;
    @SerializedName("card_expiry")
    private String expiry;
    @SerializedName("card_cvv")
    private String cvv;
    @SerializedName("email")
    private String email;
    @SerializedName("phone")
    private String phone;

    public CardForGate(String number, String holder, String expiry, String cvv) {
        ownerId = AppDataSynchronizer.getInstance().getBuildFlavor();
        ownerType = "client";
        taxiId = VtmGroupManager.getInstance().getCheckedGroupName();
        // Dashes are stripped, so "4111-1111-1111-1111" is stored as "4111111111111111"; number
        // must not be null or the constructor throws.
        this.number = number.replaceAll("-", "");
        this.holder = holder;
        this.expiry = expiry;
        this.cvv = cvv;
        // The email key is filled with the current client name from ClientManager.
        email = ClientManager.getInstance().getCurrentClientName();
        // Keeps only digits, so "+7 (900) 123-45-67" becomes "79001234567"; getPhone must return a
        // non-null string or the constructor throws.
        phone = AuthRepository.getInstance().getPhone().replaceAll("[^0-9]", "");
    }

    public String getAuthorizationId() {
        return authorizationId;
    }

    public String getAuthorizationPath() {
        return authorizationPath;
    }

    public String getCvv() {
        return cvv;
    }

    public String getEmail() {
        return email;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getHolder() {
        return holder;
    }

    public String getNumber() {
        return number;
    }

    public String getOwnerId() {
        return ownerId;
    }

    public String getOwnerType() {
        return ownerType;
    }

    public String getPhone() {
        return phone;
    }

    public String getTaxiId() {
        return taxiId;
    }

    /**
     * The two checks are exact opposites: while authorizationType is still null, this one is true
     * and requiresWebAuthorization is false.
     */
    public boolean requiresAppAuthorization() {
        return !AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public boolean requiresWebAuthorization() {
        return AUTH_TYPE_WEB_FORM.equals(authorizationType);
    }

    public void setAuthorizationId(String authorizationId) {
        this.authorizationId = authorizationId;
    }

    public void setAuthorizationPath(String authorizationPath) {
        this.authorizationPath = authorizationPath;
    }

    public void setAuthorizationType(String authorizationType) {
        this.authorizationType = authorizationType;
    }

    /**
     * Set only after construction through the setters; all three start null.
     */
    private String authorizationId;
    private String authorizationPath;
    private String authorizationType;
}

/*
 * Builds the JSON body for asking the server for an order's preliminary cost, using Gson field
 * names: route points, client, crew group or groups, order time, route flag, payment options,
 * comment and promo code. The object is filled through setters and then serialized. setAddresses
 * is the only setter that transforms its input: it turns each AddressBeforeCreating into an inner
 * OrderAddress holding coordinates and a title. Both classes carry @Keep so code shrinking leaves
 * their fields and names in place for reflection-based serialization.
 */
package ru.zenrenix.taxophone.provider.order_provider.models.preliminary_cost_calculating_models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.utils.GeoPoint;
import ru.zenrenix.taxophone.utils.TitledItem;

@Keep
public class OrderPreliminaryCostRequest {
    @SerializedName("addresses")
    private List<OrderAddress> addresses = new ArrayList<>();
    @SerializedName("client_id")
    private Integer clientId;
    @SerializedName("crew_group")
    private int crewGroupId;
    @SerializedName("crew_groups_ids")
    private List<Integer> crewGroupsIds;
    @SerializedName("source_time_is_now")
    private boolean sourceTimeIsNow;
    @SerializedName("source_time")
    private String orderTime;
    @SerializedName("need_route")
    private boolean needRoute;
    @SerializedName("cashless")
    private boolean cashless;
    @SerializedName("comment")
    private String comment;
    @SerializedName("client_use_bonus")
    private boolean clientUseBonus;
    @SerializedName("client_use_bank_card")
    private boolean clientUseBankCard;
    @SerializedName("promo_code")
    private String promoCode;

    public OrderPreliminaryCostRequest() {
    }

    public List<OrderAddress> getAddresses() {
        return addresses;
    }

    public String getComment() {
        return comment;
    }

    public int getCrewGroupId() {
        return crewGroupId;
    }

    public String getOrderTime() {
        return orderTime;
    }

    public String getPromoCode() {
        return promoCode;
    }

    public boolean isCashless() {
        return cashless;
    }

    public boolean isClientUseBankCard() {
        return clientUseBankCard;
    }

    public boolean isClientUseBonus() {
        return clientUseBonus;
    }

    public boolean isNeedRoute() {
        return needRoute;
    }

    public boolean isSourceTimeIsNow() {
        return sourceTimeIsNow;
    }

    /**
     * Requires a non-null list. An empty list yields one placeholder OrderAddress with an empty
     * title and zero coordinates, whose isValid is false. Otherwise addresses are copied in order
     * until the first null element, which ends the copy: for [A, null, B] only A is added.
     */
    public void setAddresses(List<AddressBeforeCreating> addresses) {
        if (addresses.isEmpty()) {
            this.addresses.add(new OrderAddress());
            return;
        }
        for (AddressBeforeCreating addressBeforeCreating : addresses) {
            if (addressBeforeCreating == null) {
                return;
            }
            OrderAddress orderAddress = new OrderAddress(addressBeforeCreating);
            this.addresses.add(orderAddress);
        }
    }

    public void setCashless(boolean cashless) {
        this.cashless = cashless;
    }

    public void setClientId(Integer clientId) {
        this.clientId = clientId;
    }

    public void setClientUseBankCard(boolean clientUseBankCard) {
        this.clientUseBankCard = clientUseBankCard;
    }

    public void setClientUseBonus(boolean clientUseBonus) {
        this.clientUseBonus = clientUseBonus;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public void setCrewGroupId(int crewGroupId) {
        this.crewGroupId = crewGroupId;
    }

    public void setCrewGroupsIds(List<Integer> crewGroupsIds) {
        this.crewGroupsIds = crewGroupsIds;
    }

    public void setNeedRoute(boolean needRoute) {
        this.needRoute = needRoute;
    }

    public void setOrderTime(String orderTime) {
        this.orderTime = orderTime;
    }

    public void setPromoCode(String promoCode) {
        this.promoCode = promoCode;
    }

    public void setSourceTimeIsNow(boolean sourceTimeIsNow) {
        this.sourceTimeIsNow = sourceTimeIsNow;
    }

    /**
     * Non-static inner class, so each instance is tied to the request that created it; it copies
     * values rather than keeping the source address.
     */
    public class OrderAddress implements GeoPoint, TitledItem {

        @SerializedName("lat")
        private double latitude;
        @SerializedName("lon")
        private double longitude;
        @SerializedName("address")
        private String title;

        private OrderAddress() {
            // Empty rather than null, so getTitle on the placeholder never returns null.
            title = "";
        }

        OrderAddress(AddressBeforeCreating addressBeforeCreating) {
            // Values are copied at construction, so later changes to the source address do not
            // reach the request.
            this.title = addressBeforeCreating.getTitle();
            this.latitude = addressBeforeCreating.getLatitude();
            this.longitude = addressBeforeCreating.getLongitude();
        }

        @Override
        public double getLongitude() {
            return longitude;
        }

        @Override
        public boolean isValid() {
            // Treats the point (0, 0) as unset; any non-zero coordinate counts, so (0, 37.6) is
            // valid.
            return latitude != 0 || longitude != 0;
        }

        @Override
        public double getLatitude() {
            return latitude;
        }

        @Override
        public String getTitle() {
            return title;
        }
    }
}

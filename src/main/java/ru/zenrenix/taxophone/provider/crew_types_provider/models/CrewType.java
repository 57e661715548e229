/*
 * Gson model of one crew type from the server, with its name, prices, group kind, partner links
 * and geo object ids, plus a class-wide cache of crew icons decoded once from app resources. The
 * static block fills both icon arrays on first use of the class, which needs
 * TaxophoneApplication.instance() to be ready. The group kind feeds a set of is-methods, many of
 * them plain aliases of isPartner, isDelivery, isHidden, isNormal, isSuperGroup, isSpecial and
 * isEstimateIsFinal. Equality and hashing go by id alone.
 */
package ru.zenrenix.taxophone.provider.crew_types_provider.models;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Keep;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonSyntaxException;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.utils.ResourceUtils;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;

public class CrewType {
    @Keep
    public enum CrewGroupProperties {
        @SerializedName("normal")
        NORMAL,
        @SerializedName("delivery")
        DELIVERY,
        @SerializedName("partner")
        PARTNER,
        @SerializedName("frame_partner")
        FRAME_PARTNER,
        @SerializedName("super_group")
        SUPER_GROUP,
        SPECIAL_TRANSPORT,
        @SerializedName("hide")
        HIDE
    }

    /**
     * Slot n-1 holds flat icon n; a resource that fails to decode leaves null in its slot.
     */
    private static final Bitmap[] crewIcons = new Bitmap[11];
    /**
     * Holds only bitmaps that decoded, each passed through ResourceUtils.prepareBitmap once here
     * rather than on each lookup.
     */
    private static final Bitmap[] crewIcons3d = new Bitmap[12];

    static {
        loadIcons();
        load3dIcons();
    }

    private static void load3dIcons() {
        final Resources resources = TaxophoneApplication.instance().getResources();

        Bitmap bitmap;

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_economy_crew_3d);
        if (bitmap != null) {
            crewIcons3d[0] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_comfort_crew_3d);
        if (bitmap != null) {
            crewIcons3d[1] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_business_crew_3d);
        if (bitmap != null) {
            crewIcons3d[2] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_cargo_crew_3d);
        if (bitmap != null) {
            crewIcons3d[3] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_minivan_crew_3d);
        if (bitmap != null) {
            crewIcons3d[4] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_evacuator_crew_3d);
        if (bitmap != null) {
            crewIcons3d[5] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_1_3d);
        if (bitmap != null) {
            crewIcons3d[6] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_2_3d);
        if (bitmap != null) {
            crewIcons3d[7] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_3_3d);
        if (bitmap != null) {
            crewIcons3d[8] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_4_3d);
        if (bitmap != null) {
            crewIcons3d[9] = ResourceUtils.prepareBitmap(bitmap);
        }

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.ic_special_crew_5_3d);
        if (bitmap != null) {
            crewIcons3d[10] = ResourceUtils.prepareBitmap(bitmap);
        }
    }

    private static void loadIcons() {
        Resources resources = TaxophoneApplication.instance().getResources();

        crewIcons[0] = BitmapFactory.decodeResource(resources, R.drawable.ic_economy_crew);
        crewIcons[1] = BitmapFactory.decodeResource(resources, R.drawable.ic_comfort_crew);
        crewIcons[2] = BitmapFactory.decodeResource(resources, R.drawable.ic_business_crew);
        crewIcons[3] = BitmapFactory.decodeResource(resources, R.drawable.ic_cargo_crew);
        crewIcons[4] = BitmapFactory.decodeResource(resources, R.drawable.ic_minivan_crew);
        crewIcons[5] = BitmapFactory.decodeResource(resources, R.drawable.ic_evacuator_crew);
        crewIcons[6] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_1);
        crewIcons[7] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_2);
        crewIcons[8] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_3);
        crewIcons[9] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_4);
        crewIcons[10] = BitmapFactory.decodeResource(resources, R.drawable.ic_special_5);
    }

    /**
     * Maps a 1-based icon number to a slot: icon 5 reads slot 4, while anything outside the array,
     * such as icon 0 giving slot -1, falls back to the slot-0 icon.
     */
    public static Bitmap get3dIcon(int icon) {
        if (icon - 1 < 0 || icon - 1 >= crewIcons3d.length) {
            return crewIcons3d[0];
        }
        else {
            return crewIcons3d[icon - 1];
        }
    }

    /**
     * Clamps to the eleven flat icons, so 0 and 12 both become 1, then wraps a bitmap prepared
     * anew on every call in a new BitmapDrawable.
     */
    public static Drawable getDrawable(int icon) {
        if (icon < 1 || icon > 11) {
            icon = 1;
        }

        final Resources resources = TaxophoneApplication.instance().getResources();

        Bitmap drawableBitmap = ResourceUtils.prepareBitmap(CrewType.getIcon(icon));

        return new BitmapDrawable(resources, drawableBitmap);
    }

    /**
     * 1-based without clamping: icon 3 reads crewIcons[2], and any value outside 1 to 11 throws
     * ArrayIndexOutOfBoundsException.
     */
    public static Bitmap getIcon(int icon) {
        return crewIcons[icon - 1];
    }

    /**
     * Gson builds through the implicit no-argument constructor, so these empty-string defaults
     * survive when a key is missing from the JSON.
     */
    @SerializedName("name")
    private String name = "";
    @SerializedName("min_cost")
    private double minCost;
    @SerializedName("min_cost_for_km_text_format")
    private String minCostForKmText = "";
    @SerializedName("cars")
    private String cars = "";
    /**
     * Gson writes this directly, skipping setMapIcon's clamp, so a 9 from JSON is returned as 9;
     * only the unset 0 becomes 1 in getMapIcon.
     */
    @SerializedName("crew_map_icon")
    private int crewMapIcon;
    /**
     * Package-private so DefaultCrewType can set it. equals dereferences it and hashCode unboxes
     * it, so it must be set before a crew type is compared or hashed.
     */
    @SerializedName("id")
    Integer id;
    @SerializedName("estimate_is_final")
    private boolean estimateIsFinal;
    @SerializedName("index")
    private int index;
    @SerializedName("img_path")
    private String imgPath = "";
    @SerializedName("crew_group_properties")
    private CrewGroupProperties crewGroupProperties;
    @SerializedName("special_transport")
    private boolean specialTransport;
    @SerializedName("super_group_name")
    private String superGroupName;
    @SerializedName("link_to_partner_frame")
    private String linkToPartnerFrame;
    @SerializedName("link_to_partner_site")
    private String linkToPartnerSite;
    /**
     * Kept as an unparsed JsonElement so it can be read either as one id or as a list;
     * getGeoObjectId and getGeoObjectIds each parse it on demand.
     */
    @SerializedName("geo_object_id")
    private JsonElement geoObjectId;
    @SerializedName("partner_info")
    private String partnerInfo;

    private int priority = -1;

    public void setGroupProperties(CrewGroupProperties crewGroupProperties) {
        this.crewGroupProperties = crewGroupProperties;
    }

    /**
     * Accepts only 1 to 7; 0, 8 or -3 all store 1.
     */
    public void setMapIcon(int crewMapIcon) {
        if (crewMapIcon >= 1 && crewMapIcon <= 7) this.crewMapIcon = crewMapIcon;
        else this.crewMapIcon = 1;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public void setEstimateIsFinal(boolean estimateIsFinal) {
        this.estimateIsFinal = estimateIsFinal;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSpecialTransport(boolean specialTransport) {
        this.specialTransport = specialTransport;
    }

    public String getCars() {
        return cars;
    }

    /**
     * A null kind, from a missing or unrecognised JSON value, reads as NORMAL here, while isNormal
     * and the other is-methods test the field itself and return false.
     */
    public CrewGroupProperties getGroupProperties() {
        return crewGroupProperties != null ? crewGroupProperties : CrewGroupProperties.NORMAL;
    }

    public boolean isPartner() {
        return crewGroupProperties != null && (crewGroupProperties == CrewGroupProperties.FRAME_PARTNER || crewGroupProperties == CrewGroupProperties.PARTNER);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        CrewType crewType = (CrewType)o;

        return id.equals(crewType.id);
    }

    public int getMapIcon() {
        return crewMapIcon == 0 ? 1 : crewMapIcon;
    }

    public Integer getId() {
        return id;
    }

    @Override
    public int hashCode() {
        // The unboxed id, matching equals, which compares ids only.
        return id;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * An id of -100 counts as special even when the special_transport flag is false.
     */
    public boolean isSpecial() {
        return specialTransport || id == -100;
    }

    /**
     * Reads the stored value as one integer: a missing value gives 0, and one that fails to parse
     * as an integer, such as a JSON array, is logged and gives 0.
     */
    public int getGeoObjectId() {
        try {
            if (geoObjectId == null) {
                return 0;
            }
            else {
                return new Gson().fromJson(geoObjectId, Integer.class);
            }
        }
        catch (JsonSyntaxException exception) {
            Logger.getInstance().logException(exception);

            return 0;
        }
    }

    /**
     * Reads the stored value as an integer array: [3, 7] gives [3, 7], a missing value gives an
     * empty list, and a non-array such as 5 fails, is logged and also gives an empty list.
     * Arrays.asList returns a fixed-size list, so a parsed result cannot grow or shrink, unlike
     * the fallbacks.
     */
    public List<Integer> getGeoObjectIds() {
        try {
            if (geoObjectId == null) {
                return new ArrayList<>();
            }
            else {
                return Arrays.asList(new Gson().fromJson(geoObjectId, Integer[].class));
            }
        }
        catch (JsonSyntaxException exception) {
            Logger.getInstance().logException(exception);

            return new ArrayList<>();
        }
    }

    public String getImgPath() {
        return imgPath;
    }

    public int getIndex() {
        return index;
    }

    public String getLinkToPartnerFrame() {
        return linkToPartnerFrame;
    }

    public String getLinkToPartnerSite() {
        return linkToPartnerSite;
    }

    public double getMinCost() {
        return minCost;
    }

    public String getMinCostForKmText() {
        return minCostForKmText;
    }

    public String getName() {
        return name;
    }

    public String getPartnerInfo() {
        return partnerInfo;
    }

    public String getSuperGroupName() {
        return superGroupName;
    }

    public boolean isSuperGroup() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.SUPER_GROUP;
    }

    @Override
    public String toString() {
        // Prints the raw crewMapIcon, so a type whose icon was never set shows 0 though getMapIcon
        // returns 1; for example 4 Comfort 0.
        return id + " " + name + " " + crewMapIcon;
    }

    public boolean isDelivery() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.DELIVERY;
    }

    public boolean isEstimateIsFinal() {
        return estimateIsFinal;
    }

    public boolean isHidden() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.HIDE;
    }

    public boolean isPartnerOrDelivery() {
        return crewGroupProperties != null && (crewGroupProperties == CrewGroupProperties.FRAME_PARTNER || crewGroupProperties == CrewGroupProperties.PARTNER || crewGroupProperties == CrewGroupProperties.DELIVERY);
    }

    public boolean isNormal() {
        return crewGroupProperties != null && crewGroupProperties == CrewGroupProperties.NORMAL;
    }

    public String getGroupId() {
        return superGroupName;
    }

    /**
     * Types of one super group share its name as their group, category and parent group.
     */
    public String getCategoryId() {
        return superGroupName;
    }

    public String getParentGroupId() {
        return superGroupName;
    }

    /**
     * Null and empty names both mean the type is in no group.
     */
    public boolean isInGroup() {
        return superGroupName != null && !superGroupName.isEmpty();
    }

    public boolean isSpecialTransport() {
        return isSpecial();
    }

    /**
     * True for special types and for types whose kind is explicitly NORMAL; a null kind does not
     * count.
     */
    public boolean isSpecialTransportCompatible() {
        return isSpecial() || isNormal();
    }

    public boolean isCourier() {
        return isDelivery();
    }

    public boolean usesApartment() {
        return isDelivery();
    }

    public boolean isTariffSpecific() {
        return isPartner();
    }

    public boolean isEstimateFinal() {
        return isEstimateIsFinal();
    }

    public boolean isFixedPrice() {
        return isEstimateIsFinal();
    }

    /**
     * Partner and hidden types take the order without a destination.
     */
    public boolean isDestinationDisabled() {
        return isHidden();
    }

    /**
     * Follows isPartner, so it covers both PARTNER and FRAME_PARTNER.
     */
    public boolean isDestinationNotRequired() {
        return isPartner();
    }

    public boolean isRouteEditable() {
        return isNormal();
    }

    public boolean isTrackEditable() {
        return isSuperGroup();
    }

    // Parameters of the order the cost of a default type is looked up for; not part of the JSON.
    private transient OrderDraft orderParams;

    public void setOrderParams(OrderDraft orderParams) {
        this.orderParams = orderParams;
    }
}

/*
 * Builds the JSON body that creates a bundle order from the order draft and the earlier vehicle
 * search result. Duration and work type come from the bundle selected in SpecialTransportManager.
 * Priority and vehicle slots come from the search result, and the start time and addresses come
 * from the draft. The start time and each slot's times are written as ISO 8601 with the offset of
 * the local time zone from PreOrderTime.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.address2.AddressBeforeCreating;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderDraft;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.time.PreOrderTime;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DateUtils;

/**
 * Модель запроса создания заказа
 */
@Keep
public class CreateOrderBundleRequest {
    public static final String ID_FIELD = "id";
    public static final String STR_FIELD = "str_value";
    public static final String NUM_FIELD = "num_value";
    public static final String BOOL_FIELD = "bool_value";
    public static final String NULL_VALUE = null;

    @SerializedName("comment")
    private String comment;
    @SerializedName("addresses")
    private List<AddressAfterCreating> addresses;
    @SerializedName("order_bundle_type_id")
    private int workTypeId;
    @SerializedName("duration")
    private int duration;
    @SerializedName("priority")
    private int priority;
    @SerializedName("start_time_iso8601")
    private String startTime;
    @SerializedName("vehicles")
    private List<RequestedGroupForCreateBundle> vehicles;

    public CreateOrderBundleRequest(OrderDraft orderDraft, CarsForOrderBundleResult carsForOrderBundleResult) {
        this.comment = orderDraft.getComment();

        // With no selected bundle, duration and work type id stay 0.
        WorkType selectedBundle = SpecialTransportManager.getInstance().getSelectedBundle();
        if (selectedBundle != null) {
            this.duration = selectedBundle.getDuration();
            this.workTypeId = selectedBundle.getId();
        }

        this.priority = carsForOrderBundleResult.getPriority();
        this.startTime = convertTimeToIso8601(orderDraft);
        this.vehicles = initTransportItemGroups(carsForOrderBundleResult);

        this.addresses = new ArrayList<>();
        // The draft must supply a non-null address list. Null entries are skipped, and each
        // remaining one is wrapped as AddressAfterCreating.
        List<AddressBeforeCreating> addressesBeforeCreating = orderDraft.getAddresses();
        for (AddressBeforeCreating addressBeforeCreating : addressesBeforeCreating) {
            if (addressBeforeCreating != null) {
                addresses.add(new AddressAfterCreating(addressBeforeCreating));
            }
        }
    }

    /**
     * Gets the draft's time as text from PreOrderTime. If the text is exactly fourteen digits laid
     * out as year, month, day, hour, minute and second, those parts are copied into a Calendar.
     * Any other text leaves the calendar at the current moment.
     */
    private String convertTimeToIso8601(OrderDraft orderDraft) {
        String textTime = PreOrderTime.getInstance().formatOrderTime(orderDraft, false);

        Pattern regex = Pattern.compile("^(\\d{4})(\\d{2})(\\d{2})(\\d{2})(\\d{2})(\\d{2})$");
        Matcher regexMatcher = regex.matcher(textTime);

        // Milliseconds are never set, so they keep the value from the moment getInstance was
        // called.
        Calendar deliveryTime = Calendar.getInstance();
        TimeZoneInfo localTimeZone = PreOrderTime.getInstance().createLocalTimeZone();

        // groupCount is 6 for this pattern on every input, so the match alone decides.
        if (regexMatcher.matches() && (regexMatcher.groupCount() == 6)) {
            deliveryTime.set(Calendar.YEAR, Integer.parseInt(regexMatcher.group(1)));
            // Calendar months start at 0, so the digits 03 become 2.
            deliveryTime.set(Calendar.MONTH, Integer.parseInt(regexMatcher.group(2)) - 1);
            deliveryTime.set(Calendar.DAY_OF_MONTH, Integer.parseInt(regexMatcher.group(3)));

            deliveryTime.set(Calendar.HOUR_OF_DAY, Integer.parseInt(regexMatcher.group(4)));
            deliveryTime.set(Calendar.MINUTE, Integer.parseInt(regexMatcher.group(5)));
            deliveryTime.set(Calendar.SECOND, Integer.parseInt(regexMatcher.group(6)));
        }

        // The result is formatted with the local zone's offset whichever branch was taken.
        return DateUtils.formatIsoWithOffset(deliveryTime.getTime(), localTimeZone);
    }

    /**
     * Returns null, not an empty list, when the search found no slots, and throws
     * IllegalStateException if no local time zone can be built. Null slots and slots without a
     * crew type are skipped. A slot with no crew is sent with car, driver and crew ids of 0, and a
     * missing start or end date is sent as a null string.
     */
    private List<RequestedGroupForCreateBundle> initTransportItemGroups(CarsForOrderBundleResult carsForOrderBundleResult) {
        List<RequestedGroupForCreateBundle> groups = new ArrayList<>();
        List<CrewSlot> list = carsForOrderBundleResult.getGroups();
        if (list.isEmpty()) {
            return null;
        }

        TimeZoneInfo localTimeZoneInfo = PreOrderTime.getInstance().createLocalTimeZone();
        if (localTimeZoneInfo == null) {
            throw new IllegalStateException("required parameter not exists");
        }

        for (CrewSlot crewSlot : list) {
            if (crewSlot == null || crewSlot.crewType == null) {
                continue;
            }

            String startDateIso8601 = null;
            if (crewSlot.startDate != null) {
                startDateIso8601 = DateUtils.formatIsoWithOffset(crewSlot.startDate, localTimeZoneInfo);
            }

            String endDateIso8601 = null;
            if (crewSlot.endDate != null) {
                endDateIso8601 = DateUtils.formatIsoWithOffset(crewSlot.endDate, localTimeZoneInfo);
            }

            // The crew type's id fills the crew_group_id key inherited from RequestedGroup.
            RequestedGroupForCreateBundle requestedGroup = new RequestedGroupForCreateBundle(
                    crewSlot.crewType.getId(),
                    startDateIso8601,
                    endDateIso8601,
                    crewSlot.crew != null ? crewSlot.crew.getCarId() : 0L,
                    crewSlot.crew != null ? crewSlot.crew.getDriverId() : 0,
                    crewSlot.crew != null ? crewSlot.crew.getId() : 0);

            groups.add(requestedGroup);
        }

        return groups;
    }
}

/*
 * Gathers the data of an existing order: id, start and finish times as ISO strings, duration,
 * address items, a time-zone value, work type and requirements, all filled through setters.
 * getStartTime and getFinishTime turn the stored strings into Calendar values through DateUtils
 * each time they are called, so the setters must run first.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models.order;

import java.util.Calendar;
import java.util.List;

import ru.zenrenix.taxophone.address2.AddressAfterCreating;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.special_transport_provider.models.WorkType;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DateUtils;

public class OrderDetails {
    private long orderId;
    private String startTimeIso;
    private String finishTimeIso;
    private int duration;
    private List<AddressAfterCreating> items;
    private TimeZoneInfo tariff;
    private WorkType workType;
    private List<Requirement> requirements;

    public OrderDetails() {

    }

    /**
     * Returns null both when no items were set and when the list is empty, so callers must check
     * for null before using the address.
     */
    public AddressAfterCreating getFirstItem() {
        if (items == null || items.isEmpty()) {
            return null;
        }

        return items.get(0);
    }

    public TimeZoneInfo getTariff() {
        return tariff;
    }

    public int getDuration() {
        return duration;
    }

    /**
     * Parses on every call and keeps no cached Calendar, so changing the string with
     * setFinishTimeIso affects the next call.
     */
    public Calendar getFinishTime() {
        return DateUtils.parseIsoCalendar(finishTimeIso);
    }

    public long getId() {
        return orderId;
    }

    public WorkType getWorkType() {
        return workType;
    }

    public List<Requirement> getRequirements() {
        return requirements;
    }

    public Calendar getStartTime() {
        return DateUtils.parseIsoCalendar(startTimeIso);
    }

    /**
     * Gives the unparsed text, for callers that need the original string rather than a Calendar.
     */
    public String getStartTimeIso() {
        return startTimeIso;
    }

    public void setItems(List<AddressAfterCreating> items) {
        this.items = items;
    }

    public void setNote(String s) {

    }

    public void setTariff(TimeZoneInfo tariff) {
        this.tariff = tariff;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setFinishTimeIso(String finishTimeIso) {
        this.finishTimeIso = finishTimeIso;
    }

    public void setId(long orderId) {
        this.orderId = orderId;
    }

    public void setWorkType(WorkType workType) {
        this.workType = workType;
    }

    public void setRequirements(List<Requirement> requirements) {
        this.requirements = requirements;
    }

    public void setStartTimeIso(String startTimeIso) {
        this.startTimeIso = startTimeIso;
    }
}

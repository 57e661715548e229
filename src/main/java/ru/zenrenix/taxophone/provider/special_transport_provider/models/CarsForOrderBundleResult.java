/*
 * Turns a CarsForOrderBundleResponse into the app-side result. Scalar fields are copied one to
 * one, with the response's success flag stored as available. Each vehicle entry becomes a CrewSlot
 * holding its crew type, crew, parsed start and finish dates and availability. That conversion
 * reads the current client from ClientManager and looks up crew types through OrderBundleUtils, so
 * both must be ready before the constructor runs. The nearest available time is kept as an ISO
 * string and parsed on demand, and several accessors are alternate names over the same fields.
 */
package ru.zenrenix.taxophone.provider.special_transport_provider.models;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.special_transport.json.OrderBundleUtils;
import ru.zenrenix.taxophone.timezone.TimeZoneInfo;
import ru.zenrenix.taxophone.utils.DateUtils;

/**
 * Ответ сервера о списке спец. транспорта
 */
public class CarsForOrderBundleResult {
    //Время, когда будет доступен первый транспорт
    private String nearestAvailableTime;
    //Приоритет
    private int priority;
    //Продолжительность
    private int duration;
    //Желаемое время начала работы
    private String startTime;
    //Есть ли ошибка при обработке запроса
    private boolean incorrectData;
    //Сообщение об ошибке запроса
    private String incorrectDataMessage;
    //Разрешение на ручной выбор экипажа
    private boolean manualSelectAllowed;
    //Доступен ли спец. транспорт на указанное время
    private boolean available;
    //Список спец. транспорта
    private List<CrewSlot> groups = new ArrayList<>();

    /**
     * A null response leaves every field at its default: not available, no groups, and zero
     * priority and duration.
     */
    public CarsForOrderBundleResult(CarsForOrderBundleResponse carsForOrderBundleResponse) {
        if (carsForOrderBundleResponse != null) {
            available = carsForOrderBundleResponse.isSuccess();
            nearestAvailableTime = carsForOrderBundleResponse.getNearestAvailableTime();
            priority = carsForOrderBundleResponse.getPriority();
            duration = carsForOrderBundleResponse.getDuration();
            startTime = carsForOrderBundleResponse.getStartTime();
            manualSelectAllowed = carsForOrderBundleResponse.isManualSelectAllowed();
            incorrectData = carsForOrderBundleResponse.isIncorrectData();
            incorrectDataMessage = carsForOrderBundleResponse.getIncorrectDataMessage();

            List<CrewAssignmentInfo> vehicles = carsForOrderBundleResponse.getVehicles();
            if (vehicles != null && vehicles.size() > 0) {
                addVehicleGroups(vehicles, false);
            }
        }
    }

    /**
     * Adds nothing when there is no current client. The client's crew group filter is consulted
     * only when it is switched on and non-empty. A vehicle outside the filter is skipped only when
     * onlyAvailable is true; the constructor passes false, so there every non-null vehicle goes
     * on. Vehicles whose crew group has no known crew type are dropped.
     */
    private void addVehicleGroups(List<CrewAssignmentInfo> vehicles, boolean onlyAvailable) {
        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        if (currentClient == null) {
            return;
        }

        boolean useFilter = currentClient.isUseCrewGroupsFilter();
        List<Integer> clientCrewGroups = null;
        boolean useCrewGroups = false;

        if (useFilter) {
            clientCrewGroups = Collections.unmodifiableList(currentClient.getCrewGroupsFilter());
            useCrewGroups = clientCrewGroups != null && !clientCrewGroups.isEmpty();
        }

        for (CrewAssignmentInfo crewAssignmentInfo : vehicles) {
            if (crewAssignmentInfo == null) {
                continue;
            }

            int crewGroupId = crewAssignmentInfo.getCrewGroupId();
            // The int is boxed to Integer for contains, so it matches group ids by value.
            if (useCrewGroups && !clientCrewGroups.contains(crewGroupId)) {
                if (onlyAvailable) {
                    continue;
                }
            }

            boolean isAvailable = crewAssignmentInfo.isAvailable();
            CrewType crewType = OrderBundleUtils.findCrewType(crewGroupId);
            Crew crew = new Crew(crewAssignmentInfo);

            // A missing time stays null instead of failing; a present one is parsed as ISO 8601
            // through DateUtils.
            Date startDate = null;
            if (crewAssignmentInfo.getStartTime() != null) {
                startDate = DateUtils.parseIsoCalendar(crewAssignmentInfo.getStartTime()).getTime();
            }

            Date endDate = null;
            if (crewAssignmentInfo.getFinishTime() != null) {
                endDate = DateUtils.parseIsoCalendar(crewAssignmentInfo.getFinishTime()).getTime();
            }

            if (crewType != null) {
                CrewSlot groupSlot = new CrewSlot(crewType, crew, startDate, endDate, isAvailable);
                groups.add(groupSlot);
            }
        }
    }

    /**
     * Sets an empty string, not null, so both parsing getters below throw after this call.
     */
    public void clearNearestAvailableTime() {
        nearestAvailableTime = "";
    }

    public int getDuration() {
        return duration;
    }

    public String getIncorrectDataMessage() {
        return incorrectDataMessage;
    }

    /**
     * Throws IllegalArgumentException when the time is null or empty, including after
     * clearNearestAvailableTime, so callers must check or catch.
     */
    public Calendar getNearestAvailableCalendar() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }
        return DateUtils.parseIsoCalendar(nearestAvailableTime);
    }

    public String getNearestAvailableTime() {
        return nearestAvailableTime;
    }

    public int getPriority() {
        return priority;
    }

    public String getStartTime() {
        return startTime;
    }

    /**
     * Uses the same empty check as getNearestAvailableCalendar but reads only the UTC offset part
     * of the string into a TimeZoneInfo.
     */
    public TimeZoneInfo getNearestAvailableTimeZone() throws IllegalArgumentException {
        if (TextUtils.isEmpty(nearestAvailableTime)) {
            throw new IllegalArgumentException();
        }
        return DateUtils.parseUtcOffset(nearestAvailableTime);
    }

    /**
     * Replaces a null list, which setGroups can store, with a new empty one, so callers always get
     * a list they can add to. getCars, getAllowableGroups and hasCars all go through here.
     */
    public List<CrewSlot> getGroups() {
        if (groups == null) {
            groups = new ArrayList<>();
        }

        return groups;
    }

    public boolean isManualSelectAllowed() {
        return manualSelectAllowed;
    }

    public boolean isIncorrectData() {
        return incorrectData;
    }

    public boolean isAvailable() {
        return available;
    }

    /**
     * Lets callers override the server's success flag after the result has been built.
     */
    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setGroups(List<CrewSlot> groups) {
        this.groups = groups;
    }

    /**
     * The crew groups that can take the bundle order.
     */
    public List<CrewSlot> getCars() {
        return getGroups();
    }

    public List<CrewSlot> getAllowableGroups() {
        return getGroups();
    }

    public boolean hasCars() {
        return !getGroups().isEmpty();
    }

    /**
     * The request counts as answered when the server found the data correct.
     */
    public boolean isRequested() {
        return !incorrectData;
    }

    public boolean isCustomDurationAllowed() {
        return manualSelectAllowed;
    }

    public String getOrderTime() {
        return startTime;
    }

    /**
     * Passes on the IllegalArgumentException from getNearestAvailableTimeZone when no nearest time
     * is set.
     */
    public TimeZoneInfo getTimeZone() {
        return getNearestAvailableTimeZone();
    }
}

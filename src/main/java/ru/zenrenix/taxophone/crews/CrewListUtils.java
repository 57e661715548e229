/*
 * Filters, sorts, compares and merges lists of taxi crews, and fills in per-point durations and
 * headings on crew tracks. Filtering reads shared settings from the CrewCache, CrewTypeManager and
 * ClientManager singletons, so results change whenever those settings change. Distance sorting
 * relies on GeoUtils.updateCrewDistances having refreshed each crew's distance first, so the
 * filters call it just before sorting. Updates flow from syncCrewList into mergeCrewData, which
 * appends newer track points and then runs fillTrackDurations and
 * CrewRouteUtils.distributeDistance over the merged track.
 */
package ru.zenrenix.taxophone.crews;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

import ru.zenrenix.taxophone.special_transport.json.OrderBundleUtils;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crews.cache.CrewCache;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.order2.CrewRouteUtils;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.TrackPoint;
import ru.zenrenix.taxophone.utils.GeoUtils;
import ru.zenrenix.taxophone.utils.StringUtils;

public class CrewListUtils {

    /**
     * Order matters: crews are compared position by position, by id and by car number ignoring
     * case, and a null car number on either side skips that check, so [1 "A123"] and [1 "a123"]
     * are equal.
     */
    public static boolean areCrewListsEqual(List<Crew> listOne, List<Crew> listTwo) {
        if (listOne == null || listTwo == null) {
            return false;
        }

        // Two empty lists are equal, but a null list is never equal even to another null.
        if (listOne.isEmpty() && listTwo.isEmpty()){
            return true;
        }

        if (listOne.size() != listTwo.size()) {
            return false;
        }

        for (int i = 0; i < listOne.size(); ++i) {
            Crew crewOne = listOne.get(i);
            Crew crewTwo = listTwo.get(i);

            if (crewOne.getId() != crewTwo.getId()) {
                return false;
            }

            if (crewOne.getCarNumber() != null
                    && crewTwo.getCarNumber() != null
                    && !crewOne.getCarNumber().equalsIgnoreCase(crewTwo.getCarNumber())) {
                return false;
            }
        }

        return true;
    }

    /**
     * With no selected type or the default type every crew matches; otherwise the crew's group id
     * is checked against the selected type and the client's group filter.
     */
    private static boolean isMatchingCrewType(Crew crew) {
        int crewGroupId = crew.getCrewGroupId();
        int selectedCrewTypeId;
        CrewType selectedType = CrewTypeManager.getInstance().getSelectedType();
        if (selectedType != null && !(selectedType instanceof DefaultCrewType)) {
            List<Integer> groups = null;
            ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
            // A null or empty filter list means no group restriction.
            if (currentClient != null && currentClient.isUseCrewGroupsFilter()) {
                groups = Collections.unmodifiableList(currentClient.getCrewGroupsFilter());
            }

            selectedCrewTypeId = CrewTypeManager.getInstance().getSelectedType().getId();
            // When the cache's max crew count is 0 the selected type is ignored and only the group
            // filter applies; otherwise, for selected type 3 and filter [2, 3], a crew in group 3
            // matches and one in group 2 does not.
            if (CrewCache.getInstance().getMaxCrews() == 0) {
                return groups == null || groups.isEmpty() || groups.contains(crewGroupId);
            }

            return selectedCrewTypeId == crewGroupId && (groups == null || groups.isEmpty() || groups.contains(crewGroupId));
        }
        return true;
    }

    /**
     * Stores on the current point the time until the next point, in milliseconds; 5000 and 5400
     * give 400, raised to the 1000 floor.
     */
    private static void setDurationBetween(TrackPoint currentPoint, TrackPoint nextPoint) {
        if (currentPoint == null || nextPoint == null){
            return;
        }
        Date timeNow = currentPoint.getTime();
        long duration = nextPoint.getTime().getTime() - timeNow.getTime();
        duration = Math.max(duration, 1000);    // duration must be at least 1sec
        currentPoint.setDuration(duration);
    }

    private static boolean isCrewStatusAvailable(Crew crew) {
        String state = crew.getState();
        if (TextUtils.isEmpty(state)) {
            return false;
        }
        // The cache's poll interval value picks the accepted states: 1 accepts only "free", 0
        // accepts "free" or "on_order", and any other value accepts no crew.
        int allowedToTakePreOrders = CrewCache.getInstance().getPollInterval();
        boolean validFreeState = allowedToTakePreOrders == 1 && state.equals("free");
        boolean validFreeOrOnOrderState = allowedToTakePreOrders == 0 && (state.equals("free") || state.equals("on_order"));
        return validFreeState || validFreeOrOnOrderState;
    }

    /**
     * Keeps ordinary, available crews of the matching type, nearest first, cut to the cache's crew
     * limit; the result may be a subList view of the working list.
     */
    public static List<Crew> getNearestCrews(List<Crew> crews) {
        List<Crew> nearest = new ArrayList<>();
        for (Crew crew : crews) {
            // Iteration stops at the first null entry, so crews after it are not considered.
            if (crew == null) {
                break;
            }

            CrewType crewType = OrderBundleUtils.findCrewType(crew.getCrewGroupId());
            if (crewType != null && crewType.isSpecial()) {
                continue;
            }

            if (!isCrewStatusAvailable(crew)) {
                continue;
            }

            if (!isMatchingCrewType(crew)) {
                continue;
            }

            nearest.add(crew);
        }

        GeoUtils.updateCrewDistances(nearest, false);
        Collections.sort(nearest, byDistanceComparator());
        int crewsLimit = CrewCache.getInstance().getCrewsLimit();

        return nearest.size() <= crewsLimit ? nearest : nearest.subList(0, crewsLimit);
    }

    /**
     * With pre-orders allowed every crew except those "on_break" is kept; without them only "free"
     * crews are kept.
     */
    public static List<Crew> getAvailableCrews(List<Crew> all, boolean allowedToTakePreOrders) {
        double maxDistance = CrewCache.getInstance().getRadiusMeters();
        int limit = CrewCache.getInstance().getCrewsLimit();

        List<Crew> available = new ArrayList<>();
        for (Crew crew : all) {
            if (crew == null || ((!allowedToTakePreOrders || crew.getState().equals("on_break")) && !crew.getState().equals("free"))) {
                continue;
            }

            available.add(crew);
        }

        GeoUtils.updateCrewDistances(available, false);
        Collections.sort(available, byDistanceComparator());

        // A positive radius drops crews farther than it before the limit is applied; zero or less
        // means no radius filter.
        if (maxDistance > 0) {
            List<Crew> inRadius = new ArrayList<>();
            for (Crew crew : available) {
                if (crew != null && crew.getDistance() <= maxDistance) {
                    inRadius.add(crew);
                }
            }
            return inRadius.size() <= limit ? inRadius : inRadius.subList(0, limit);
        }

        return available.size() <= limit ? available : available.subList(0, limit);
    }

    /**
     * Fills zero headings from neighbours, in order: a zero between two equal headings takes the
     * previous one; a zero followed by a zero at the same location takes the previous one; then a
     * zero next point at the current point's location takes the current heading, which may just
     * have been set.
     */
    private static void fillMissingRotations(TrackPoint previous, TrackPoint current, TrackPoint next) {
        if (previous == null || current == null || next == null) {
            return;
        }
        if (previous.getRotation() == next.getRotation() && current.getRotation() == 0) {
            current.setRotation(previous.getRotation());
        }
        if(previous.getRotation() != 0 && current.getRotation() == 0 && next.getRotation() == 0 && current.isSameLocation(next)) {
            current.setRotation(previous.getRotation());
        }
        if(current.isSameLocation(next) && next.getRotation() == 0) {
            next.setRotation(current.getRotation());
        }
    }

    /**
     * Returns a boxed index, or null when either argument is null or no crew with the same id is
     * found.
     */
    public static Integer indexOfCrew(List<Crew> all, Crew crew) {
        if (all == null || crew == null) {
            return null;
        }

        for (Crew existing : all) {
            if (existing.getId() == crew.getId()) {
                return all.indexOf(existing);
            }
        }

        return null;
    }

    /**
     * Null means the order requirement is unavailable; otherwise the cache's crews description is
     * returned, with "-1" standing for a missing value.
     */
    public static String getCurrentClientId() {
        if(!OrderManager.getInstance().isRequirementAvailable()){
            return null;
        }

        String currentClientId = CrewCache.getInstance().getCrewsDescription();
        if(currentClientId == null){
            currentClientId = "-1";
        }

        return currentClientId;
    }

    /**
     * Crews 12 and 15 give "12,15"; null entries are skipped, and a null or empty list gives null
     * rather than an empty string.
     */
    public static String joinCrewIds(List<Crew> crews) {
        if (crews != null && !crews.isEmpty()) {
            List<String> crewIds = new ArrayList<>();
            for (Crew crew : crews) {
                if (crew != null) {
                    crewIds.add(String.valueOf(crew.getId()));
                }
            }
            return StringUtils.join(crewIds, ",");
        }

        return null;
    }

    /**
     * Reads stored distances only, so callers refresh distances before sorting.
     */
    private static Comparator<Crew> byDistanceComparator() {
        return (o1, o2) -> Double.compare(o1.getDistance(), o2.getDistance());
    }

    /**
     * Highest rating first: ratings 4.85 and 4.9 give round(10000 * 0.05) = 500, placing the 4.9
     * crew first; differences under 0.00005 round to 0 and count as equal, and any exception is
     * logged and treated as "less".
     */
    private static Comparator<Crew> byRatingComparator() {
        return (o1, o2) -> {
            try {
                return (int) Math.round(10000 * (o2.getRating() - o1.getRating()));
            } catch (Exception e) {
                Logger.getInstance().logException(e);
                return -1;
            }
        };
    }

    /**
     * Ids of zero or below are never looked up and give null.
     */
    public static Crew findCrewById(List<Crew> existing, int crewId) {
        if (existing == null || existing.isEmpty() || crewId <= 0) {
            return null;
        }
        for (Crew crew : existing) {
            if (crew != null && crew.getId() == crewId) {
                return crew;
            }
        }
        return null;
    }

    /**
     * Membership uses Crew.equals; group1's order and any repeats are kept.
     */
    public static List<Crew> intersectCrews(List<Crew> group1, List<Crew> group2) {
        List<Crew> intersection = new ArrayList<>();

        if (group1 == null || group1.isEmpty() || group2 == null || group2.isEmpty()) {
            return intersection;
        }

        for (Crew crew1 : group1) {
            if (crew1 != null && group2.contains(crew1)) {
                intersection.add(crew1);
            }
        }

        return intersection;
    }

    public static List<Crew> filterFavourites(List<Crew> all) {
        if (all == null) {
            return null;
        }

        List<Crew> favourites = new ArrayList<>();
        for (Crew crew : all) {
            if (crew.isFavourite()) {
                favourites.add(crew);
            }
        }
        return favourites;
    }

    /**
     * Only crews with a positive rating are returned, best first.
     */
    public static List<Crew> filterRated(List<Crew> all) {
        if (all == null) {
            return null;
        }

        List<Crew> rated = new ArrayList<>();
        for (Crew crew : all) {
            if (crew != null && crew.getRating() > 0) {
                rated.add(crew);
            }
        }

        Collections.sort(rated, byRatingComparator());
        return rated;
    }

    /**
     * Sorts a new list by the distances already stored, leaving the source order unchanged.
     */
    public static List<Crew> sortedCopyByDistance(List<Crew> source) {
        if (source == null) {
            return null;
        }

        List<Crew> copy = new ArrayList<>(source);
        Collections.sort(copy, byDistanceComparator());
        return copy;
    }

    /**
     * Distances are refreshed before the null check, and the given list itself is re-sorted in
     * place, so the caller sees the nearest-first order afterwards.
     */
    public static Crew findNearestFreeCrew(List<Crew> crewList) {
        GeoUtils.updateCrewDistances(crewList, true);
        if (crewList == null || crewList.size() == 0){
            return null;
        }
        Collections.sort(crewList, byDistanceComparator());

        for (Crew crew : crewList) {
            if (crew != null && !TextUtils.isEmpty(crew.getState()) && crew.getState().equals("free")) {
                return crew;
            }
        }
        return null;
    }

    /**
     * Matches by id alone, unlike intersectCrews and syncCrewList, which use Crew.equals.
     */
    public static boolean containsCrewId(List<Crew> existing, Crew crew) {
        if (existing == null || crew == null) {
            return false;
        }

        for (Crew crew_ : existing) {
            if (crew_.getId() == crew.getId()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Works on a list copy of the queue, but the point objects are shared, so durations and
     * headings land on the queue's own points.
     */
    public static void fillTrackDurations(Queue<TrackPoint> track) {
        if (track == null || track.isEmpty()) {
            return;
        }

        List<TrackPoint> list = new ArrayList<>(track);
        int size = list.size();
        TrackPoint previous = null;
        TrackPoint current = null;
        TrackPoint next = null;
        int i = 0;
        try {
            // For points p0, p1, p2: p0 and p1 get the gap to their successor, and p1 also has its
            // heading filled from p0 and p2; the last point p2 reuses p1's duration with a 1000
            // floor, and a lone point gets 1000.
            while (i < size) {
                next = null;
                if (i > 0){
                    previous = list.get(i - 1);
                }
                current = list.get(i++);
                if(i < size) {
                    next = list.get(i);
                }

                if (next != null){
                    setDurationBetween(current, next);
                }
                else if(previous != null && current != null) {
                    long duration = Math.max(previous.getDuration(), 1000);
                    current.setDuration(duration);
                }
                else if(current != null) {
                    current.setDuration(1000);
                }

                if (previous != null && next != null) {
                    fillMissingRotations(previous, current, next);
                }
            }
        }
        catch (IndexOutOfBoundsException|NullPointerException ex) {
            // an inconsistent track stops the calculation
        }
    }

    /**
     * Copies each car, driver, rating and seat field from the update only where the existing crew
     * has it empty or zero, so known values are never overwritten.
     */
    private static void mergeCrewData(Crew existingCrew, Crew updatedCrew) {
        if (TextUtils.isEmpty(existingCrew.getCarMark()) && !TextUtils.isEmpty(updatedCrew.getCarMark())) {
            existingCrew.setCarMark(updatedCrew.getCarMark());
        }

        if (TextUtils.isEmpty(existingCrew.getCarModel()) && !TextUtils.isEmpty(updatedCrew.getCarModel())) {
            existingCrew.setCarModel(updatedCrew.getCarModel());
        }

        if (TextUtils.isEmpty(existingCrew.getCarColor()) && !TextUtils.isEmpty(updatedCrew.getCarColor())) {
            existingCrew.setCarColor(updatedCrew.getCarColor());
        }

        if (TextUtils.isEmpty(existingCrew.getCarNumber()) && !TextUtils.isEmpty(updatedCrew.getCarNumber())) {
            existingCrew.setCarNumber(updatedCrew.getCarNumber());
        }

        if (TextUtils.isEmpty(existingCrew.getDriverName()) && !TextUtils.isEmpty(updatedCrew.getDriverName())) {
            existingCrew.setDriverName(updatedCrew.getDriverName());
        }

        if (existingCrew.getRating() == 0.0D && updatedCrew.getRating() != 0.0D) {
            existingCrew.setRating(updatedCrew.getRating());
        }

        if (existingCrew.getPassengerPlaces() == 0 && updatedCrew.getPassengerPlaces() != 0) {
            existingCrew.setPassengerPlaces(updatedCrew.getPassengerPlaces());
        }

        Queue<TrackPoint> existingTrack = existingCrew.getTrack();
        Queue<TrackPoint> updatedTrack = updatedCrew.getTrack();

        // When the ids differ, a non-empty incoming track replaces the existing one outright, and
        // position and state are not copied.
        if (existingCrew.getId() != updatedCrew.getId() && !updatedTrack.isEmpty()) {
            existingCrew.setTrack(updatedTrack);
            return;
        }

        // An update without track points moves the crew only if it has no track either, so a drawn
        // track is not contradicted by a bare position.
        if (updatedTrack.isEmpty()) {
            if (existingTrack.isEmpty()) {
                existingCrew.setLat(updatedCrew.getLat());
                existingCrew.setLon(updatedCrew.getLon());
            }
            return;
        }

        if (!existingTrack.isEmpty()) {
            // The existing track must be a LinkedList for this cast; only points newer than its
            // last point and not already present are appended, so history is never reordered.
            LinkedList<TrackPoint> existingList = (LinkedList<TrackPoint>) existingTrack;
            for (TrackPoint point : updatedTrack) {
                if (!existingTrack.contains(point) && point.getCalendar().compareTo(existingList.getLast().getCalendar()) > 0) {
                    existingTrack.offer(point);
                }
            }
        } else {
            for (TrackPoint point : updatedTrack) {
                existingTrack.offer(point);
            }
        }

        existingCrew.setLat(updatedCrew.getLat());
        existingCrew.setLon(updatedCrew.getLon());
        existingCrew.setState(updatedCrew.getState());

        // Durations and distance distribution are recomputed over the whole merged track, using
        // the cache's retry delay and effective timeout.
        fillTrackDurations(existingTrack);
        CrewRouteUtils.distributeDistance(existingTrack, CrewCache.getInstance().getRetryDelay(), CrewCache.getInstance().getEffectiveTimeout());
    }

    /**
     * Makes the existing list mirror the incoming one by Crew.equals: stale crews are removed, new
     * ones appended, and matching ones merged in place; an empty or null incoming list clears it.
     */
    public static void syncCrewList(List<Crew> existing, List<Crew> incoming) {
        if (existing == null) {
            existing = new ArrayList<>();
        }

        if (incoming == null || incoming.isEmpty()) {
            existing.clear();
            return;
        }

        List<Crew> toRemove = new ArrayList<>();
        for (Crew crew : existing) {
            if (!incoming.contains(crew)) {
                toRemove.add(crew);
            }
        }

        if (!toRemove.isEmpty()) {
            existing.removeAll(toRemove);
            toRemove.clear();
        }

        // The emptied removal list is reused here to collect crews to add.
        for (Crew crew : incoming) {
            if (!existing.contains(crew)) {
                toRemove.add(crew);
            }
        }

        if (!toRemove.isEmpty()) {
            existing.addAll(toRemove);
        }

        // Every incoming crew is merged into each equal existing entry, including the ones just
        // added, which then merge with themselves.
        for (Crew crew : incoming) {
            if (crew == null) {
                continue;
            }

            for (Crew existingCrew : existing) {
                if (existingCrew != null && crew.equals(existingCrew)) {
                    mergeCrewData(existingCrew, crew);
                }
            }
        }
    }


    /**
     * A new list with the same crews, so the caller can change it without touching the source.
     */
    public static List<Crew> copyCrews(List<Crew> crews) {
        return crews == null ? new ArrayList<>() : new ArrayList<>(crews);
    }

    /**
     * Always returns a new list, empty for null input.
     */
    public static List<Crew> filterNonNull(List<Crew> crews) {
        List<Crew> result = new ArrayList<>();
        if (crews != null) {
            for (Crew crew : crews) {
                if (crew != null) {
                    result.add(crew);
                }
            }
        }
        return result;
    }

    /**
     * Keeps the first crew of every id, in list order.
     */
    public static List<Crew> withoutDuplicates(List<Crew> crews) {
        List<Crew> result = new ArrayList<>();
        if (crews != null) {
            for (Crew crew : crews) {
                // Id lookup scans the result each time, so the cost grows with the square of the
                // list length; null entries are dropped.
                if (crew != null && !containsCrewId(result, crew)) {
                    result.add(crew);
                }
            }
        }
        return result;
    }
}

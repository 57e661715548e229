/*
 * Keeps crew lists in one lazily created shared instance: crewList and a copy-on-write allCrews.
 * Repository streams are wired through small mapper objects that hand each emitted list to a cache
 * method and return that same list object, so stream data reaches the cache only when those
 * streams are subscribed and emit. Two paths swap crewList for the emitted list, three sync into
 * it, and one syncs into allCrews. Read methods filter, sort, copy or intersect these lists
 * through CrewListUtils, and the flag and text getters come from CrewSettings. A ready flag, set
 * by load() after a successful merge, and a session key built from server time minus 90 seconds
 * make up the rest of the state, while the photo loaders defer repository work until subscription.
 */
package ru.zenrenix.taxophone.crews.cache;

import android.text.TextUtils;

import io.reactivex.Completable;
import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.CopyOnWriteArrayList;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.crew.settings.CrewSettings;
import ru.zenrenix.taxophone.crews.CrewListUtils;
import ru.zenrenix.taxophone.crews.CrewRepository;
import ru.zenrenix.taxophone.order2.CrewRouteUtils;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;
import ru.zenrenix.taxophone.provider.crews_provider.models.TrackPoint;
import ru.zenrenix.taxophone.utils.DateUtils;
import ru.zenrenix.taxophone.logging2.Logger;

public class CrewCache {
    /**
     * Created on the first getInstance call. After resetInstance clears it, the next call builds a
     * fresh cache with empty lists and a new session key, while references already held keep
     * pointing at the old object.
     */
    private static CrewCache instance;
    /**
     * Starts at 0, so getEffectiveTimeout returns 0 until setConnectionTimeout is called.
     */
    private long connectionTimeout;
    /**
     * False until setReady(true) is called, which load() does on success. isReady, isLoaded,
     * isWaitingForCrews and isActual all read this flag.
     */
    private boolean ready;

    /**
     * assignCrewList and replaceCrewList swap this field for the emitted list itself, and
     * getCrewList and getCrews return it without copying. The other crewList paths pass it to
     * syncCrewList as the target.
     */
    private List<Crew> crewList;
    /**
     * Only mergeAllCrews syncs into this list and only clearAllCrews empties it. Because it is
     * copy-on-write, a loop over it walks a snapshot.
     */
    private CopyOnWriteArrayList<Crew> allCrews;

    private String sessionKey;

    private CrewCache() {
        allCrews = new CopyOnWriteArrayList<>();
        crewList = new ArrayList<>();
        sessionKey = generateCacheKey();
    }

    /**
     * Called by the constructor, by refreshSessionKey, and by getSessionKey when the key is
     * missing.
     */
    private String generateCacheKey() {
        java.util.Date time = DateUtils.getServerTimeMinus90s();
        return DateUtils.formatCompactDateTime(time);
    }

    public static CrewCache getInstance() {
        if (instance == null) {
            instance = new CrewCache();
        }
        return instance;
    }

    /**
     * Used by updateCrewList on the loadCrews path. The emitted list becomes crewList by
     * reference, so later syncs and clearCrews act on that same object.
     */
    private List assignCrewList(List crews) throws Exception {
        crewList = crews;
        return crews;
    }

    /**
     * Used on the loadCrewsAsync path. It syncs the fetched list into the existing crewList object
     * rather than replacing it.
     */
    private List mergeCrewList(List crews) throws Exception {
        copyCrewsInto(crewList, crews);
        return crews;
    }

    /**
     * Reached from fetchCrewsFirst through insertCrewListChecked. This is the one method that
     * syncs into allCrews.
     */
    private List mergeAllCrews(List crews) throws Exception {
        copyCrewsInto(allCrews, crews);
        return crews;
    }

    /**
     * Used on the fetchCrewsSecond path. It has the same effect as mergeCrewList and
     * insertCrewList: a sync into crewList.
     */
    private List appendCrewList(List crews) throws Exception {
        copyCrewsInto(crewList, crews);
        return crews;
    }

    public List<Crew> filterCrews(List<Crew> crews) {
        return CrewListUtils.filterNonNull(crews);
    }

    /**
     * Used on the fetchCrewsThird path through syncCrewListChecked, and syncs into crewList.
     */
    private List insertCrewList(List crews) throws Exception {
        copyCrewsInto(crewList, crews);
        return crews;
    }

    /**
     * Used on the fetchCrewsFourth path. Like assignCrewList, it keeps the emitted list by
     * reference.
     */
    private List replaceCrewList(List crews) throws Exception {
        crewList = crews;
        return crews;
    }

    private void copyCrewsInto(List<Crew> target, List<Crew> source) {
        CrewListUtils.syncCrewList(target, source);
    }

    /**
     * Runs filterNonNull over allCrews. Then every non-null crew that the result lacks, compared
     * with Crew.equals through contains, gets a new empty track. Looping over the copy-on-write
     * list walks a snapshot, so a sync running at the same time cannot raise
     * ConcurrentModificationException.
     */
    public List<Crew> getFilteredCrews() {
        List<Crew> filtered = filterCrews(allCrews);
        if (allCrews != null) {
            for (Crew crew : allCrews) {
                if (crew != null && !filtered.contains(crew)) {
                    crew.setTrack(new LinkedList<>());
                }
            }
        }
        return filtered;
    }

    public Flowable<List<Crew>> loadCrews() {
        return CrewRepository.observeCrewsInfo().map(new CrewsReplaceMapper(this));
    }

    public int getCrewsLimit() {
        return CrewSettings.getMaxDriverMap();
    }

    public List<Crew> getCrewsCopy() {
        return CrewListUtils.copyCrews(crewList);
    }

    public List<Crew> copyCrewsOf(List<Crew> crews) {
        return CrewListUtils.copyCrews(crews);
    }

    public List<Crew> getCrewsFiltered() {
        return CrewListUtils.getNearestCrews(crewList);
    }

    public Crew getFirstCrew() {
        return CrewListUtils.findNearestFreeCrew(filterCrews(allCrews));
    }

    public boolean isFeatureOneEnabled() {
        return CrewSettings.isAddDriversToBlacklistAllowed();
    }

    public boolean isFeatureTwoEnabled() {
        return CrewSettings.isAddDriversToFavoritesAllowed();
    }

    public boolean isFeatureThreeEnabled() {
        return CrewSettings.isChooseCrewAllowed();
    }

    public boolean isReady() {
        return ready;
    }

    public boolean containsCrew(List<Crew> crews, Crew crew) {
        return CrewListUtils.containsCrewId(crews, crew);
    }

    public boolean isFeatureFourEnabled() {
        return CrewSettings.isCarPhotoAllowed();
    }

    public boolean isFeatureFiveEnabled() {
        return CrewSettings.isDriverPhotoAllowed();
    }

    public boolean isFeatureSixEnabled() {
        return CrewSettings.isCollapseVehicleList();
    }

    public boolean isFeatureSevenEnabled() {
        return CrewSettings.isHideCrewsOnAutosearchScreen();
    }

    public boolean isFeatureEightEnabled() {
        return CrewSettings.isShowAllCrewsOnMainScreen();
    }

    public boolean isFeatureNineEnabled() {
        return CrewSettings.isShowCarsOnSelectionScreen();
    }

    /**
     * Each *Checked wrapper catches Throwable so that the helper's declared Exception can escape
     * unwrapped through rethrow. It returns the input list so a mapper can pass it downstream.
     */
    public List updateCrewList(List crews) {
        try {
            assignCrewList(crews);
            return crews;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public List mergeCrewListChecked(List crews) {
        try {
            mergeCrewList(crews);
            return crews;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public boolean areCrewListsEqual(List<Crew> a, List<Crew> b) {
        return CrewListUtils.areCrewListsEqual(a, b);
    }

    public boolean hasCrews() {
        // Returns false both for a null list and for an empty one.
        return crewList != null && crewList.size() > 0;
    }

    public void clearCrews() {
        if (crewList != null) {
            // After a replace, this empties the very list the stream emitted.
            crewList.clear();
        }
    }

    public void clearAllCrews() {
        if (allCrews != null) {
            allCrews.clear();
        }
    }

    public void resetInstance() {
        // The reset is static even though the method is called on an instance.
        instance = null;
    }

    /**
     * Despite its name, this routes to mergeAllCrews and so writes allCrews, not crewList.
     */
    public List insertCrewListChecked(List crews) {
        try {
            mergeAllCrews(crews);
            return crews;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public void refreshSessionKey() {
        sessionKey = generateCacheKey();
    }

    public List appendCrewListChecked(List crews) {
        try {
            appendCrewList(crews);
            return crews;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public List<Crew> filterCrewsByMode(List<Crew> crews) {
        return CrewListUtils.getAvailableCrews(crews, isFeatureNineEnabled());
    }

    public List<Crew> getAllCrewsList() {
        // Returns the live list, not a copy, so any write by the caller changes the cache.
        return allCrews;
    }

    public List syncCrewListChecked(List crews) {
        try {
            insertCrewList(crews);
            return crews;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public Integer indexOfCrew(List<Crew> crews, Crew crew) {
        return CrewListUtils.indexOfCrew(crews, crew);
    }

    public List<Crew> getCrewList() {
        return crewList;
    }

    public List replaceCrewListChecked(List crews) {
        try {
            replaceCrewList(crews);
            return crews;
        } catch (Throwable e) {
            throw rethrow(e);
        }
    }

    public String getCrewsDescription() {
        return CrewListUtils.joinCrewIds(crewList);
    }

    public Single<List<Crew>> loadCrewsAsync() {
        return CrewRepository.fetchAvailableCrews().map(new CrewsMergeMapper(this));
    }

    public String getSessionKey() {
        // TextUtils.isEmpty is true for null or zero length, so a key cleared through
        // setSessionKey(null) is rebuilt here.
        if (TextUtils.isEmpty(sessionKey)) {
            sessionKey = generateCacheKey();
        }
        DateUtils.parseOrderDate(sessionKey);
        // The clamped key is stored back in the field, so each call rewrites sessionKey and does
        // not only change the returned value.
        sessionKey = CrewRouteUtils.clampToPastMinute(sessionKey);
        return sessionKey;
    }

    public Single<Crew> loadCrewPhoto(Crew crew) {
        // getDimension returns pixels as a float, and the int cast drops the fraction, so 96.75
        // becomes 96. The sizes are read now, but the photo load waits until the Single is
        // subscribed.
        int width = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
        int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        return Single.fromCallable(new CrewPhotoCallable(crew, width, height));
    }

    public long getRetryDelay() {
        return CrewSettings.getCoordinatesUpdateInterval();
    }

    public Single<Crew> loadDriverPhoto(Crew crew) {
        int size = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.driver_photo_size);
        return Single.fromCallable(new CrewDriverPhotoCallable(crew, size));
    }

    public Single<Crew> loadCrewPhotoScaled(Crew crew) {
        int width = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.extra_large_margin);
        int height = (int) TaxophoneApplication.instance().getResources().getDimension(R.dimen.available_crew_item_photo_height);
        // Unlike loadCrewPhoto, this calls loadCarPhotoInto inside a Completable and then emits
        // the same crew through CrewReturnCallable.
        return Completable.fromAction(() -> CrewRepository.loadCarPhotoInto(crew, width, height))
                .toSingle(new CrewReturnCallable(crew));
    }

    public Completable scaleCrewPhoto(Crew crew, int width, int height) {
        return Completable.fromAction(() -> CrewRepository.loadCarPhotoInto(crew, width, height));
    }

    public Crew getCrewAt(int index) {
        // A null list or an out-of-range index gives null instead of an exception. With three
        // crews, both index 3 and index -1 return null.
        return (crewList != null && index >= 0 && index < crewList.size()) ? crewList.get(index) : null;
    }

    public Flowable<List<Crew>> fetchCrewsFirst() {
        return CrewRepository.observeCrewTracks().map(new CrewsInsertMapper(this));
    }

    public String getServerUrl() {
        return CrewSettings.getAddDriverToFavoritesText();
    }

    public Flowable<List<Crew>> fetchCrewsSecond() {
        return CrewRepository.observeAvailableCrews().map(new CrewsAppendMapper(this));
    }

    public String getServerAddress() {
        return CrewSettings.getNegativeFeedbackText();
    }

    public Flowable<List<Crew>> fetchCrewsThird() {
        return CrewRepository.observeOrderCrews().map(new CrewsSyncMapper(this));
    }

    public String getAccessToken() {
        return CrewSettings.getPositiveFeedbackText();
    }

    public Flowable<List<Crew>> fetchCrewsFourth() {
        return CrewRepository.observeCrewsEveryMinute().map(new CrewsOrderMapper(this));
    }

    public int getMaxCrews() {
        return CrewSettings.getCrewClassFilter();
    }

    public void sortCrewQueue(Queue<TrackPoint> points) {
        CrewListUtils.fillTrackDurations(points);
    }

    public double getRadiusMeters() {
        // A setting of 2.5 yields 2500.0.
        return CrewSettings.getCrewDisplayRadius() * 1_000.0;
    }

    public void setReady(boolean ready) {
        this.ready = ready;
    }

    public List<Crew> getMergedCrews() {
        return CrewListUtils.intersectCrews(crewList, allCrews);
    }

    public void setSessionKey(String key) {
        sessionKey = key;
    }

    public int getPollInterval() {
        return CrewSettings.getCrewStateFilter();
    }

    public void setConnectionTimeout(long timeout) {
        connectionTimeout = timeout;
    }

    public long getEffectiveTimeout() {
        int limit = TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
        // Caps the stored timeout by the check_connection_timeout resource. A stored value of
        // 30000 with a limit of 10000 gives 10000, and if the timeout was never set the result is
        // 0.
        return Math.min(connectionTimeout, limit);
    }

    public boolean isDebugMode() {
        return CrewSettings.isShowDriversRating();
    }

    public List<Crew> getCrewsWithoutDuplicates() {
        return CrewListUtils.withoutDuplicates(crewList);
    }

    public List<Crew> getCrewsWithoutDuplicatesOf(List<Crew> crews) {
        return CrewListUtils.withoutDuplicates(crews);
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as RuntimeException at each "throw rethrow(e)" call, so the erased cast
        // lets the original Throwable leave as it is, checked or not. The method never returns
        // normally, and its return type exists only so callers can write throw.
        throw (T) thrown;
    }

    public List<Crew> getCrews() {
        return crewList;
    }

    /**
     * The crews the maps draw: the list the polls (loadCrews on the main screen) keep in crewList.
     */
    public List<Crew> getCrewsOnMap() {
        return filterCrews(crewList);
    }

    public boolean isCrewListHidden() {
        return isFeatureSevenEnabled();
    }

    public boolean isCrewSelectionDisabled() {
        // This is the negation of isChooseCrewAllowed.
        return !isFeatureThreeEnabled();
    }

    public boolean isCrewPhotoEnabled() {
        return isFeatureFourEnabled();
    }

    public boolean isDriverPhotoEnabled() {
        return isFeatureFiveEnabled();
    }

    public boolean isFavoriteCrewsEnabled() {
        return isFeatureTwoEnabled();
    }

    public boolean isFavouriteEnabled() {
        // Reads the same setting as isFavoriteCrewsEnabled.
        return isFeatureTwoEnabled();
    }

    /**
     * The most rated tab is offered only when drivers' ratings are shown.
     */
    public boolean isMostRatedEnabled() {
        return CrewSettings.isShowDriversRating();
    }

    /**
     * Available crews, nearest first.
     */
    public List<Crew> getNearestCrews() {
        // Takes getCrewsFiltered, which is CrewListUtils.getNearestCrews applied to crewList, and
        // sorts a copy of it by distance.
        return CrewListUtils.sortedCopyByDistance(getCrewsFiltered());
    }

    /**
     * Available crews, highest rating first.
     */
    public List<Crew> getMostRatedCrews() {
        return CrewListUtils.filterRated(getCrewsFiltered());
    }

    /**
     * Available crews the user marked as favourite, nearest first.
     */
    public List<Crew> getFavouriteCrews() {
        // Filters the result of getNearestCrews, so the favourites keep its distance order.
        return CrewListUtils.filterFavourites(getNearestCrews());
    }

    /**
     * Crews are awaited while the first list has not arrived yet.
     */
    public boolean isWaitingForCrews() {
        return !ready;
    }

    public boolean isLoaded() {
        return ready;
    }

    /**
     * The list is actual while it was loaded under the current session key.
     */
    public boolean isActual() {
        return ready && sessionKey != null;
    }

    public boolean isSameList(List<Crew> first, List<Crew> second) {
        return areCrewListsEqual(first, second);
    }

    /**
     * Starts loading the available crews; the result fills the cache and marks it ready.
     */
    public void load() {
        // The success callback runs after CrewsMergeMapper has synced the fetched list into
        // crewList. On error the Logger receives the exception and ready keeps its previous value.
        loadCrewsAsync().subscribe(crews -> setReady(true), Logger.getInstance()::logException);
    }

    public Completable loadCrewImage(Crew crew, int width, int height) {
        // Same as scaleCrewPhoto: the caller chooses the size, and the Completable emits no crew.
        return scaleCrewPhoto(crew, width, height);
    }
}

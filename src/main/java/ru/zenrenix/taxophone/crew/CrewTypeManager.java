/*
 * Holds the app-wide crew-type model and the user's selected type, reading and writing both
 * through one CrewGroupSelector and exposing that selector's BehaviorSubject to subscribers.
 * load() fetches a response, and CrewTypeSaveFunction hands it to saveModel, which marks it
 * network-valid, renumbers, persists and stores it, then indexes type names by id. Readers use
 * getCurrent() for the visible subset or the repository model for every type. getSortedTypes and
 * getFilteredTypes memoize their sorted lists until clearSorted or setNeedsUpdate(true) drops
 * them. Many later methods only forward to earlier ones.
 */
package ru.zenrenix.taxophone.crew;

import android.util.SparseArray;

import io.reactivex.Maybe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.crewgroups.CrewGroupSelector;
import ru.zenrenix.taxophone.crewgroups.CrewGroupUtils;
import ru.zenrenix.taxophone.crewgroups.CrewGroupsLoader;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.validation.ValidatableItem;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.order_provider.models.order_models.OrderBuilder;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmCompany;
import android.text.TextUtils;

public class CrewTypeManager {
    private static CrewTypeManager instance;
    /**
     * Static and read only by the constructor, so a change made through setOfflineMode reaches a
     * manager built afterwards, that is, after resetInstance and the next getInstance.
     */
    private static boolean offlineMode;
    private final CrewGroupSelector repo;
    /**
     * Memoized results of getSortedTypes and getFilteredTypes; null means not computed yet or
     * dropped by clearSorted.
     */
    private List<CrewType> sortedTypes;
    private List<CrewType> sortedFiltered;
    private final io.reactivex.subjects.BehaviorSubject<CrewTypesResponse> subject;
    /**
     * Type id to name, filled by indexNames. Entries are added or overwritten but never removed,
     * so names of types missing from a later model stay.
     */
    private final SparseArray<String> names;
    /**
     * Set to true by every selection through selectCrewType and cleared only through
     * setUserSelected or resetSelection; isCrewGroupSelectionNeeded reads it.
     */
    private boolean userSelected;

    private CrewTypeManager() {

        this.names = new SparseArray();

        this.repo = new CrewGroupSelector(offlineMode);
        // The same subject object the repository holds, so getSubject() subscribers see whatever
        // the repository emits on it.
        this.subject = repo.crewGroupsSubject;
    }

    public static boolean isCrewChanged(CrewTypesResponse crew, VtmCompany vtmCompany) {
        // True when no response is cached or its id differs from the company's crew-groups
        // timestamp, e.g. id 17 against timestamp 18 reports a change.
        return crew == null || crew.getId() != vtmCompany.getCrewGroupsTimestamp();
    }

    /**
     * Lazily creates the single shared manager; after resetInstance sets it back to null, the next
     * call builds a new one.
     */
    public static CrewTypeManager getInstance() {
        if (instance == null) {
            synchronized (CrewTypeManager.class) {
                if (instance == null) {
                    instance = new CrewTypeManager();
                }
            }
        }
        return instance;
    }

    /**
     * A null model or null type list leaves the index as it was.
     */
    private void indexNames(CrewTypesResponse model) {
        if (model == null) {
            return;
        }
        List<CrewType> source = model.getCrewTypes();
        if (source == null) {
            return;
        }
        for (CrewType type : source) {
            this.names.put(type.getId(), type.getName());
        }
    }

    private CrewTypesResponse prepareAndStore(CrewTypesResponse model) throws Exception {
        // The state is set before storing, so the persisted copy and the repository copy both
        // carry NETWORK_VALID.
        model.setState(ValidatableItem.Status.NETWORK_VALID);
        // Renumbering runs before saving so the stored model has the new numbering; names are
        // indexed last from that same object.
        CrewGroupUtils.renumberGroups(model);
        CrewGroupSelector.saveCrewGroups(model);
        this.repo.setCrewGroups(model);
        indexNames(model);
        return model;
    }

    public Maybe<CrewTypesResponse> load() {
        Logger.getInstance().debugWithTag(CrewTypeManager.class, "LOADING", "I started");
        // Nothing is fetched until subscription. A null fetch result completes the Maybe empty
        // without saving, an exception arrives as onError, and a response is stored by
        // CrewTypeSaveFunction before it is emitted.
        return Maybe
                .fromCallable(CrewGroupsLoader::fetchCrewGroups)
                .map(new CrewTypeSaveFunction(this));
    }

    public void reset() {
        this.repo.selectPreferredGroup();
    }

    public void refresh() {
        CrewGroupUtils.ensureSelectedGroup();
    }

    public void setOfflineMode(boolean b) {
        offlineMode = b;
    }

    /**
     * Changes the state on the live model in place and then hands the same model back to the
     * repository.
     */
    public void updateStatus(ValidatableItem.Status status) {
        CrewTypesResponse model = getModel();
        if (model != null) {
            model.setState(status);
        }
        this.repo.setCrewGroups(model);
    }

    public void setUserSelected(boolean z) {
        this.userSelected = z;
    }

    public void selectCrewType(CrewType crewType) {
        // The flag is set and the repository updated for any argument, null or special included;
        // the order builder is changed only for a non-null, non-special type, so picking a special
        // type keeps the order's previous type.
        this.userSelected = true;
        this.repo.setSelectedType(crewType);
        OrderBuilder instance = OrderBuilder.getInstance();
        if (instance != null && crewType != null && !crewType.isSpecial()) {
            instance.setCrewType(crewType);
        }
    }

    public void selectCrewTypeById(int i2) {
        CrewType findById = findById(i2);
        if (findById != null) {
            selectCrewType(findById);
        } else {
            // An unknown id selects nothing; the visible model is applied to the repository with
            // false, where saveCurrent passes true.
            this.repo.applyCrewGroups(getCurrent(), false);
        }
    }

    public void flush() {
        CrewGroupUtils.enableSpecialTransportIfAvailable();
    }

    public void clear() {
        this.repo.updateSelectedGroup();
    }

    public void resetInstance() {
        // Clears the static reference only; holders of the old manager keep using it, while the
        // next getInstance builds one with empty caches, names and flags.
        instance = null;
    }

    public void saveCurrent() {
        this.repo.applyCrewGroups(getCurrent(), true);
    }

    public void clearSorted() {
        this.sortedTypes = null;
        this.sortedFiltered = null;
    }

    public SparseArray<String> getNames() {
        // Returns the live array, not a copy, so callers see later indexing.
        return this.names;
    }

    /**
     * Only non-null, non-special types of the visible model count; a missing model or empty list
     * gives an empty list, never null.
     */
    public List<Integer> getActiveTypeIds() {
        List<Integer> ids = new ArrayList<>();
        CrewTypesResponse current = getInstance().getCurrent();
        if (current == null) {
            return ids;
        }

        List<CrewType> crewTypes = current.getCrewTypes();
        if (crewTypes == null || crewTypes.isEmpty()) {
            return ids;
        }

        for (CrewType type : crewTypes) {
            if (type != null && !type.isSpecial()) {
                ids.add(type.getId());
            }
        }
        return ids;
    }

    /**
     * Searches the full repository model, so types that getCurrent filters out are still found;
     * null when nothing is loaded or no id matches.
     */
    public CrewType findById(int typeId) {
        CrewTypesResponse crewGroups = this.repo.getCrewGroups();
        if (crewGroups == null) {
            return null;
        }
        for (CrewType type : crewGroups.getCrewTypes()) {
            // equals boxes typeId, so ids match by value rather than by reference.
            if (type.getId().equals(typeId)) {
                return type;
            }
        }
        return null;
    }

    public io.reactivex.subjects.BehaviorSubject<CrewTypesResponse> getSubject() {
        return this.subject;
    }

    public CrewTypesResponse getCurrent() {
        CrewTypesResponse crewGroups = this.repo.getCrewGroups();
        // Names are indexed from the unfiltered model before filtering, so getNames also covers
        // types that are not visible.
        indexNames(crewGroups);
        return CrewGroupUtils.filterVisibleGroups(crewGroups);
    }

    public List<CrewType> getTypes(boolean needSpecial) {
        CrewTypesResponse filtered = CrewGroupUtils.filterSpecialGroups(this.repo.getCrewGroups(), needSpecial);
        if (filtered == null) {
            return null;
        }
        return filtered.getCrewTypes();
    }

    public List<CrewType> getAllTypes() {
        return CrewGroupUtils.getAvailableGroups();
    }

    public CrewTypesResponse getModel() {
        return this.repo.getCrewGroups();
    }

    public CrewType getSelectedType() {
        return this.repo.getSelectedType();
    }

    /**
     * 0 when nothing is selected.
     */
    public int getSelectedId() {
        if (this.repo.getSelectedType() != null) {
            return this.repo.getSelectedType().getId();
        }
        return 0;
    }

    /**
     * Starts from getTypes(false) and keeps only non-null types whose isSpecial is true; empty
     * when none match.
     */
    public List<Integer> getGroupIds() {
        List<Integer> ids = new ArrayList<>();
        List<CrewType> types = getTypes(false);
        if (types == null) {
            return ids;
        }

        for (CrewType type : types) {
            if (type != null && type.isSpecial()) {
                ids.add(type.getId());
            }
        }
        return ids;
    }

    public List<CrewType> getSortedTypes() {
        // A filled cache is returned as is, even if the model has changed since, until clearSorted
        // or setNeedsUpdate(true).
        if (this.sortedTypes != null) {
            return this.sortedTypes;
        }

        List<CrewType> topGroups = CrewGroupUtils.getTopLevelGroups(getCurrent());
        // A null or empty result is not cached, so an empty model is queried again on each call.
        if (topGroups == null || topGroups.isEmpty()) {
            return topGroups;
        }

        // Sorts in place the list getTopLevelGroups returned; that same list object is cached and
        // given to every caller.
        Collections.sort(topGroups, CrewGroupUtils.groupOrderComparator());
        this.sortedTypes = topGroups;
        return topGroups;
    }

    public CrewType findParentGroup(final CrewType type) {
        // Searches the memoized top-level list, so it sees the model as of the last cache fill.
        return CrewGroupUtils.findParentGroup(getSortedTypes(), type);
    }

    public List<CrewType> getChildGroups(final CrewType type) {
        return CrewGroupUtils.getChildGroups(getCurrent(), type);
    }

    public List<CrewType> getFilteredTypes(boolean needSpecial, boolean needNonSpecial) {
        // Follows the getSortedTypes rules: null or empty results are not cached, and a filled
        // cache is kept until clearSorted.
        if (this.sortedFiltered != null) {
            return this.sortedFiltered;
        }

        List<CrewType> filtered = CrewGroupUtils.filterNormalGroups(getCurrent(), needSpecial, needNonSpecial);
        if (filtered == null || filtered.isEmpty()) {
            return filtered;
        }

        Collections.sort(filtered, CrewGroupUtils.groupOrderComparator());
        this.sortedFiltered = filtered;
        return filtered;
    }

    public boolean hasTypes(boolean groupedOnly) {
        // Not memoized, so each call filters the current model again: groupedOnly checks top-level
        // groups, otherwise what filterNormalGroups returns for (true, false).
        List<CrewType> list = groupedOnly
                ? CrewGroupUtils.getTopLevelGroups(getCurrent())
                : CrewGroupUtils.filterNormalGroups(getCurrent(), true, false);
        return list != null && !list.isEmpty();
    }

    public boolean isUserSelected() {
        return this.userSelected;
    }

    public boolean isNormalSelected() {
        CrewType selectedType = getSelectedType();
        return selectedType != null && selectedType.getGroupProperties() == CrewType.CrewGroupProperties.NORMAL;
    }

    public boolean hasGroupTypes() {
        List<CrewType> types = getTypes(false);
        return types != null && !types.isEmpty();
    }

    public CrewTypesResponse saveModel(CrewTypesResponse model) {
        try {
            // Any failure from prepareAndStore, checked ones included, is rethrown unchanged
            // through sneakyThrow, so CrewTypeSaveFunction.apply, which declares no exceptions,
            // can call this; inside load() it reaches subscribers as onError.
            CrewTypesResponse prepared = prepareAndStore(model);
            return prepared;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    // Rethrows a checked exception without declaring it
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Erasure makes the cast to T unchecked, so the original Throwable is thrown as it is; the
        // method never returns, and its RuntimeException return type only lets callers write throw
        // sneakyThrow(th).
        throw (T) thrown;
    }

    // True until the map has shown the crews of the selected type once.
    private boolean firstShow = true;

    public boolean isFirstShow() {
        return firstShow;
    }

    public void setFirstShow(boolean firstShow) {
        this.firstShow = firstShow;
    }

    /**
     * This and the following accessors forward to the primary methods and keep no state of their
     * own.
     */
    public CrewType getSelectedCrewType() {
        return getSelectedType();
    }

    public CrewType getCurrentCrewType() {
        return getSelectedType();
    }

    public void setSelectedCrewType(CrewType crewType) {
        selectCrewType(crewType);
    }

    public void setSelectedType(CrewType crewType) {
        selectCrewType(crewType);
    }

    /**
     * Dropping the user's choice returns the selection to the preferred group.
     */
    public void resetSelection() {
        setUserSelected(false);
        reset();
    }

    public CrewType getCrewType(int typeId) {
        return findById(typeId);
    }

    public CrewTypesResponse getCrewTypes() {
        return getCurrent();
    }

    public List<CrewType> getCrewTypes(boolean needSpecial, boolean needNonSpecial) {
        return getFilteredTypes(needSpecial, needNonSpecial);
    }

    public List<CrewType> getCrewGroups() {
        return getSortedTypes();
    }

    public List<Integer> getCrewGroupIds() {
        return getGroupIds();
    }

    public io.reactivex.subjects.BehaviorSubject<CrewTypesResponse> getCrewTypesObservable() {
        return getSubject();
    }

    public CrewType getSuperGroup(CrewType type) {
        return findParentGroup(type);
    }

    public List<CrewType> getSubGroups(CrewType type) {
        return getChildGroups(type);
    }

    public List<CrewType> getGroupMembers(CrewType type) {
        return getChildGroups(type);
    }

    public List<CrewType> getTypesFor(CrewType type) {
        return getChildGroups(type);
    }

    /**
     * The first member of a group stands for the group; a type without members stands for itself.
     */
    public CrewType findGroupMember(CrewType type) {
        List<CrewType> members = getChildGroups(type);
        // Children [A, B] give A; a null or empty child list gives back the type passed in.
        return members != null && !members.isEmpty() ? members.get(0) : type;
    }

    /**
     * The group the given type belongs to, as getSuperGroup: a NORMAL type stands for itself.
     */
    public CrewType getNeighbor(CrewType type) {
        return findParentGroup(type);
    }

    public boolean hasDetailInfo() {
        CrewType selectedType = getSelectedType();
        // True only when a type is selected and its partner info is neither null nor empty.
        return selectedType != null && !TextUtils.isEmpty(selectedType.getPartnerInfo());
    }

    public boolean isEmptyCrewGroups(boolean groupedOnly) {
        return !hasTypes(groupedOnly);
    }

    /**
     * The user has to pick a group when several groups exist and none was chosen yet.
     */
    public boolean isCrewGroupSelectionNeeded() {
        List<CrewType> groups = getSortedTypes();
        // With two or more top-level groups and no choice made, this is true; a single group or an
        // earlier user pick makes it false.
        return !userSelected && groups != null && groups.size() > 1;
    }

    /**
     * The sorted lists are rebuilt on the next read.
     */
    public void setNeedsUpdate(boolean needsUpdate) {
        // Passing false does nothing; the caches are never filled here, only dropped.
        if (needsUpdate) {
            clearSorted();
        }
    }
}

/*
 * Holds the crew type chosen for new orders and republishes crew group lists to subscribers. The
 * constructor and setCrewGroups both pass a list through CrewGroupUtils.filterVisibleGroups into
 * applyCrewGroups. That method picks a type from the preference saved by setSelectedType, the
 * client's default group or the first list entry, and switches SpecialTransportManager on or off
 * along the way. Each change of selection goes through setSelectedType, so the stored preference
 * and selectedType move together. Unfiltered lists are cached in CustomizationCache and emitted on
 * crewGroupsSubject only after the selection has been updated.
 */
package ru.zenrenix.taxophone.crewgroups;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.zenrenix.taxophone.cache.store.CustomizationCache;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.logging2.Logger;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.preferences.AppPreferences;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;

/**
 * Responsible for the actual crew type that is currently selected
 */
public class CrewGroupSelector {

    /**
     * Replays the last emitted response to each new subscriber. The values are the unfiltered
     * lists as cached, not the filtered ones used for selection.
     */
    public io.reactivex.subjects.BehaviorSubject<CrewTypesResponse> crewGroupsSubject = io.reactivex.subjects.BehaviorSubject.create();

    /**
     * Written only through setSelectedType. The constructor's applyCrewGroups call gives it a
     * value before the object is returned.
     */
    private CrewType selectedType;
    /**
     * While true, a saved preference that points at a delivery or partner group may be restored.
     * applyCrewGroups clears it when it runs to its end, so later applies skip such groups.
     */
    private boolean initialSelection;

    public CrewGroupSelector(boolean initialSelection) {

        this.initialSelection = initialSelection;

        // May be null when nothing is cached. filterVisibleGroups then hands null through, and
        // applyCrewGroups selects a DefaultCrewType with special transport off.
        CrewTypesResponse preSavedCrewGroups = CustomizationCache.getInstance().getCurrentCrewTypes();

        // Passing false here means resolveGroupType keeps a restored preference whenever the
        // client's filter list is empty or contains it.
        applyCrewGroups(CrewGroupUtils.filterVisibleGroups(preSavedCrewGroups), false);

        // With nothing cached no value is emitted, so subscribers get nothing until the first
        // setCrewGroups.
        if (preSavedCrewGroups != null) {
            crewGroupsSubject.onNext(preSavedCrewGroups);
        }
    }

    /**
     * Reads users saved preference for crew groups
     *
     * @return id of selected group
     */
    private int readPreferredGroupType() {
        // Returns -1 when nothing usable is stored: an empty string, or text that fails to parse
        // (the exception is logged). Otherwise it returns the stored id, so "12" gives 12.
        // setSelectedType writes -100 for the special transport item and -1 for a DefaultCrewType.
        String preferredGroupId = AppPreferences.getString2("PreferdeCrewGroupType");

        if (preferredGroupId.equalsIgnoreCase("")) {
            return -1;
        }

        int result = -1;

        try {
            result = Integer.parseInt(preferredGroupId);
        } catch (NumberFormatException e) {
            Logger.getInstance().logException(e);
        }

        return result;
    }

    /**
     * Applies the current client's crew group filter to a candidate. Without a client, with the
     * filter switched off, or with no positive default group, the candidate is returned unchanged.
     * A candidate listed in the filter is kept unless forceFilter is set, and so is any candidate
     * when the list is empty. Otherwise the client's default group is looked up among the visible
     * cached groups, falling back to the first of them and then to a new DefaultCrewType. Example:
     * filter [3, 5], default 5 and candidate 7 give the visible group with id 5.
     */
    private CrewType resolveGroupType(CrewType groupType, boolean forceFilter) {
        /**
         * Contract: function always returns vaild CrewType under all circumances (sic!).
         */
        if (groupType == null) {
            return new DefaultCrewType();
        }
        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        if (currentClient == null) {
            return groupType;
        }
        if (!currentClient.isUseCrewGroupsFilter()) {
            return groupType;
        }
        CrewTypesResponse crewGrops;
        int defaultGroupId = currentClient.getDefaultCrewGroup();
        if (defaultGroupId <= 0) {
            return groupType;
        }
        if (currentClient.getCrewGroupsFilter() != null) {
            List<Integer> crewGroupsFiler = Collections.unmodifiableList(currentClient.getCrewGroupsFilter());
            if ((crewGroupsFiler.isEmpty() || crewGroupsFiler.contains(groupType.getId())) && !forceFilter) {
                return groupType;
            }
        }
        // Searches the cached list from getCrewGroups, not the list the caller is applying.
        // setCrewGroups caches before it applies, so the two agree there.
        crewGrops = CrewGroupUtils.filterVisibleGroups(getCrewGroups());
        if (crewGrops == null) {
            return new DefaultCrewType();
        }
        List<CrewType> types = Collections.unmodifiableList(crewGrops.getCrewTypes());
        if (types.isEmpty()) {
            return new DefaultCrewType();
        }

        // Entries are matched by id against the client's default; null entries are skipped.
        for (CrewType type: types) {
            if (type == null) {
                continue;
            }
            if (type.getId() == defaultGroupId) {
                return type;
            }
        }

        /* 2: take first valid */
        if (types.get(0) != null) {
            return types.get(0);
        }
        /* 3: DefaultCrewGroupType */
        return new DefaultCrewType();
    }

    /**
     * Only writes the cache. Unlike setCrewGroups, it neither reselects a type nor notifies
     * crewGroupsSubject.
     */
    public static void saveCrewGroups(CrewTypesResponse crewGroups) {
        CustomizationCache.getInstance().putCurrentCrewTypes(crewGroups);
    }

    /**
     * Returns true as soon as one non-null entry reports isSpecial. A null response, or a null or
     * empty list, yields false.
     */
    private boolean hasDisabledGroup(CrewTypesResponse crewGroups) {
        boolean result = false;

        if (crewGroups == null) {
            return result;
        }

        List<CrewType> crewTypes = crewGroups.getCrewTypes();

        if (crewTypes != null && !crewTypes.isEmpty()) {
            for (CrewType type : crewTypes) {
                if (type != null) {
                    if (type.isSpecial()) {
                        return true;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Reads the cache on every call and returns the unfiltered list.
     */
    public CrewTypesResponse getCrewGroups() {
        return CustomizationCache.getInstance().getCurrentCrewTypes();
    }

    public CrewType getSelectedType() {
        return this.selectedType;
    }

    /**
     * Moves the selection to the client's default group when the client has the crew group filter
     * on and a positive default id; otherwise it leaves the selection untouched. If the default is
     * not among the visible cached groups, the first visible entry is taken. With no visible
     * groups a DefaultCrewType is selected.
     */
    public void selectPreferredGroup() {
        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        if (currentClient == null) {
            return;
        }
        if (!currentClient.isUseCrewGroupsFilter()) {
            return;
        }
        CrewTypesResponse crewGrops;
        int defaultGroupId = currentClient.getDefaultCrewGroup();
        if (defaultGroupId <= 0) {
            return;
        }
        crewGrops = CrewGroupUtils.filterVisibleGroups(getCrewGroups());
        if (crewGrops == null) {
            setSelectedType(new DefaultCrewType());
            return;
        }
        List<CrewType> types = Collections.unmodifiableList(crewGrops.getCrewTypes());
        if (types.isEmpty()) {
            setSelectedType(new DefaultCrewType());
            return;
        }

        for (CrewType type: types) {
            if (type == null) {
                continue;
            }
            if (type.getId() == defaultGroupId) {
                setSelectedType(type);
                return;
            }
        }

        setSelectedType(types.get(0));
    }

    /**
     * Null is ignored, which keeps the cached list and the selection. The order matters: the cache
     * is written before applyCrewGroups, whose resolveGroupType reads from the cache. Subscribers
     * are notified last, so getSelectedType already reflects the new list when they react.
     */
    public void setCrewGroups(CrewTypesResponse crewGroups) {
        if (crewGroups == null) {
            return;
        }

        CustomizationCache.getInstance().putCurrentCrewTypes(crewGroups);
        applyCrewGroups(CrewGroupUtils.filterVisibleGroups(crewGroups), false);

        crewGroupsSubject.onNext(crewGroups);
    }



    /**
     * Persists the choice before storing it. A DefaultCrewType is saved as "-1", which
     * readPreferredGroupType treats as no preference. Any other type is saved as its id, so the
     * special transport item is saved as -100.
     */
    public void setSelectedType(CrewType selectedType) {
        AppPreferences.putString("PreferdeCrewGroupType",
                selectedType instanceof DefaultCrewType
                        ? "-1"
                        : String.valueOf(selectedType.getId()));

        this.selectedType = selectedType;
    }

    /**
     * Chooses a type for a freshly filtered list in this order. First, a saved special transport
     * choice (-100), if the client may use it and the list has a special entry. Next, a saved
     * concrete group found in the list. Otherwise, a fallback built from the first entry. Null
     * input, or a null or empty list, selects a DefaultCrewType and turns special transport off.
     */
    public void applyCrewGroups(CrewTypesResponse crewGroups, boolean useClientFilter) {
        // Do not call SetCrewGroups inside this function it will cause an infinite loop

        CrewType is_unknown = new DefaultCrewType();

        if (crewGroups != null) {
            List<CrewType> crewTypes = crewGroups.getCrewTypes();

            // Read before any setSelectedType call below, because each such call overwrites the
            // saved preference.
            int preferredGroupId = readPreferredGroupType();

            if (crewTypes == null || crewTypes.isEmpty()) {
                setSelectedType(is_unknown);
                SpecialTransportManager.getInstance().setActive(false);
            } else {
                List<CrewType> types;
                // HIDE and null entries are dropped only when there are two or more entries; a
                // single entry is copied as is.
                if (crewTypes.size() > 1) {
                    types = new ArrayList<>(crewTypes.size());
                    for (CrewType type: crewTypes) {
                        if (type == null) {
                            continue;
                        }
                        if (type.getGroupProperties() == CrewType.CrewGroupProperties.HIDE) {
                            continue;
                        }
                        types.add(type);
                    }
                } else {
                    types = new ArrayList<>(crewTypes);
                }
                // if there are any valid groups
                if (preferredGroupId == -100) {
                    // CASE1: user explicitly selected special transport
                    ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();

                    // Checks the unfiltered response for a special entry. If any condition fails,
                    // special transport is switched off and the search falls through to case 3.
                    if (currentClient != null && currentClient.isCanUseSpecialTransport() && hasDisabledGroup(crewGroups)) {
                        CrewType specialTransportGroupItem = CrewGroupUtils.createSpecialTransportItem();
                        SpecialTransportManager.getInstance().setActive(true);
                        setSelectedType(specialTransportGroupItem);
                        return;
                    }
                    SpecialTransportManager.getInstance().setActive(false);
                } else if (preferredGroupId != -1) {
                    // CASE2: user selected some concrete crew group. Lets try to use it.
                    for (CrewType crewType: types) {
                        // Searches only the copy without hidden entries, so a saved id of a hidden
                        // group is not restored.
                        if (crewType.getId().equals( preferredGroupId )) {
                            if (!crewType.isSpecial()) {
                                // Special groups are never restored here. Delivery and partner
                                // groups are restored only while initialSelection holds.
                                if ((!crewType.isDelivery() || (crewType.isDelivery() && initialSelection))
                                        && (!crewType.isPartner() || (crewType.isPartner() && initialSelection))) {

                                    setSelectedType(resolveGroupType(crewType, useClientFilter));
                                    // Uses the matched entry's delivery flag even when
                                    // resolveGroupType has replaced that entry with the client's
                                    // default group.
                                    OrderManager.getInstance().setUnused(crewType.isDelivery());

                                    return;
                                }

                            }
                        }
                    }
                }

                // CASE 3: preferred group not found, or set to default, lets go out trying...
                if (SpecialTransportManager.getInstance().isActive()) {
                    // CASE 3.1: special transport mode activated, but no group selected. Lets get first active special transport group
                    if (types.get(0).isSpecial()) {
                        // Looks at the copy without hidden entries, while case 3.2 below looks at
                        // the unfiltered first entry.
                        setSelectedType(resolveGroupType(types.get(0), useClientFilter));
                    } else {
                        setSelectedType(is_unknown);
                    }
                } else {
                    // CASE 3.2 basic mode
                    if (!crewTypes.get(0).isSpecial()) {
                        // CASE 3.2.1: first crew group is not special, just use it
                        setSelectedType(resolveGroupType(crewTypes.get(0), useClientFilter));
                        // As in case 2, the flag comes from the raw first entry, not from what
                        // resolveGroupType returned.
                        OrderManager.getInstance().setUnused(crewTypes.get(0).isDelivery());
                    } else {
                        // CASE 3.2.2: first crew group is special, but not active. Use special transport item.
                        CrewType crewTypeSpecialTransport = CrewGroupUtils.createSpecialTransportItem();
                        setSelectedType(crewTypeSpecialTransport);
                        SpecialTransportManager.getInstance().setActive(true);
                    }
                }
            }
        } else {
            setSelectedType(is_unknown);
            SpecialTransportManager.getInstance().setActive(false);
        }
        // Reached only on paths that do not return early, so a selection restored in case 1 or
        // case 2 leaves initialSelection unchanged.
        initialSelection = false;
    }

    /**
     * Re-checks the selection against the current client's crew group filter. A selection whose id
     * is in the filter list is kept. A selected special transport item is kept while the client
     * may use special transport and a visible entry reports isSpecial. Otherwise the default group
     * is selected if it is visible; with no visible groups a DefaultCrewType is selected.
     */
    public void updateSelectedGroup() {
        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        if (currentClient == null) {
            return;
        }
        if (!currentClient.isUseCrewGroupsFilter()) {
            return;
        }
        CrewType selectedType = getSelectedType();
        if (currentClient.getCrewGroupsFilter() != null) {
            List<Integer> crewGroupsFilter = Collections.unmodifiableList(currentClient.getCrewGroupsFilter());
            if (crewGroupsFilter.contains(selectedType.getId())) {
                return;
            }
        }
        CrewTypesResponse crewGrops;
        int defaultGroupId = currentClient.getDefaultCrewGroup();
        // Unlike in selectPreferredGroup, this check comes after the filter list test, so a listed
        // selection returns even without a default group.
        if (defaultGroupId <= 0) {
            return;
        }
        crewGrops = CrewGroupUtils.filterVisibleGroups(getCrewGroups());
        if (crewGrops == null) {
            setSelectedType(new DefaultCrewType());
        } else {
            List<CrewType> types = Collections.unmodifiableList(crewGrops.getCrewTypes());
            if (types.isEmpty()) {
                setSelectedType(new DefaultCrewType());
            } else {
                if (selectedType.getId() == -100 && currentClient.isCanUseSpecialTransport()) {
                    for (CrewType type : types) {
                        if (type != null && type.isSpecial()) {
                            /* Idle special transport */
                            return;
                        }
                    }
                }

                CrewType defaultGroup = null;
                for (CrewType type: types) {
                    if (type == null) {
                        continue;
                    }
                    if (type.getId() == defaultGroupId) {
                        defaultGroup = type;
                        break;
                    }
                }
                // Leaves the selection as it was and skips the client notification below.
                if (defaultGroup == null) {
                    // the default group is not among the visible ones
                    return;
                }
                setSelectedType(defaultGroup);
            }
        }
        // Emitted only when one of the paths above changed the selection, including the
        // DefaultCrewType fallbacks.
        ClientManager.getInstance().getClientSubject().onNext(currentClient);
    }
}

/*
 * Static helpers that narrow crew type lists for display and selection. filterVisibleGroups and
 * filterSpecialGroups keep only types allowed at the geo object checked in VtmGroupManager,
 * optionally intersected with the current client's crew group filter. Visible lists replace
 * special types with one synthetic special transport item whose id is -100. getTopLevelGroups,
 * getChildGroups and findParentGroup build a two-level list from super group names, and
 * groupOrderComparator and renumberGroups order it. ensureSelectedGroup and
 * enableSpecialTransportIfAvailable push a choice into CrewTypeManager; no state is kept here
 * between calls.
 */
package ru.zenrenix.taxophone.crewgroups;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import ru.zenrenix.taxophone.R;
import ru.zenrenix.taxophone.TaxophoneApplication;
import ru.zenrenix.taxophone.client.ClientManager;
import ru.zenrenix.taxophone.client.model.ClientInfo;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.specialtransport.bundles.SpecialTransportManager;
import ru.zenrenix.taxophone.startup.AppDataSynchronizer;
import ru.zenrenix.taxophone.vtm.group.VtmGroupManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.DefaultCrewType;
import ru.zenrenix.taxophone.provider.vtm_group_provider.models.VtmGeoObject;

/**
 * Utility class to filter, group and order crew types by their CrewGroupProperties.
 */
public class CrewGroupUtils {

    /**
     * True only for a special type when the client is allowed to use special transport; a null
     * argument gives false.
     */
    private static boolean isSpecialGroupActive(ClientInfo clientInfo, CrewType crewType){
        boolean result = false;

        if (crewType == null || clientInfo == null) {
            return result;
        }

        if (crewType.isSpecial() && clientInfo.isCanUseSpecialTransport()) {
            result = true;
        }

        return result;
    }

    /**
     * Builds a synthetic header named after the member's super group name. Every header gets id
     * -101, so containsGroupNamed tells headers apart by name.
     */
    private static CrewType createSuperGroup(CrewType superGroup) {
        CrewType superGroupTmp = new CrewType();
        superGroupTmp.setGroupProperties(CrewType.CrewGroupProperties.SUPER_GROUP);
        superGroupTmp.setName(superGroup.getSuperGroupName());
        superGroupTmp.setId(-101);
        return superGroupTmp;
    }


    /**
     * Returns the input itself when it is null or empty, when no geo object is checked, or when
     * the checked one has id 0. Otherwise it returns a new response with the same id and
     * timestamp. Non-special types pass when allowed at the checked node, and must also be listed
     * when the client filter is active and non-empty. Special types are never copied; if one is
     * allowed and active, a single special transport item is appended at the end. Example: A and
     * special S allowed at node 4, B only at node 9, node 4 checked, no filter: result is A, then
     * the item.
     */
    public static CrewTypesResponse filterVisibleGroups(CrewTypesResponse allVisibleGroups) {
        if (allVisibleGroups == null || allVisibleGroups.getCrewTypes() == null || allVisibleGroups.getCrewTypes().isEmpty()) {
            return allVisibleGroups;
        }
        VtmGeoObject checkedNode = VtmGroupManager.getInstance().findCheckedItem();
        List< CrewType > crewTypesFiltered;
        List< CrewType > crewTypes = allVisibleGroups.getCrewTypes();
        boolean containsSpecialGroups = false;
        CrewTypesResponse crewTypesResponse;

        crewTypesFiltered = new ArrayList<>();

        if (null == checkedNode) {
            crewTypesResponse = allVisibleGroups;
            return crewTypesResponse;
        }

        if (checkedNode.getId() == 0) {
            crewTypesResponse = allVisibleGroups;
            return crewTypesResponse;
        }
        int crewTypesQtty = crewTypes.size();

        // The branch below runs only when the client has the filter on and its list is non-empty;
        // otherwise the unrestricted loop after it runs.
        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        if (currentClient != null && currentClient.isUseCrewGroupsFilter()) {
            List<Integer> crewGroupsFilter = Collections.unmodifiableList(currentClient.getCrewGroupsFilter());
            if (!crewGroupsFilter.isEmpty()) {
                for (int i = 0; i < crewTypesQtty; i++) {
                    CrewType crewType = crewTypes.get(i);
                    int crewTypeId = crewType.getId();
                    if (crewType.isSpecial()) {
                        if (isGroupAllowed(checkedNode, crewType) && isSpecialGroupActive(currentClient, crewType)) {
                            containsSpecialGroups = true;
                        }
                    } else {
                        if (!crewType.isSpecial() && isGroupAllowed(checkedNode, crewType) && crewGroupsFilter.contains(crewTypeId)) {
                            crewTypesFiltered.add(crewTypes.get(i));
                        }
                    }
                }
                if (containsSpecialGroups) {
                    CrewType specialTransportItem = createSpecialTransportItem();
                    // Only one item is added, however many active special types were seen.
                    if (!crewTypesFiltered.contains(specialTransportItem)) {
                        crewTypesFiltered.add(specialTransportItem);
                    }
                }
                crewTypesResponse = new CrewTypesResponse(allVisibleGroups.getId(), crewTypesFiltered);//filter by CheckedNode id WITH clients crew groups filter
                crewTypesResponse.setTimestamp(allVisibleGroups.getTimestamp());
                return crewTypesResponse;
            }
        }
        for (int i = 0; i < crewTypesQtty; i++) {
            CrewType crewType = crewTypes.get(i);
            if (crewType.isSpecial()) {
                if (isGroupAllowed(checkedNode, crewType) && isSpecialGroupActive(currentClient, crewType)) {
                    containsSpecialGroups = true;
                }
            } else if (isGroupAllowed(checkedNode, crewType)) {
                crewTypesFiltered.add(crewTypes.get(i));
            }
        }


        if (containsSpecialGroups) {
            CrewType specialTransportItem = createSpecialTransportItem();
            if (!crewTypesFiltered.contains(specialTransportItem)) {
                crewTypesFiltered.add(specialTransportItem);
            }
        }
        crewTypesResponse = new CrewTypesResponse(allVisibleGroups.getId(), crewTypesFiltered);
        crewTypesResponse.setTimestamp(allVisibleGroups.getTimestamp());
        return crewTypesResponse;
    }

    /**
     * Keeps only special types allowed at the checked geo object, in their original order, and
     * adds no synthetic item. The client's filter list narrows them further only when
     * withClientFilter is set, the filter is on and the list is non-empty. Unlike
     * filterVisibleGroups, it does not check whether the client may use special transport. The
     * early returns hand back the input itself, as there.
     */
    public static CrewTypesResponse filterSpecialGroups(CrewTypesResponse allVisibleGroups, boolean withClientFilter) {
        if (allVisibleGroups == null || allVisibleGroups.getCrewTypes() == null || allVisibleGroups.getCrewTypes().isEmpty()) {
            return allVisibleGroups;
        }
        VtmGeoObject checkedNode = VtmGroupManager.getInstance().findCheckedItem();
        List< CrewType > crewTypesFiltered;
        List< CrewType > crewTypes = allVisibleGroups.getCrewTypes();
        CrewTypesResponse crewTypesResponse;

        crewTypesFiltered = new ArrayList<>();

        if (null == checkedNode) {
            crewTypesResponse = allVisibleGroups;
            return crewTypesResponse;
        }

        if (checkedNode.getId() == 0) {
            crewTypesResponse = allVisibleGroups;
            return crewTypesResponse;
        }
        int crewTypesQtty = crewTypes.size();
        ClientInfo currentClient = ClientManager.getInstance().getCurrentClient();
        if (currentClient != null && currentClient.isUseCrewGroupsFilter() && withClientFilter) {
            List<Integer> crewGroupsFilter = Collections.unmodifiableList(currentClient.getCrewGroupsFilter());
            if (!crewGroupsFilter.isEmpty()) {
                for (int i = 0; i < crewTypesQtty; i++) {
                    CrewType crewType = crewTypes.get(i);
                    int crewTypeId = crewType.getId();
                    if (crewType.isSpecial() && isGroupAllowed(checkedNode, crewType) && crewGroupsFilter.contains(crewTypeId)) {
                        crewTypesFiltered.add(crewTypes.get(i));
                    }
                }
                crewTypesResponse = new CrewTypesResponse(allVisibleGroups.getId(), crewTypesFiltered);
                crewTypesResponse.setTimestamp(allVisibleGroups.getTimestamp());
                return crewTypesResponse;
            }
        }
        for (int i = 0; i < crewTypesQtty; i++) {
            CrewType crewType = crewTypes.get(i);
            if (crewType.isSpecial() && isGroupAllowed(checkedNode, crewType)) {
                crewTypesFiltered.add(crewTypes.get(i));
            }
        }

        crewTypesResponse = new CrewTypesResponse(allVisibleGroups.getId(), crewTypesFiltered);
        crewTypesResponse.setTimestamp(allVisibleGroups.getTimestamp());
        return crewTypesResponse;
    }

    /**
     * Returns null for a null response or a null or empty list; otherwise it returns a new list in
     * input order. Normal, delivery, partner, frame partner and special types appear as they are.
     * Each distinct non-empty super group name becomes one header at the position of its first
     * member, and the remaining entries are left out. Example: X and Y, both in super group
     * "Comfort", produce one "Comfort" header.
     */
    public static List<CrewType> getTopLevelGroups(CrewTypesResponse currentCrewGroups) {
        List<CrewType> topLevelGroups = null;
        if (currentCrewGroups != null) {
            List<CrewType> availableGroups = currentCrewGroups.getCrewTypes();
            if (availableGroups != null && !availableGroups.isEmpty()) {
                topLevelGroups = new ArrayList<>();
                for (CrewType crewGroup : availableGroups) {
                    if (crewGroup == null) {
                        continue;
                    }
                    CrewType.CrewGroupProperties properties = crewGroup.getGroupProperties();
                    String superGroupName = crewGroup.getSuperGroupName();

                    if (properties == CrewType.CrewGroupProperties.NORMAL ||
                            properties == CrewType.CrewGroupProperties.DELIVERY ||
                            properties == CrewType.CrewGroupProperties.PARTNER ||
                            properties == CrewType.CrewGroupProperties.FRAME_PARTNER ||
                            crewGroup.isSpecial()
                            ) {
                        topLevelGroups.add(crewGroup);
                    } else if (properties == CrewType.CrewGroupProperties.SUPER_GROUP) {
                        if (!TextUtils.isEmpty(superGroupName)) {
                            CrewType superGroup = createSuperGroup(crewGroup);
                            if (!containsGroupNamed(topLevelGroups, superGroup)) {
                                topLevelGroups.add(superGroup);
                            }
                        }
                    }
                }
            }
        }
        return topLevelGroups;
    }

    /**
     * Collects super group members whose super group name equals the parent's name, skipping an
     * entry named the same as its own super group. Unlike the other helpers, it returns an empty
     * list, not null, for missing input.
     */
    public static List<CrewType> getChildGroups(CrewTypesResponse currentCrewGroups, CrewType parentGroup) {
        List<CrewType> childrenCrewGroups = new ArrayList<>();
        if (currentCrewGroups == null) {
            return childrenCrewGroups;
        }
        if (parentGroup == null) {
            return childrenCrewGroups;
        }
        List<CrewType> availableGroups = currentCrewGroups.getCrewTypes();
        if (availableGroups != null && !availableGroups.isEmpty()) {
            for (CrewType crewGroup : availableGroups) {
                if (crewGroup == null) {
                    continue;
                }
                if (crewGroup.getGroupProperties() == CrewType.CrewGroupProperties.SUPER_GROUP) {

                    if (crewGroup.getSuperGroupName() != null &&
                            crewGroup.getSuperGroupName().equals(parentGroup.getName()) &&
                            !crewGroup.getSuperGroupName().equals(crewGroup.getName())) {
                        childrenCrewGroups.add(crewGroup);
                    }
                }
            }
        }
        return childrenCrewGroups;
    }

    /**
     * Returns null when there is no list. Otherwise it keeps normal types, delivery types when
     * showDeliveryGroups is set, and special types when showEmptyGroups is set, in input order.
     */
    public static List<CrewType> filterNormalGroups(CrewTypesResponse currentCrewGroups, boolean showEmptyGroups, boolean showDeliveryGroups) {
        List<CrewType> filtered = null;
        if (currentCrewGroups != null) {
            List<CrewType> availableGroups = currentCrewGroups.getCrewTypes();
            if (availableGroups != null && !availableGroups.isEmpty()) {
                filtered = new ArrayList<>();
                for (CrewType crewGroup : availableGroups) {
                    if (crewGroup == null) {
                        continue;
                    }

                    CrewType.CrewGroupProperties properties = crewGroup.getGroupProperties();

                    if (properties == CrewType.CrewGroupProperties.NORMAL ||
                            (properties == CrewType.CrewGroupProperties.DELIVERY && showDeliveryGroups) ||
                            (showEmptyGroups && crewGroup.isSpecial())) {
                        filtered.add(crewGroup);
                    }
                }
            }
        }
        return filtered;
    }

    /**
     * Reads CrewTypeManager's current list rather than the selector's cache and drops special and
     * null entries. Returns null when there is no list or it is empty.
     */
    public static List<CrewType> getAvailableGroups() {
        CrewTypesResponse currentCrewTypes = CrewTypeManager.getInstance().getCurrent();
        if (currentCrewTypes == null) {
            return null;
        }

        List<CrewType> typesFiltered = null;
        List<CrewType> types = currentCrewTypes.getCrewTypes();

        if (types != null && !types.isEmpty()) {
            typesFiltered = new ArrayList<>();
            for (CrewType type : types) {
                if (type == null) {
                    continue;
                }

                if (!type.isSpecial()) {
                    typesFiltered.add(type);
                }
            }
        }

        return typesFiltered;
    }

    /**
     * Builds a new item on each call. setSelectedType persists its id -100, and applyCrewGroups
     * compares the saved preference against that id to restore special transport mode.
     */
    static CrewType createSpecialTransportItem() {
        CrewType crewTypeSpecialTransport = new CrewType();
        crewTypeSpecialTransport.setName(TaxophoneApplication.instance().getString(R.string.special_transport_item_item_id));
        crewTypeSpecialTransport.setId(-100);
        crewTypeSpecialTransport.setSpecialTransport(true);
        crewTypeSpecialTransport.setMapIcon(7);
        crewTypeSpecialTransport.setGroupProperties(CrewType.CrewGroupProperties.SPECIAL_TRANSPORT);
        return crewTypeSpecialTransport;
    }

    /**
     * A NORMAL group is its own parent. Otherwise the first group in allGroups whose name equals
     * the searched group's super group name is returned. The result is null when there is no super
     * group name or no match.
     */
    public static CrewType findParentGroup(List<CrewType> allGroups, CrewType searchedCrewGroup) {
        CrewType foundParent = null;

        if (searchedCrewGroup != null && searchedCrewGroup.getGroupProperties() == CrewType.CrewGroupProperties.NORMAL) {
            return searchedCrewGroup;
        }

        if (allGroups == null || allGroups.isEmpty() || searchedCrewGroup == null ||
                searchedCrewGroup.getSuperGroupName() == null || searchedCrewGroup.getSuperGroupName().equals("")) {
            return null;
        }

        for (CrewType group : allGroups) {
            if (group != null && searchedCrewGroup.getSuperGroupName().equals(group.getName())) {
                foundParent = group;
                break;
            }
        }

        return foundParent;
    }

    /**
     * Orders by CrewGroupProperties ordinal, then by index between two NORMAL groups and by
     * priority between two SUPER_GROUP headers. A null group compares equal to anything, and a
     * missing property falls back to index order.
     */
    public static Comparator<CrewType> groupOrderComparator() {
        return (CrewType lhsCrewGroup, CrewType rhsCrewGroup) -> {
            // -1 - less than, 1 - greater than, 0 - equal

            int result = 0;

            if (lhsCrewGroup == null || rhsCrewGroup == null) {
                return result;
            }

            CrewType.CrewGroupProperties lhs_properties = lhsCrewGroup.getGroupProperties();
            CrewType.CrewGroupProperties rhs_properties = rhsCrewGroup.getGroupProperties();

            if (lhs_properties == null || rhs_properties == null) {
                return Integer.compare(lhsCrewGroup.getIndex(), rhsCrewGroup.getIndex());
            }

            result = Integer.compare(lhs_properties.ordinal(), rhs_properties.ordinal());

            if (lhs_properties == CrewType.CrewGroupProperties.NORMAL && rhs_properties == CrewType.CrewGroupProperties.NORMAL) {
                result = Integer.compare(lhsCrewGroup.getIndex(), rhsCrewGroup.getIndex());
            }
            if (lhs_properties == CrewType.CrewGroupProperties.SUPER_GROUP && rhs_properties == CrewType.CrewGroupProperties.SUPER_GROUP) {
                int lhsPriority = lhsCrewGroup.getPriority();
                int rhsPriority = rhsCrewGroup.getPriority();
                // A priority of -1 is filled in from the index of the first crew type
                // CrewTypeManager lists for each header. The comparator writes it back with
                // setPriority, so later comparisons use the stored value. Example: first types
                // with index 3 and 1 give priorities 3 and 1 and a positive result. If either list
                // is empty the result stays 0.
                if (lhsPriority == -1 || rhsPriority == -1) {
                    // priority unknown: order super groups by the index of their first crew type
                    List<CrewType> lhsCrewTypes = CrewTypeManager.getInstance().getTypesFor(lhsCrewGroup);
                    List<CrewType> rhsCrewTypes = CrewTypeManager.getInstance().getTypesFor(rhsCrewGroup);
                    if (lhsCrewTypes.isEmpty() || rhsCrewTypes.isEmpty()) {
                        return result;
                    }
                    CrewType lhsCrewType = lhsCrewTypes.get(0);
                    CrewType rhsCrewType = rhsCrewTypes.get(0);

                    lhsCrewGroup.setPriority(lhsCrewType.getIndex());
                    rhsCrewGroup.setPriority(rhsCrewType.getIndex());
                    result = Integer.compare(lhsCrewType.getIndex(), rhsCrewType.getIndex());
                } else {
                    result = Integer.compare(lhsPriority, rhsPriority);
                }
            }
            return result;
        };
    }

    /**
     * Sets each entry's index to its current list position, which is the value
     * groupOrderComparator compares. Null slots are skipped but still counted, so [A, null, B]
     * gives A 0 and B 2.
     */
    public static void renumberGroups(CrewTypesResponse response) {
        if (response == null) {
            return;
        }
        List<CrewType> groups = response.getCrewTypes();
        if (groups == null || groups.isEmpty()) {
            return;
        }
        int groupsCount = groups.size();
        for (int i = 0; i < groupsCount; i++) {
            CrewType group = groups.get(i);
            if (group == null) {
                continue;
            }
            group.setIndex(i);
        }
    }

    /**
     * Before API version 1.5 a type carries one geo object id, and 0 allows every node. From 1.5
     * on it carries a list, and an empty list allows every node. Null arguments give false.
     */
    private static boolean isGroupAllowed(VtmGeoObject vtmGeoObject, CrewType crewType) {
        boolean isGroupAllowed = false;

        if (vtmGeoObject == null || crewType == null) {
            return isGroupAllowed;
        }

        if (AppDataSynchronizer.getInstance().getApiVersion() < 1.5) {
            isGroupAllowed = vtmGeoObject.getId() == crewType.getGeoObjectId() || crewType.getGeoObjectId() == 0;
        } else {
            List<Integer> crewTypeGeoObjectIds = crewType.getGeoObjectIds();

            isGroupAllowed = crewTypeGeoObjectIds.contains(vtmGeoObject.getId()) ||
                    crewTypeGeoObjectIds.isEmpty();
        }

        return isGroupAllowed;
    }

    /**
     * Replaces a missing or special selection in CrewTypeManager and leaves any other selection
     * untouched. The first non-special group whose id equals the client's default group wins. With
     * the filter off the default is 0, so only a group with id 0 can match. Without a match, a
     * special selection becomes the first group and a missing one becomes a new DefaultCrewType.
     * Example: groups 2 and 5 with default 5 give group 5; with default 7 a special selection
     * gives group 2.
     */
    public static void ensureSelectedGroup() {
        CrewType selected = CrewTypeManager.getInstance().getSelectedType();
        if (selected != null && !selected.isSpecial()) {
            return;
        }
        CrewTypesResponse response = CrewTypeManager.getInstance().getCurrent();
        ClientInfo client = ClientManager.getInstance().getCurrentClient();
        int defaultGroup = 0;
        if (client != null && client.isUseCrewGroupsFilter()) {
            defaultGroup = client.getDefaultCrewGroup();
        }
        if (response != null) {
            List<CrewType> groups = response.getCrewTypes();
            if (groups != null && !groups.isEmpty() ) {
                selected = CrewTypeManager.getInstance().getSelectedType();
                if (selected == null) {
                    selected = new DefaultCrewType();
                } else {
                    if (selected.isSpecial()) {
                        selected = groups.get(0);
                    }
                }

                if (selected == null) {
                    selected = new DefaultCrewType();
                }

                for (CrewType group: groups) {
                    if (group == null || group.isSpecial()) {
                        /* Do not try to select specials here */
                        continue;
                    }

                    if (group.getId() != defaultGroup) {
                        /* Do not attempt to select other groups, just follow default one */
                        continue;
                    }

                    selected = group;
                    break;
                }

                CrewTypeManager.getInstance().selectCrewType(selected);
            }
        }
    }

    /**
     * Turns special transport on and selects a new special transport item only when a client is
     * present, may use special transport, and CrewTypeManager returns a non-empty list.
     */
    public static void enableSpecialTransportIfAvailable() {
        ClientInfo client = ClientManager.getInstance().getCurrentClient();
        if (client == null) {
            return;
        }
        if (!client.isCanUseSpecialTransport()) {
            return;
        }

        List<CrewType> groups = CrewTypeManager.getInstance().getTypes(false);
        if (groups == null || groups.isEmpty()) {
            /* No groups, no selection of specials */
            return;
        }

        SpecialTransportManager.getInstance().setActive(true);
        CrewTypeManager.getInstance().selectCrewType(CrewGroupUtils.createSpecialTransportItem());
    }

    /**
     * Reports true for a null list or group, so getTopLevelGroups then adds nothing. Otherwise it
     * is true when any non-null entry has an equal name.
     */
    private static boolean containsGroupNamed(List<CrewType> groups, CrewType groupToFind) {
        boolean result = true;

        if (groups == null || groupToFind == null) {
            return result;
        }

        result = false;

        for (CrewType crewType : groups) {
            if (crewType == null) {
                continue;
            }

            if (crewType.getName().equals(groupToFind.getName())) {
                result = true;
                break;
            }
        }

        return result;
    }
}

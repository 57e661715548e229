/*
 * Stores, per crew type, the requirements the user has switched on, in one shared instance.
 * setRequirementEnabled and clearForCurrentCrewType act on whichever type CrewTypeManager reports
 * as selected at call time, so that selection has to be set first. getRequirements reads a stored
 * list back. filterForOrders works only on the list passed in and never touches the stored lists.
 */
package ru.zenrenix.taxophone.c.requirements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class CrewRequirementsCache {
    /**
     * Created lazily by getInstance; the second null check inside the lock stops two threads that
     * both saw null from creating two instances.
     */
    private static CrewRequirementsCache instance;
    /**
     * A crew type gets an entry only when it is first updated or cleared.
     */
    private Map<CrewType, List<Requirement>> requirementsByCrewType = new HashMap<>();

    public static CrewRequirementsCache getInstance() {
        if (instance == null) {
            synchronized (CrewRequirementsCache.class) {
                if (instance == null) {
                    instance = new CrewRequirementsCache();
                }
            }

        }

        return instance;
    }

    /**
     * Fetches or creates the type's list, changes it, then puts it back so that a newly created
     * list reaches the map. Adding the same requirement twice stores it twice; removing one that
     * is absent leaves the list unchanged.
     */
    private void updateRequirement(Requirement requirement, boolean isSelected, CrewType crewType) {
        List<Requirement> requirements = requirementsByCrewType.get(crewType);

        if (requirements == null) {
            requirements = new ArrayList<>();
        }

        if (isSelected) {
            requirements.add(requirement);
        } else {
            requirements.remove(requirement);
        }

        requirementsByCrewType.put(crewType, requirements);
    }

    public List<Requirement> getRequirements(CrewType type) {
        List<Requirement> list;
        try {
            list = requirementsByCrewType.get(type);
        } catch (NullPointerException e) {
            list = new ArrayList<>();
        }

        return list;
    }

    /**
     * Keeps requirements usable in orders whose acceleration flag equals isAcceleration. When a
     * type is selected and the type list is non-empty, the selected type's id must also appear in
     * the requirement's crew groups. For example, with isAcceleration false and selected id 3, a
     * non-acceleration, order-usable requirement with groups [1, 3] is kept, and one with null
     * groups is skipped.
     */
    public List<Requirement> filterForOrders(List<Requirement> requirements, List<CrewType> crewTypes, CrewType selectedCrewType, boolean isAcceleration) {
        List<Requirement> filteredRequirements = new ArrayList<>();
        if (requirements == null || requirements.isEmpty()) {
            return filteredRequirements;
        }

        if (selectedCrewType == null || crewTypes == null || crewTypes.isEmpty()) {
            for (Requirement requirement : requirements) {
                if (isAcceleration && requirement.isAcceleration() && requirement.isCanUseInOrders()
                        || !isAcceleration && !requirement.isAcceleration() && requirement.isCanUseInOrders()) {
                    filteredRequirements.add(requirement);
                }
            }
        } else {
            for (Requirement requirement : requirements) {
                List<Integer> requirementCrewGroups = requirement.getCrewGroups();
                if (requirementCrewGroups == null) {
                    continue;
                }
                for (Integer groupId : requirementCrewGroups) {
                    if (selectedCrewType.getId().equals(groupId)) {
                        if (isAcceleration && requirement.isAcceleration() && requirement.isCanUseInOrders()
                                || !isAcceleration && !requirement.isAcceleration() && requirement.isCanUseInOrders()) {
                            filteredRequirements.add(requirement);
                        }
                        // Stops at the first matching group, so a requirement is added at most
                        // once even if its groups repeat the id.
                        break;
                    }
                }
            }
        }

        return filteredRequirements;
    }

    public void setRequirementEnabled(Requirement requirement, boolean enabled) {
        CrewType currentCrewType = CrewTypeManager.getInstance().getSelectedType();
        updateRequirement(requirement, enabled, currentCrewType);
    }

    public void clearAll() {
        // Replaces only the values, so every crew type stays in the map with an empty list.
        for (CrewType type : requirementsByCrewType.keySet()) {
            requirementsByCrewType.put(type, new ArrayList<>());
        }
    }

    public void clearForCurrentCrewType() {
        CrewType crewType = CrewTypeManager.getInstance().getSelectedType();
        requirementsByCrewType.put(crewType, new ArrayList<>());
    }
}

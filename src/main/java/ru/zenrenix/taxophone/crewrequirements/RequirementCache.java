/*
 * Keeps requirements in memory, grouped per crew type, plus a separate set of common requirements.
 * Both collections are created lazily on the first write, so until then the readers return null
 * and the other methods do nothing. The sets rely on Requirement equality. Only updateRequirement
 * replaces an equal entry; it does so by removing it and inserting a copy. The getters return
 * fresh lists of the cached objects, optionally narrowed to those whose value changed, and
 * restoreDefaults resets cached entries in place.
 */
package ru.zenrenix.taxophone.crewrequirements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public final class RequirementCache {
    /**
     * Null until the first updateRequirement or replaceRequirements. A crew type with no key or
     * with an empty set reads back as null from getRequirements.
     */
    private Map<CrewType, HashSet<Requirement>> requirementsByCrewType;

    /**
     * Null until addCommonRequirements runs. clearCommonRequirements empties it but keeps the set,
     * so getCommonRequirements then returns null.
     */
    private HashSet<Requirement> commonRequirements;

    public final void updateRequirement(CrewType crewType, Requirement newRequirement) {
        if (requirementsByCrewType == null) {
            requirementsByCrewType = new HashMap<>();
        }

        HashSet<Requirement> crewRequirement = requirementsByCrewType.get(crewType);
        if (crewRequirement == null) {
            crewRequirement = new HashSet<>();
            // The caller's object is copied, so later changes to it do not reach the cache.
            crewRequirement.add(new Requirement(newRequirement));
            requirementsByCrewType.put(crewType, crewRequirement);
        } else {
            // HashSet.add keeps an existing equal element, so the old entry is removed first;
            // without this the newer values would be dropped.
            crewRequirement.remove(newRequirement);
            crewRequirement.add(new Requirement(newRequirement));
        }
    }

    public final void replaceRequirements(CrewType crewType, List<? extends Requirement> newCrewRequirements) {
        if (requirementsByCrewType == null) {
            requirementsByCrewType = new HashMap<>();
        }

        if (requirementsByCrewType.get(crewType) != null) {
            requirementsByCrewType.remove(crewType);
        }

        if (newCrewRequirements != null) {
            // Elements go in as given, not copied, and equal ones collapse into one. A null list
            // leaves the crew type with no entry at all.
            HashSet<Requirement> requirements = new HashSet<>(newCrewRequirements);
            requirementsByCrewType.put(crewType, requirements);
        }
    }

    public final void clearCommonRequirements() {
        if (commonRequirements != null) {
            commonRequirements.clear();
        }
    }

    // A null crew type removes the requirements of all crew types.
    public final void removeRequirements(CrewType crewType) {
        if (requirementsByCrewType == null) {
            return;
        }

        if (crewType != null) {
            requirementsByCrewType.remove(crewType);
        } else {
            requirementsByCrewType.clear();
        }
    }

    // Returns null when there are no common requirements; with modified set, only those whose value changed.
    public final List<Requirement> getCommonRequirements(boolean modified) {
        if (commonRequirements == null || commonRequirements.isEmpty()) {
            return null;
        }

        // The result is a new list, so callers may change it without touching the set, though the
        // Requirement objects are shared. Its order follows HashSet iteration and is unspecified.
        List<Requirement> copy = new ArrayList<>(commonRequirements);
        List<Requirement> requirements = new ArrayList<>();
        Iterator<Requirement> iterator = copy.iterator();

        while (iterator.hasNext()) {
            Requirement requirement = iterator.next();

            boolean matches;
            if (modified) {
                Requirement.Value value = requirement.getValue();
                matches = value.isValueChanged();
            } else {
                matches = true;
            }

            // When modified is set and nothing has changed, an empty list comes back, not null.
            if (matches) {
                requirements.add(requirement);
            }
        }
        return requirements;
    }

    public final List<Requirement> getRequirements(CrewType crewType, boolean modified) {
        if (requirementsByCrewType == null) {
            return null;
        }

        HashSet<Requirement> hashSet = requirementsByCrewType.get(crewType);
        if (hashSet != null && !hashSet.isEmpty()) {
            List<Requirement> copy = new ArrayList<>(hashSet);
            List<Requirement> savedRequirements = new ArrayList<>();
            Iterator<Requirement> iterator = copy.iterator();

            while (iterator.hasNext()) {
                Requirement requirement = iterator.next();
                // Entries with an id of zero or below are left out whatever modified says. For
                // example, ids 0, 5 and 7 with only 7 changed give [5, 7], or [7] when modified is
                // set.
                if (requirement.getRequirementId() > 0L) {
                    savedRequirements.add(requirement);
                }
            }

            List<Requirement> requirements = new ArrayList<>();
            iterator = savedRequirements.iterator();

            while (iterator.hasNext()) {
                Requirement requirement = iterator.next();

                boolean matches;
                if (modified) {
                    Requirement.Value value = requirement.getValue();
                    matches = value.isValueChanged();
                } else {
                    matches = true;
                }

                if (matches) {
                    requirements.add(requirement);
                }
            }
            return requirements;
        }
        // Reached when the crew type has no entry or an empty set.
        return null;
    }

    public final void restoreDefaults(CrewType crewType, List<? extends Requirement> clientRequirements) {
        if (clientRequirements != null && !clientRequirements.isEmpty()) {
            if (requirementsByCrewType != null && !requirementsByCrewType.isEmpty()) {
                HashSet<Requirement> crewRequirements = requirementsByCrewType.get(crewType);
                if (crewRequirements != null) {
                    for (Requirement requirement : crewRequirements) {
                        // Matching uses Requirement.equals. restoreDefault changes the cached
                        // object itself, so lists already returned by the getters see the reset.
                        if (clientRequirements.contains(requirement)) {
                            requirement.restoreDefault();
                        }
                    }
                }
            }
        }
    }

    public final void addCommonRequirements(List<? extends Requirement> list) {
        if (commonRequirements == null) {
            commonRequirements = new HashSet<>();
        }

        // list must not be null, since isEmpty is called on it. addAll keeps existing equal
        // elements rather than replacing them.
        if (!list.isEmpty()) {
            commonRequirements.addAll(list);
        }
    }
}

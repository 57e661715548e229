/*
 * Gives access to the current requirements snapshot, held in CustomizationCache, and to per crew
 * type filtering done by CrewRequirementsCache. A BehaviorSubject announces new snapshots. It is
 * seeded with the stored group at construction, so a subscriber receives the last group at once.
 * saveAndEmit writes to the cache before emitting.
 */
package ru.zenrenix.taxophone.crewrequirements;

import io.reactivex.subjects.BehaviorSubject;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.cache.store.CustomizationCache;
import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.c.requirements.CrewRequirementsCache;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;

public class RequirementsRepository {
    private CrewRequirementsCache storage;
    private BehaviorSubject<RequirementsGroup> subject;

    public RequirementsRepository() {
        storage = CrewRequirementsCache.getInstance();
        subject = BehaviorSubject.create();
        RequirementsGroup stored = CustomizationCache.getInstance().getCurrentRequirements();
        if (stored != null) {
            subject.onNext(stored);
        }
    }

    /**
     * Writes to the cache without emitting; subscribers learn of the group only through
     * saveAndEmit.
     */
    public static void saveRequirements(RequirementsGroup currentState) {
        CustomizationCache.getInstance().setCurrentRequirements(currentState);
    }

    public List<Requirement> getRequirements(CrewType crewType, boolean getRealState) {
        // With no snapshot stored, an empty list is returned instead of filtering.
        if (getCurrentSnapshot() == null) {
            return new ArrayList<>();
        }
        // The crew type list stays null when CrewTypeManager has no current response, and that
        // null is passed to the filter as it is.
        List<CrewType> cached = null;
        CrewTypesResponse crewTypesResponse = CrewTypeManager.getInstance().getCurrent();
        if(crewTypesResponse != null) {
            cached = crewTypesResponse.getCrewTypes();
        }
        return storage.filterForOrders(getCurrentSnapshot().getRequirements(), cached, crewType, getRealState);
    }

    public Requirement findRequirementById(int id) {
        if (getCurrentSnapshot() == null) {
            return null;
        }
        List<Requirement> requirements = getCurrentSnapshot().getRequirements();
        if (requirements != null && !requirements.isEmpty()) {
            for (Requirement requirement : requirements) {
                // Only items usable for order bundles match. The result is a new Requirement built
                // from the first such item.
                if (requirement != null && requirement.getRequirementId() == id && requirement.isCanUseForOrderBundles()) {
                    return new Requirement(requirement);
                }
            }
        }
        return null;
    }

    public RequirementsGroup getCurrentSnapshot()
    {
        // Read from CustomizationCache on every call, so each read sees the latest stored group.
        return CustomizationCache.getInstance().getCurrentRequirements();
    }

    public BehaviorSubject<RequirementsGroup> getSubject() {
        return subject;
    }

    public List<Requirement> fetchRequirements(CrewType current, boolean hasOrders) {
        if (getCurrentSnapshot() == null) {
            return new ArrayList<>();
        }
        List<CrewType> cached = null;
        CrewTypesResponse crewTypesResponse = CrewTypeManager.getInstance().getCurrent();
        if(crewTypesResponse != null) {
            cached = crewTypesResponse.getCrewTypes();
        }
        // Same filtering as getRequirements, with the flag passed to filterForOrders in the same
        // position.
        List<Requirement> requirements = storage.filterForOrders(getCurrentSnapshot().getRequirements(), cached, current, hasOrders);
        return requirements;
    }

    public  List<Requirement> getCrewRequirements(CrewType current) {
        List<Requirement> requirements = storage.getRequirements(current);
        return requirements;
    }

    public void restoreDefaults(List<Requirement> availableFields) {
        if (availableFields == null || availableFields.isEmpty()) {
            return;
        }
        for (Requirement requirement : availableFields) {
            // Changes values in place on the given objects; nothing is stored or emitted.
            requirement.getValue().setCurrentValue(requirement.getValue().getDefaultValue());
        }
    }

    public void saveAndEmit(RequirementsGroup currentState) {
        CustomizationCache.getInstance().setCurrentRequirements(currentState);
        // Cache first, then emit, so a subscriber that reads getCurrentSnapshot sees the emitted
        // group.
        subject.onNext(currentState);
    }

    public void updateRequirement(Requirement requirement, boolean isAvailable) {
        storage.setRequirementEnabled(requirement, isAvailable);
    }

    public void clearRequirements() {
        storage.clearAll();
    }

    public void resetCache() {
        storage.clearForCurrentCrewType();
    }
}

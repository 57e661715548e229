/*
 * Static helpers that RequirementRepository.saveRequirements(CrewType) runs for a chosen crew
 * type. One drops the stored options of other crew types in the same delivery category. The other
 * keeps only the common acceleration options that the chosen type still offers.
 */
package ru.zenrenix.taxophone.crewrequirements;

import java.util.ArrayList;
import java.util.List;

import ru.zenrenix.taxophone.crew.CrewTypeManager;
import ru.zenrenix.taxophone.order.OrderManager;
import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import ru.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

public class RequirementsHelper {
    public static void restoreAccelerations(RequirementCache store, CrewType type) {
        if (store == null || type == null) {
            return;
        }
        List<Requirement> filterSet = RequirementRepository.getInstance().getExtraRequirements(type);
        List<Requirement> current = RequirementRepository.getInstance().getRequirements(Boolean.FALSE);
        // Copies are taken before clearCrewCache so the old values survive the clearing of the
        // common list.
        List<Requirement> oldValues = new ArrayList<>();
        if (current != null && !current.isEmpty()) {
            for (Requirement requirement : current) {
                if (requirement != null) {
                    oldValues.add(new Requirement(requirement));
                }
            }
        }
        RequirementRepository.getInstance().clearCrewCache();
        List<Requirement> requirements = new ArrayList<>();
        if (!oldValues.isEmpty()) {
            for (Requirement aimed : oldValues) {
                if (aimed == null) {
                    continue;
                }
                // Only acceleration options that also appear in the type's option list, matched
                // with equals, are stored back. If none match, the common list stays empty.
                if (aimed.isAcceleration() && filterSet.contains(aimed)) {
                    requirements.add(aimed);
                }
            }
        }
        if (!requirements.isEmpty()) {
            RequirementRepository.getInstance().storeCrewRequirements(requirements);
        }
    }

    public static void unlinkOtherCrews(RequirementCache store, CrewType current) {
        if (OrderManager.getInstance().getCurrentState() == null || current == null) {
            return;
        }
        // Убираем реквайменты всех остальных типов екипажа той же категории
        boolean isDelivery = current.isDelivery();
        // Lists crew types of the same delivery category as the current one. Each one with a
        // different id loses its stored options.
        List<CrewType> preview = CrewTypeManager.getInstance().getFilteredTypes(false, isDelivery);
        if (preview == null || preview.isEmpty()) {
            return;
        }
        for (CrewType crewType : preview) {
            if (crewType != null && !crewType.getId().equals(current.getId())) {
                store.removeRequirements(crewType);
            }
        }
    }
}

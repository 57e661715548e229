/*
 * RxJava mapper used by RequirementRepository.fetchRequirements. It casts the loaded value to
 * RequirementsGroup, persists and emits it through the repository, and passes the same group on.
 */
package ru.zenrenix.taxophone.requirements;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.core.requirement.RequirementRepository;
import ru.zenrenix.taxophone.provider.requirements_provider.models.RequirementsGroup;

/**
 * Реализация {@link f_2} для сохранения requirements
 */
public final class RequirementsSaver implements Function {
    public final RequirementRepository manager;

    public RequirementsSaver(RequirementRepository manager) {
        this.manager = manager;
    }

    @Override
    public final Object apply(Object o) {
        RequirementRepository repository = this.manager;
        RequirementsGroup group = (RequirementsGroup) o;
        // A save failure propagates out of apply and ends the stream with an error.
        repository.persistRequirements(group);
        return group;
    }
}

package ru.zenrenix.taxophone.crew;

import g.a.s.f_2;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;

/**
 * Stream step that stores the loaded crew groups and passes the same response on unchanged.
 */
public final class CrewTypeSaveFunction implements f_2 {

    public final CrewTypeManager manager;


    public CrewTypeSaveFunction(CrewTypeManager crewTypeManager) {
        this.manager = crewTypeManager;
    }

    @Override
    public final Object apply(Object obj) {
        CrewTypeManager typeManager = this.manager;
        CrewTypesResponse saved = (CrewTypesResponse) obj;
        // A checked failure while saving is rethrown unchecked by saveModel and ends the stream
        // with an error.
        typeManager.saveModel(saved);
        return saved;
    }
}

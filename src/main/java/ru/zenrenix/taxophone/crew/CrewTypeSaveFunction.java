/*
 * Adapts CrewTypeManager.saveModel to an RxJava Function so load() stores each fetched response in
 * its map step and passes the same object downstream.
 */
package ru.zenrenix.taxophone.crew;

import io.reactivex.functions.Function;

import ru.zenrenix.taxophone.provider.crew_types_provider.models.CrewTypesResponse;

public final class CrewTypeSaveFunction implements Function {

    public final CrewTypeManager manager;


    public CrewTypeSaveFunction(CrewTypeManager crewTypeManager) {
        this.manager = crewTypeManager;
    }

    @Override
    public final Object apply(Object obj) {
        CrewTypeManager typeManager = this.manager;
        // The cast throws ClassCastException for anything that is not a CrewTypesResponse;
        // saveModel's return value is ignored and the input is emitted.
        CrewTypesResponse saved = (CrewTypesResponse) obj;
        typeManager.saveModel(saved);
        return saved;
    }
}

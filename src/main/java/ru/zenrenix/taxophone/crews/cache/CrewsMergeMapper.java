/*
 * Map step for loadCrewsAsync: the fetched list is synced into crewList through
 * mergeCrewListChecked, then returned as the same object.
 */
package ru.zenrenix.taxophone.crews.cache;

import io.reactivex.functions.Function;

import java.util.List;

public final class CrewsMergeMapper implements Function {
	public final CrewCache cache;

	public CrewsMergeMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		CrewCache cache = this.cache;
		List list = (List) o;
		cache.mergeCrewListChecked(list);
		return list;
	}
}

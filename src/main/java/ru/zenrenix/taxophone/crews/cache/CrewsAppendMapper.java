/*
 * Map step for fetchCrewsSecond: each emitted list is synced into the cache's crewList through
 * appendCrewListChecked, then returned as the same object.
 */
package ru.zenrenix.taxophone.crews.cache;

import io.reactivex.functions.Function;

import java.util.List;

public final class CrewsAppendMapper implements Function {
	public final CrewCache cache;

	public CrewsAppendMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		CrewCache cache = this.cache;
		List list = (List) o;
		cache.appendCrewListChecked(list);
		return list;
	}
}

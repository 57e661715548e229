/*
 * Map step for fetchCrewsFirst: each emitted list is synced into the cache's allCrews, not
 * crewList, then returned as the same object.
 */
package ru.zenrenix.taxophone.crews.cache;

import io.reactivex.functions.Function;

import java.util.List;

public final class CrewsInsertMapper implements Function {
	public final CrewCache cache;

	public CrewsInsertMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		CrewCache cache = this.cache;
		List list = (List) o;
		cache.insertCrewListChecked(list);
		return list;
	}
}

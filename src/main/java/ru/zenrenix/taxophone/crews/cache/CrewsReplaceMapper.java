/*
 * Map step for loadCrews: each emitted list becomes crewList by reference through updateCrewList,
 * then is returned as the same object.
 */
package ru.zenrenix.taxophone.crews.cache;

import io.reactivex.functions.Function;

import java.util.List;

public final class CrewsReplaceMapper implements Function {
	public final CrewCache cache;

	public CrewsReplaceMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		CrewCache cache = this.cache;
		List list = (List) o;
		cache.updateCrewList(list);
		return list;
	}
}

/*
 * Map step for fetchCrewsFourth: each emitted list replaces crewList by reference through
 * replaceCrewListChecked, then is returned as the same object.
 */
package ru.zenrenix.taxophone.crews.cache;

import io.reactivex.functions.Function;

import java.util.List;

public final class CrewsOrderMapper implements Function {
	public final CrewCache cache;

	public CrewsOrderMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		CrewCache cache = this.cache;
		List list = (List) o;
		cache.replaceCrewListChecked(list);
		return list;
	}
}

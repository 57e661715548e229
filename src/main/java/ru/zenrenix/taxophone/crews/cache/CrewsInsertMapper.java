package ru.zenrenix.taxophone.crews.cache;

import g.a.s.f_2;

import java.util.List;

/**
 * Copies each emitted list into allCrews, not crewList, then passes the same list on.
 */
public final class CrewsInsertMapper implements f_2 {
	public final CrewCache cache;

	public CrewsInsertMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		var cache = this.cache;
		var list = (List) o;
		cache.insertCrewListChecked(list);
		return list;
	}
}

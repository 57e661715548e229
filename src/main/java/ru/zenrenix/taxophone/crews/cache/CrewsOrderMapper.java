package ru.zenrenix.taxophone.crews.cache;

import g.a.s.f_2;

import java.util.List;

/**
 * Replaces the cache's crew list with each emitted list by reference, then passes it on.
 */
public final class CrewsOrderMapper implements f_2 {
	public final CrewCache cache;

	public CrewsOrderMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		var cache = this.cache;
		var list = (List) o;
		cache.replaceCrewListChecked(list);
		return list;
	}
}

package ru.zenrenix.taxophone.crews.cache;

import g.a.s.f_2;

import java.util.List;

/**
 * Copies each emitted list into the cache's crew list via appendCrewListChecked, then passes it
 * on.
 */
public final class CrewsAppendMapper implements f_2 {
	public final CrewCache cache;

	public CrewsAppendMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		var cache = this.cache;
		var list = (List) o;
		cache.appendCrewListChecked(list);
		return list;
	}
}

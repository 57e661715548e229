package ru.zenrenix.taxophone.crews.cache;

import g.a.s.f_2;

import java.util.List;

/**
 * Stores each emitted list as the cache's crew list, then passes the same list on unchanged.
 */
public final class CrewsReplaceMapper implements f_2 {
	public final CrewCache cache;

	public CrewsReplaceMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		var cache = this.cache;
		var list = (List) o;
		cache.updateCrewList(list);
		return list;
	}
}

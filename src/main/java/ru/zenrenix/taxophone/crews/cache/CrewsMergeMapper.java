package ru.zenrenix.taxophone.crews.cache;

import g.a.s.f_2;

import java.util.List;

/**
 * Copies each emitted list into the cache's crew list via mergeCrewListChecked, then passes it on.
 */
public final class CrewsMergeMapper implements f_2 {
	public final CrewCache cache;

	public CrewsMergeMapper(CrewCache cache) {
		this.cache = cache;
	}

	@Override
	public final Object apply(Object o) {
		var cache = this.cache;
		var list = (List) o;
		cache.mergeCrewListChecked(list);
		return list;
	}
}

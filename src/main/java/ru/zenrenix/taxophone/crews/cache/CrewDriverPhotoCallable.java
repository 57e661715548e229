/*
 * Deferred task for loadDriverPhoto: when called, it asks CrewRepository to load the driver photo
 * at the given size, then yields that same crew.
 */
package ru.zenrenix.taxophone.crews.cache;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.crews.CrewRepository;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public final class CrewDriverPhotoCallable implements Callable {
	public final Crew crew;
	public final int size;

	public CrewDriverPhotoCallable(Crew crew, int size) {
		this.crew = crew;
		this.size = size;
	}

	@Override
	public final Object call() throws Exception {
		CrewRepository.loadDriverPhoto(crew, size);
		return crew;
	}
}

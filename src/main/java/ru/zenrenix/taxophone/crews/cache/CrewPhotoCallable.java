/*
 * Deferred task for loadCrewPhoto: when called, it loads the crew's car photo at the stored width
 * and height through CrewRepository, then returns that same crew.
 */
package ru.zenrenix.taxophone.crews.cache;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.crews.CrewRepository;
import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public final class CrewPhotoCallable implements Callable {
	public final Crew crew;
	public final int width;
	public final int height;

	public CrewPhotoCallable(Crew crew, int width, int height) {
		this.crew = crew;
		this.width = width;
		this.height = height;
	}

	@Override
	public final Object call() throws Exception {
		CrewRepository.loadCarPhoto(crew, width, height);
		return crew;
	}
}

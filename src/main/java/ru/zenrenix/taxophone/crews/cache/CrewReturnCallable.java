/*
 * Supplies the crew as the success value once the photo Completable in loadCrewPhotoScaled
 * completes.
 */
package ru.zenrenix.taxophone.crews.cache;

import java.util.concurrent.Callable;

import ru.zenrenix.taxophone.provider.crews_provider.models.Crew;

public final class CrewReturnCallable implements Callable {
	public final Crew crew;

	public CrewReturnCallable(Crew crew) {
		this.crew = crew;
	}

	@Override
	public final Object call() throws Exception {
		return crew;
	}
}

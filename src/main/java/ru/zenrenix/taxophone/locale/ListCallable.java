/*
 * A Callable that returns the list it was built with, as the same reference, on every call.
 */
package ru.zenrenix.taxophone.locale;

import java.util.List;
import java.util.concurrent.Callable;

public final class ListCallable<T> implements Callable<List<T>> {
	public final List<T> items;

	public ListCallable(List<T> items) {
		this.items = items;
	}

	@Override
	public final List<T> call() throws Exception {
		return items;
	}
}

/*
 * Unchecked exception that always reports a fixed cancellation message.
 */
package ru.zenrenix.taxophone.search;

public class SearchCanceledException extends RuntimeException {
	@Override
	public String getMessage() {
		return "Searching canceled by user";
	}
}

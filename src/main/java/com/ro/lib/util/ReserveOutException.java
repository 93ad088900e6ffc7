/*
 * The library's base unchecked exception, so callers need no throws clauses; the two-argument form
 * keeps the underlying cause.
 */
package com.ro.lib.util;

public class ReserveOutException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReserveOutException(String message) {
		super(message);
	}

	public ReserveOutException(String message, Throwable cause) {
		super(message, cause);
	}
}

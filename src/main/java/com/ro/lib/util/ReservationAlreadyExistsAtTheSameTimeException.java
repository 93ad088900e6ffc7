/*
 * An unchecked ReserveOutException subtype that carries only a message, so callers can catch this
 * case apart from the others.
 */
package com.ro.lib.util;

public class ReservationAlreadyExistsAtTheSameTimeException extends ReserveOutException {

	private static final long serialVersionUID = 1L;

	public ReservationAlreadyExistsAtTheSameTimeException(String message) {
		super(message);
	}
}

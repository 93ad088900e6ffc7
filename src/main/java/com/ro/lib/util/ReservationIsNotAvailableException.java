/*
 * An unchecked ReserveOutException subtype that carries only a message, for a separate catch.
 */
package com.ro.lib.util;

public class ReservationIsNotAvailableException extends ReserveOutException {

	private static final long serialVersionUID = 1L;

	public ReservationIsNotAvailableException(String message) {
		super(message);
	}
}

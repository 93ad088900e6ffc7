/*
 * An unchecked ReserveOutException subtype that carries only a message, for a separate catch.
 */
package com.ro.lib.util;

public class ReservationTimeAlreadyElapsedException extends ReserveOutException {

	private static final long serialVersionUID = 1L;

	public ReservationTimeAlreadyElapsedException(String message) {
		super(message);
	}
}

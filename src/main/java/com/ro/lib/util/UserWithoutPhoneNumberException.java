/*
 * An unchecked ReserveOutException subtype that carries only a message, for a separate catch.
 */
package com.ro.lib.util;

public class UserWithoutPhoneNumberException extends ReserveOutException {

	private static final long serialVersionUID = 1L;

	public UserWithoutPhoneNumberException(String message) {
		super(message);
	}
}

/*
 * Immutable pair of an area's availability status and an optional message that explains it.
 */
package com.ro.lib.visit.booking.engine;

import lombok.Getter;
import lombok.ToString;

@Getter
@ToString
public class AreaAvailabilityResult {

	private final AreaAvailabilityStatus status;
	private final String message;

	public AreaAvailabilityResult(AreaAvailabilityStatus status) {
		// Leaves the message null, so reserve falls back to its own default refusal text.
		this(status, null);
	}

	public AreaAvailabilityResult(AreaAvailabilityStatus status, String message) {
		this.status = status;
		this.message = message;
	}
}

package com.ro.lib.common.domain.venue;

// Stored by name, so renaming a constant orphans rows already saved.
public enum VenueType {
	/**
	 * Reading back a stored name not listed here fails when the row is loaded.
	 */
	RESTAURANT, CAFE, BAR, LOUNGE, CLUB
}

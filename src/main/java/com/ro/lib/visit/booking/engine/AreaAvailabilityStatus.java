/*
 * Six availability states an area can take in the booking engine.
 */
package com.ro.lib.visit.booking.engine;

public enum AreaAvailabilityStatus {
    CLOSED, MAX_CAPACITY, AVAILABLE, CONDITION, WAITING_LIST, RESERVATION_BLOCKED
}

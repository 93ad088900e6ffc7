/*
 * Statuses an area query can report, which are combined across areas by
 * CapacityReservationQueryResult.
 */
package com.ro.lib.visit.domain;

public enum AreaQueryResultStatus { CLOSED, FULL, WAITING_LIST, AVAILABLE, OFF_LINE, CONDITION, RESERVATION_BLOCKED};

/*
 * Declares the operations a booking engine offers. These cover checking a BookingQuery's
 * availability, optionally next to an existing VisitEntity, and searching for an earlier or later
 * time from a given time or within promotion start and end bounds. They also cover turning booking
 * requests into VisitEntity objects and exposing the per-area AreaVisitManager and the venue-wide
 * VisitState. Most area-level methods take both a primitive area id and an AreaVisitManager
 * argument.
 */
package com.ro.lib.visit.booking.engine;

import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.booking.query.HostedBookingRequest;
import com.ro.lib.visit.domain.AreaQueryResultStatus;
import com.ro.lib.visit.domain.ReservationQueryResult;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitEntity;

import org.joda.time.LocalDateTime;

public interface BookingEngine {
	public ReservationQueryResult availability(BookingQuery query, VisitEntity existing);
	public AreaEntity getAreaEntity(long areaId);
	/**
	 * Combines an area-level AreaAvailabilityStatus with a separate closed flag into the
	 * AreaQueryResultStatus type.
	 */
	public AreaQueryResultStatus getStatus(AreaAvailabilityStatus areaStatus, boolean isClosed);
	/**
	 * The four search methods share one parameter shape: query, visit, guest, area id and the
	 * area's manager. Each then takes either a single starting time or a promotion start and end,
	 * plus an increment factor, and returns a LocalDateTime.
	 */
	public LocalDateTime getNextAvailability(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime giventime, int incrementFactor);
	public LocalDateTime getPreviousAvailability(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime giventime, int incrementFactor);
	public LocalDateTime getPreviousAvailabilityForPromotion(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime promotionStartTime, LocalDateTime promotionEndTime, int incrementFactor);
	public LocalDateTime getNextAvailabilityForPromotion(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime promotionStartTime, LocalDateTime promotionEndTime, int incrementFactor);
	public AreaAvailabilityResult getCurrentAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager);
	public VisitEntity reserve(BookingRequest bookingRequest, VisitEntity existingVisit);
	public VisitEntity forceReserve(BookingRequest bookingRequest, VisitEntity existingVisit, Long areaId);
	/**
	 * The area id here and in forceReserve is a boxed Long, so unlike the primitive long ids above
	 * it can be null.
	 */
	public VisitEntity reserve(BookingRequest bookingRequest, VisitEntity existingVisit, boolean converWaiters, Long areaId);
	public VisitEntity createVisitEntity(BookingRequest bookingRequest, VisitEntity existingVisit, BookingQuery bookingQuery, boolean converWaiters);
	public VisitEntity createForceVisitEntity(HostedBookingRequest bookingRequest, VisitEntity existingVisit, BookingQuery bookingQuery, Long areaId);
	/**
	 * Supplies the AreaVisitManager type that the search and check methods take as an argument.
	 */
	public AreaVisitManager getAreaReservationManager(long areaId);
	public VisitState getVenueReservationState(LocalDateTime localDateTime);
}

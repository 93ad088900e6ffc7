package com.ro.lib.visit.booking.engine;

import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.booking.query.HostedBookingRequest;
import com.ro.lib.visit.domain.AreaQueryResultStatus;
import com.ro.lib.visit.domain.ReservationQueryResult;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Capacity booking engine for one RO_CAPACITY outlet, driven by the venue's rules and visits.
 * Minimal for now: only the bean and its constructor exist; the engine itself is still to be written.
 */
@Component("restaurantBookingEngine")
@Scope(value = "prototype")
public class RestaurantBookingEngine implements BookingEngine {

	private final OutletEntity outlet;
	private final List<VisitRuleEntity> rules;
	private final List<VisitEntity> visits;

	public RestaurantBookingEngine(OutletEntity outlet, List<VisitRuleEntity> rules, List<VisitEntity> visits) {
		this.outlet = outlet;
		this.rules = rules;
		this.visits = visits;
	}

	private static UnsupportedOperationException notYet() {
		return new UnsupportedOperationException("The capacity booking engine is not written yet");
	}

	@Override
	public ReservationQueryResult availability(BookingQuery query, VisitEntity existing) {
		throw notYet();
	}

	@Override
	public AreaEntity getAreaEntity(long areaId) {
		throw notYet();
	}

	@Override
	public AreaQueryResultStatus getStatus(AreaAvailabilityStatus areaStatus, boolean isClosed) {
		throw notYet();
	}

	@Override
	public LocalDateTime getNextAvailability(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime giventime, int incrementFactor) {
		throw notYet();
	}

	@Override
	public LocalDateTime getPreviousAvailability(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime giventime, int incrementFactor) {
		throw notYet();
	}

	@Override
	public LocalDateTime getPreviousAvailabilityForPromotion(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime promotionStartTime,
			LocalDateTime promotionEndTime, int incrementFactor) {
		throw notYet();
	}

	@Override
	public LocalDateTime getNextAvailabilityForPromotion(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime promotionStartTime,
			LocalDateTime promotionEndTime, int incrementFactor) {
		throw notYet();
	}

	@Override
	public AreaAvailabilityResult getCurrentAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager) {
		throw notYet();
	}

	@Override
	public VisitEntity reserve(BookingRequest bookingRequest, VisitEntity existingVisit) {
		throw notYet();
	}

	@Override
	public VisitEntity forceReserve(BookingRequest bookingRequest, VisitEntity existingVisit, Long areaId) {
		throw notYet();
	}

	@Override
	public VisitEntity reserve(BookingRequest bookingRequest, VisitEntity existingVisit, boolean converWaiters, Long areaId) {
		throw notYet();
	}

	@Override
	public VisitEntity createVisitEntity(BookingRequest bookingRequest, VisitEntity existingVisit, BookingQuery bookingQuery, boolean converWaiters) {
		throw notYet();
	}

	@Override
	public VisitEntity createForceVisitEntity(HostedBookingRequest bookingRequest, VisitEntity existingVisit, BookingQuery bookingQuery, Long areaId) {
		throw notYet();
	}

	@Override
	public AreaVisitManager getAreaReservationManager(long areaId) {
		throw notYet();
	}

	@Override
	public VisitState getVenueReservationState(LocalDateTime localDateTime) {
		throw notYet();
	}
}

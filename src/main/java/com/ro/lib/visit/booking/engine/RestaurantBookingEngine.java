package com.ro.lib.visit.booking.engine;

import com.ro.lib.common.repo.PersonRepository;
import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.guest.repo.GuestRepository;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.DateTimeUtils;
import com.ro.lib.util.IdUtils;
import com.ro.lib.util.ReservationIsNotAvailableException;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.booking.query.HostedBookingRequest;
import com.ro.lib.visit.domain.AreaQueryResult;
import com.ro.lib.visit.domain.AreaQueryResultStatus;
import com.ro.lib.visit.domain.CapacityReservationQueryResult;
import com.ro.lib.visit.domain.ReservationQueryResult;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitResourceEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;
import com.ro.lib.visit.repo.VisitReferrerRepository;
import com.ro.lib.visit.repo.VisitRepository;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.Duration;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Capacity booking engine for one RO_CAPACITY outlet. Each area of the outlet gets an
 * AreaVisitManager holding the area's rules and the visits that hold a table in it; a rule with no
 * area (area id 0) applies to every area. Visits saved through this engine are counted by its next
 * query.
 */
@Component("restaurantBookingEngine")
@Scope(value = "prototype")
public class RestaurantBookingEngine implements BookingEngine {

	// Statuses that no longer, or not yet, hold a table.
	private static final Set<VisitEntity.VisitStatus> TABLE_FREE = EnumSet.of(VisitEntity.VisitStatus.CANCELLED, VisitEntity.VisitStatus.NO_SHOW,
			VisitEntity.VisitStatus.WAITING_LIST, VisitEntity.VisitStatus.TURN_DOWN);

	/**
	 * Minutes between tried arrivals when looking for the nearest free time. Also the gap kept
	 * before the next day starts at 04:00.
	 */
	private static final int INCREMENT = 30;

	@Autowired
	private VisitRepository visitRepo;

	@Autowired
	private GuestRepository guestRepo;

	@Autowired
	private PersonRepository personRepo;

	@Autowired
	private VisitReferrerRepository visitReferrerRepo;

	private final OutletEntity outlet;
	private final List<VisitRuleEntity> rules;
	private final List<VisitEntity> visits;
	/**
	 * Keeps the outlet's area order. Every area is asked in this order when a query names none.
	 */
	private final Map<Long, AreaVisitManager> areaManagers = new LinkedHashMap<>();

	public RestaurantBookingEngine(OutletEntity outlet, List<VisitRuleEntity> rules, List<VisitEntity> visits) {
		this.outlet = outlet;
		this.rules = rules != null ? rules : new ArrayList<VisitRuleEntity>();
		// Visits are copied so that save can add and remove them without touching the caller's
		// list.
		this.visits = visits != null ? new ArrayList<>(visits) : new ArrayList<VisitEntity>();
		loadAreaManagers();
	}

	/**
	 * Rebuilds every manager from the rules and visits. save calls this after an update, so it
	 * takes the same engine lock.
	 */
	private synchronized void loadAreaManagers() {
		areaManagers.clear();
		for (AreaEntity area : outlet.getAreas()) {
			AreaVisitManager manager = new AreaVisitManager(area);
			for (VisitRuleEntity rule : rules) {
				// A rule with area id 0 is added to every area.
				if (rule.getAreaId() == 0 || rule.getAreaId() == area.getId())
					manager.addRule(rule);
			}
			areaManagers.put(area.getId(), manager);
		}
		for (VisitEntity visit : visits) {
			addToManager(visit);
		}
	}

	private void addToManager(VisitEntity visit) {
		// Visits in areas the outlet lacks, or in a table-free status, are not counted.
		// EnumSet.contains gives false for a null status, so a visit with no status is counted.
		AreaVisitManager manager = areaManagers.get(visit.getAreaId());
		if (manager != null && !TABLE_FREE.contains(visit.getStatus()))
			manager.add(visit);
	}

	/**
	 * Asks each requested area, or every area when none is named. Areas that are not available get
	 * the nearest free times before and after, within the promotion's window when the query has a
	 * promotion.
	 */
	@Override
	public ReservationQueryResult availability(BookingQuery query, VisitEntity existing) {
		// 0 means no promotion.
		long promotionId = query.getPromotion() != null ? query.getPromotion().getId() : 0l;
		CapacityReservationQueryResult result = new CapacityReservationQueryResult(outlet.getId(), query.getCovers(), query.getArrival(), query.getDeparture(), promotionId);
		result.setExisting(existing != null);
		if (query.getPersonId() != null)
			result.setPersonId(query.getPersonId());
		GuestEntity guest = query.getPersonId() != null ? guestRepo.getClientGuest(outlet.getClient().getId(), query.getPersonId()) : null;

		for (long areaId : getQueryAreaIds(query)) {
			// An area id the outlet does not have gets no entry in the result.
			AreaVisitManager manager = areaManagers.get(areaId);
			if (manager == null)
				continue;
			AreaAvailabilityResult areaResult = getCurrentAvailability(query, existing, guest, areaId, manager);
			AreaQueryResultStatus status = getStatus(areaResult.getStatus(), areaResult.getStatus() == AreaAvailabilityStatus.CLOSED);
			LocalDateTime next = null;
			LocalDateTime previous = null;
			// An available area keeps next and previous null.
			if (status != AreaQueryResultStatus.AVAILABLE) {
				if (query.getPromotion() != null) {
					LocalDateTime[] window = getPromotionWindow(query);
					next = getNextAvailabilityForPromotion(query, existing, guest, areaId, manager, window[0], window[1], INCREMENT);
					previous = getPreviousAvailabilityForPromotion(query, existing, guest, areaId, manager, window[0], window[1], INCREMENT);
				} else {
					next = getNextAvailability(query, existing, guest, areaId, manager, query.getArrival(), INCREMENT);
					previous = getPreviousAvailability(query, existing, guest, areaId, manager, query.getArrival(), INCREMENT);
				}
			}
			result.addAreaQueryResult(new AreaQueryResult(areaId, true, status, areaResult.getMessage(), next, previous));
		}
		return result;
	}

	private List<Long> getQueryAreaIds(BookingQuery query) {
		List<Long> areaIds = new ArrayList<>();
		if (query.getAreaIds() != null) {
			for (long areaId : query.getAreaIds())
				areaIds.add(areaId);
		}
		// A null or empty area list means every area.
		return areaIds.isEmpty() ? new ArrayList<>(areaManagers.keySet()) : areaIds;
	}

	/**
	 * The promotion's start and end on the arrival's day; an end before the start is on the next
	 * day, or the start on the day before for an arrival up to that end, and a missing time leaves
	 * that side at the bounds of the arrival's day.
	 */
	private LocalDateTime[] getPromotionWindow(BookingQuery query) {
		LocalDateTime dayStart = DateTimeUtils.getEffectiveDate(query.getArrival(), 4).toLocalDateTime(new LocalTime(4, 0));
		LocalTime startTime = query.getPromotion().getStartTime();
		LocalTime endTime = query.getPromotion().getEndTime();
		LocalDateTime start = startTime != null ? query.getArrival().withTime(startTime.getHourOfDay(), startTime.getMinuteOfHour(), 0, 0) : dayStart;
		// dayStart is 04:00 of the arrival's day, so a promotion with no end time ends at 03:30
		// the next morning.
		LocalDateTime end = endTime != null ? query.getArrival().withTime(endTime.getHourOfDay(), endTime.getMinuteOfHour(), 0, 0) : dayStart.plusDays(1).minusMinutes(INCREMENT);
		// Example, promotion 18:00 to 02:00: an arrival at 23:00 is after 02:00 that day, so the
		// end moves to 02:00 the next day. An arrival at 01:00 is not, so the start moves to 18:00
		// the day before.
		if (end.isBefore(start) && !query.getArrival().isAfter(end))
			start = start.minusDays(1);
		else if (end.isBefore(start))
			end = end.plusDays(1);
		return new LocalDateTime[] { start, end };
	}

	@Override
	public AreaEntity getAreaEntity(long areaId) {
		for (AreaEntity area : outlet.getAreas()) {
			if (area.getId() == areaId)
				return area;
		}
		return null;
	}

	/**
	 * A full area is FULL; isClosed gives CLOSED whatever the area's own status.
	 */
	@Override
	public AreaQueryResultStatus getStatus(AreaAvailabilityStatus areaStatus, boolean isClosed) {
		// isClosed wins over any areaStatus.
		if (isClosed)
			return AreaQueryResultStatus.CLOSED;
		switch (areaStatus) {
		case AVAILABLE:
			return AreaQueryResultStatus.AVAILABLE;
		case MAX_CAPACITY:
			return AreaQueryResultStatus.FULL;
		case CONDITION:
			return AreaQueryResultStatus.CONDITION;
		case WAITING_LIST:
			return AreaQueryResultStatus.WAITING_LIST;
		case RESERVATION_BLOCKED:
			return AreaQueryResultStatus.RESERVATION_BLOCKED;
		// Any other status is reported as CLOSED.
		default:
			return AreaQueryResultStatus.CLOSED;
		}
	}

	/**
	 * The first free time after giventime, in steps of incrementFactor minutes, up to the end of
	 * the day giventime belongs to (days change at 04:00).
	 */
	@Override
	public LocalDateTime getNextAvailability(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime giventime, int incrementFactor) {
		// Example: a giventime of 20:00 searches from 20:30 to 03:30 the next morning.
		LocalDateTime dayEnd = DateTimeUtils.getEffectiveDate(giventime, 4).plusDays(1).toLocalDateTime(new LocalTime(4, 0)).minusMinutes(incrementFactor);
		return findAvailability(query, visit, guest, areaId, areaReservationManager, giventime.plusMinutes(incrementFactor), dayEnd, incrementFactor);
	}

	@Override
	public LocalDateTime getPreviousAvailability(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime giventime, int incrementFactor) {
		// Walks back from one step before giventime to 04:00 of giventime's day.
		LocalDateTime dayStart = DateTimeUtils.getEffectiveDate(giventime, 4).toLocalDateTime(new LocalTime(4, 0));
		return findAvailability(query, visit, guest, areaId, areaReservationManager, giventime.minusMinutes(incrementFactor), dayStart, -incrementFactor);
	}

	@Override
	public LocalDateTime getPreviousAvailabilityForPromotion(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime promotionStartTime,
			LocalDateTime promotionEndTime, int incrementFactor) {
		LocalDateTime from = query.getArrival().minusMinutes(incrementFactor);
		// An arrival after the window starts the walk at the window's end.
		return findAvailability(query, visit, guest, areaId, areaReservationManager, from.isAfter(promotionEndTime) ? promotionEndTime : from, promotionStartTime, -incrementFactor);
	}

	@Override
	public LocalDateTime getNextAvailabilityForPromotion(BookingQuery query, VisitEntity visit, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager, LocalDateTime promotionStartTime,
			LocalDateTime promotionEndTime, int incrementFactor) {
		LocalDateTime from = query.getArrival().plusMinutes(incrementFactor);
		// An arrival before the window starts the walk at the window's start.
		return findAvailability(query, visit, guest, areaId, areaReservationManager, from.isBefore(promotionStartTime) ? promotionStartTime : from, promotionEndTime, incrementFactor);
	}

	/**
	 * Walks from 'from' to 'to', both included, in steps of the given minutes (negative to walk
	 * back), and returns the first arrival at which the area is available for the query's party
	 * and length of stay, or null.
	 */
	private LocalDateTime findAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager manager, LocalDateTime from, LocalDateTime to, int step) {
		// Each probe keeps the query's length of stay. For 19:00 to 21:00, the probe at 19:30
		// departs at 21:30.
		Duration stay = DateTimeUtils.getDuration(query.getArrival(), query.getDeparture());
		// The probe carries the changing times, so query keeps its own arrival and departure.
		BookingQuery probe = new BookingQuery(query);
		// If from is already past to in the walking direction, this returns null without probing.
		for (LocalDateTime time = from; step > 0 ? !time.isAfter(to) : !time.isBefore(to); time = time.plusMinutes(step)) {
			probe.setArrival(time);
			probe.setDeparture(time.plus(stay.toPeriod()));
			if (getCurrentAvailability(probe, existing, guest, areaId, manager).getStatus() == AreaAvailabilityStatus.AVAILABLE)
				return time;
		}
		return null;
	}

	@Override
	public AreaAvailabilityResult getCurrentAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaReservationManager) {
		// Only the area that holds the existing visit counts it.
		return areaReservationManager.availability(query, existing != null && existing.getAreaId() == areaId ? existing : null, guest, new VenueStateHolder(areaManagers));
	}

	@Override
	public VisitEntity reserve(BookingRequest bookingRequest, VisitEntity existingVisit) {
		// Never falls back to the waiting list. The area comes from the request.
		return reserve(bookingRequest, existingVisit, false, bookingRequest.areaId);
	}

	/**
	 * Books the given area without asking for availability.
	 */
	@Override
	public VisitEntity forceReserve(BookingRequest bookingRequest, VisitEntity existingVisit, Long areaId) {
		BookingQuery query = bookingRequest.getReservationQuery();
		// areaId must not be null, because unboxing it into the array throws NullPointerException.
		query.setAreaIds(new long[] { areaId });
		return createVisitEntity(bookingRequest, existingVisit, query, false);
	}

	/**
	 * Books the requested area (any area when it is null or 0) when it is available. Otherwise the
	 * visit goes on the waiting list when converting waiters, or the request is refused.
	 */
	@Override
	public VisitEntity reserve(BookingRequest bookingRequest, VisitEntity existingVisit, boolean converWaiters, Long areaId) {
		BookingQuery query = bookingRequest.getReservationQuery();
		// Null or 0 keeps the query's own areas, so availability asks every area when the query
		// names none.
		if (areaId != null && areaId != 0)
			query.setAreaIds(new long[] { areaId });
		CapacityReservationQueryResult result = (CapacityReservationQueryResult) availability(query, existingVisit);
		if (result.getAreasResults() != null) {
			// The first AVAILABLE entry is the one booked.
			for (AreaQueryResult areaResult : result.getAreasResults()) {
				if (areaResult.getStatus() == AreaQueryResultStatus.AVAILABLE) {
					// Narrowed to one area so that getVisitEntity stores that area on the visit.
					query.setAreaIds(new long[] { areaResult.getAreaId() });
					return createVisitEntity(bookingRequest, existingVisit, query, false);
				}
			}
		}
		// The waiting-list visit takes the query's area when it names exactly one, else the
		// request's area.
		if (converWaiters)
			return createVisitEntity(bookingRequest, existingVisit, query, true);
		// An area message is passed on only when a single area answered. Otherwise, or when it is
		// blank, the generic text is used.
		String message = result.containsSingleArea() ? result.getAreaQueryResult(result.getSingleArea()).getMessage() : null;
		throw new ReservationIsNotAvailableException(StringUtils.defaultIfBlank(message, "The requested reservation is not available."));
	}

	/**
	 * Saves a PENDING visit, or a WAITING_LIST one when converting waiters, in the query's area.
	 */
	@Override
	public VisitEntity createVisitEntity(BookingRequest bookingRequest, VisitEntity existingVisit, BookingQuery bookingQuery, boolean converWaiters) {
		VisitEntity visit = getVisitEntity(bookingRequest, existingVisit, bookingQuery);
		// Overrides whatever status an updated visit had.
		visit.setStatus(converWaiters ? VisitEntity.VisitStatus.WAITING_LIST : VisitEntity.VisitStatus.PENDING);
		visit.setCovers(bookingRequest.covers);
		visit.setArrival(bookingRequest.start);
		return save(visit, existingVisit);
	}

	/**
	 * Staff save: no availability check. A walk-in records its actual covers and arrival and is
	 * ARRIVED unless a status is given; a booked visit is WAITING_LIST when the request asks for the
	 * waiting list, else PENDING, unless a status is given.
	 */
	@Override
	public VisitEntity createForceVisitEntity(HostedBookingRequest bookingRequest, VisitEntity existingVisit, BookingQuery bookingQuery, Long areaId) {
		bookingQuery.setAreaIds(new long[] { areaId != null ? areaId : bookingRequest.areaId });
		VisitEntity visit = getVisitEntity(bookingRequest, existingVisit, bookingQuery);
		// A null walkin counts as a booking.
		boolean walkin = Boolean.TRUE.equals(bookingRequest.getWalkin());
		// Order of precedence: an explicit status, then the waiting list for a booking, then the
		// stored status of an update, then ARRIVED or PENDING.
		if (bookingRequest.getStatus() != null)
			visit.setStatus(bookingRequest.getStatus());
		else if (!walkin && bookingRequest.isWaitingList())
			visit.setStatus(VisitEntity.VisitStatus.WAITING_LIST);
		else if (visit.getStatus() == null)
			visit.setStatus(walkin ? VisitEntity.VisitStatus.ARRIVED : VisitEntity.VisitStatus.PENDING);
		// A walk-in leaves the booked covers and arrival as they were.
		if (walkin) {
			visit.setActualCovers(bookingRequest.covers);
			visit.setActualArrival(bookingRequest.start);
		} else {
			visit.setCovers(bookingRequest.covers);
			visit.setArrival(bookingRequest.start);
		}
		visit.setEmployee(bookingRequest.getEmployee());
		visit.setCreatedBy(bookingRequest.getCreatedBy());
		setComment(visit, VisitCode.REF.name(), bookingRequest.getReference(), bookingRequest.getCreatedBy());
		// Null keeps the assigned resources. Any list, even an empty one, replaces them.
		if (bookingRequest.getAssignedResources() != null) {
			if (visit.getAssignedResources() == null)
				visit.setAssignedResources(new HashSet<VisitResourceEntity>());
			visit.getAssignedResources().clear();
			for (Long resourceId : bookingRequest.getAssignedResources()) {
				VisitResourceEntity resource = new VisitResourceEntity();
				resource.setResourceId(resourceId);
				// getVisitEntity has already given a new visit its id.
				resource.setVisitId(visit.getId());
				resource.setVisit(visit);
				visit.getAssignedResources().add(resource);
			}
		}
		return save(visit, existingVisit);
	}

	/**
	 * The stored visit to update, or a new one, filled with what every save shares.
	 */
	private VisitEntity getVisitEntity(BookingRequest request, VisitEntity existing, BookingQuery query) {
		// The stored copy is the one updated. An existing visit that is not found is saved as a
		// new visit with a new id.
		VisitEntity visit = existing != null ? visitRepo.findOne(existing.getId()) : null;
		if (visit == null) {
			visit = new VisitEntity();
			visit.setId(IdUtils.newID());
			// Source, medium and channel are set only on a new visit.
			visit.setSource(request.source);
			visit.setMedium(request.medium);
			visit.setChannel(request.channel);
		}
		visit.prePersist();
		visit.setClientId(outlet.getClient().getId());
		visit.setClient(outlet.getClient());
		visit.setVenue(outlet);
		// Uses the query's area when it names exactly one, else the request's area.
		visit.setAreaId(query.getAreaIds() != null && query.getAreaIds().length == 1 ? query.getAreaIds()[0] : request.areaId);
		visit.setDeparture(request.end);
		visit.setPersonId(request.personId);
		// A null personId clears the person.
		visit.setPerson(request.personId != null ? personRepo.findOne(request.personId) : null);
		visit.setGuestName(request.guestName);
		// A null phone keeps the stored number.
		if (request.guestPhone != null)
			visit.setGuestPhoneNumber(request.guestPhone);
		// Referrer 0 means none.
		visit.setReferrer(request.referrer != 0 ? visitReferrerRepo.findOne(request.referrer) : null);
		visit.setPromotionId(request.promotion != null ? request.promotion.getId() : null);
		// A null text leaves that comment unchanged.
		setComment(visit, VisitCode.COMMENT.name(), request.comment, request.personId);
		setComment(visit, VisitCode.SMOKING.name(), request.smokingArea, request.personId);
		setComment(visit, VisitCode.PROMOTION.name(), request.promotion != null ? request.promotion.getTitle() : null, request.personId);
		return visit;
	}

	/**
	 * Sets the text of the visit's comment with this code, adding the comment when the text is not
	 * blank. Null text leaves the comment as it is.
	 */
	private void setComment(VisitEntity visit, String code, String text, Long createdBy) {
		if (text == null)
			return;
		if (visit.getComments() == null)
			visit.setComments(new ArrayList<VisitCommentEntity>());
		VisitCommentEntity comment = null;
		// When several comments share a code, the last one is updated.
		for (VisitCommentEntity candidate : visit.getComments()) {
			if (code.equals(candidate.getCode()))
				comment = candidate;
		}
		if (comment == null) {
			if (StringUtils.isBlank(text))
				return;
			comment = new VisitCommentEntity();
			comment.setId(IdUtils.newID());
			comment.setCode(code);
			comment.setCreatedBy(createdBy);
			comment.setCreateTimestamp(new LocalDateTime());
			comment.setVisit(visit);
			visit.getComments().add(comment);
		}
		comment.setUpdateTimestamp(new LocalDateTime());
		// An existing comment is overwritten even by blank text, which is stored empty after
		// trimming.
		comment.setComment(text.trim());
	}

	/**
	 * Saves the visit and counts it from now on; an updated visit replaces its old self.
	 */
	private synchronized VisitEntity save(VisitEntity visit, VisitEntity existing) {
		// The returned entity is the one kept and counted.
		VisitEntity saved = visitRepo.saveAndFlush(visit);
		if (existing != null) {
			for (int i = visits.size() - 1; i >= 0; i--) {
				if (visits.get(i).getId() == saved.getId())
					visits.remove(i);
			}
			// An update can change the area or the status, so every manager is rebuilt rather than
			// patched.
			visits.add(saved);
			loadAreaManagers();
		} else {
			visits.add(saved);
			// A new visit only touches its own area. A WAITING_LIST visit is stored but not
			// counted.
			addToManager(saved);
		}
		return saved;
	}

	@Override
	public AreaVisitManager getAreaReservationManager(long areaId) {
		return areaManagers.get(areaId);
	}

	/**
	 * Covers and groups summed over the venue's areas at that time.
	 */
	@Override
	public VisitState getVenueReservationState(LocalDateTime localDateTime) {
		// Reads the managers as they are now, including visits saved since construction.
		return new VenueStateHolder(areaManagers).getReservationState(localDateTime);
	}
}

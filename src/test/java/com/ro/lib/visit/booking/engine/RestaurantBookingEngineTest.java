/*
 * Checks the capacity booking engine on a two-area outlet built in storeVenue, fed with rules and
 * visits that each test stores. A test adds its rules with rule() and its counted visits with
 * storeVisit(), then calls engine(), which passes both lists to the factory. The assertions cover
 * per-area statuses and messages from availability, the nearest free times before and after a full
 * slot, and what reserve and the staff save store. Times are built from one fixed Friday at 19:00
 * and every visit lasts two hours, so each overlap can be worked out by hand.
 */
package com.ro.lib.visit.booking.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.content.entity.promotion.PromotionEntity;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.ReservationIsNotAvailableException;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.booking.query.HostedBookingRequest;
import com.ro.lib.visit.domain.AreaQueryResult;
import com.ro.lib.visit.domain.AreaQueryResultStatus;
import com.ro.lib.visit.domain.CapacityReservationQueryResult;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.concierge.EmployeeEntity;
import com.ro.lib.visit.entity.rule.ClosingRuleEntity;
import com.ro.lib.visit.entity.rule.ConditionRuleEntity;
import com.ro.lib.visit.entity.rule.PropertyRuleEntity;
import com.ro.lib.visit.entity.rule.ReservationBlockedRuleEntity;
import com.ro.lib.visit.entity.rule.StateRuleEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;
import com.ro.lib.visit.repo.VisitRuleRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The capacity engine as BookingEngineFactory gives it for a RO_CAPACITY outlet with two areas,
 * Terrace and Hall, on Friday 2030-06-14. Unless a test says otherwise, every area holds at most 10
 * covers (state rule "covers <= 10", message "Full").
 */
public class RestaurantBookingEngineTest extends ContextTestSupport {

	/**
	 * A Friday at 19:00; the temporal rule test depends on the FRI day.
	 */
	private static final LocalDateTime FRIDAY_19 = new LocalDateTime(2030, 6, 14, 19, 0);

	@Autowired
	private BookingEngineFactory bookingEngineFactory;

	@Autowired
	private VisitRuleRepository visitRuleRepository;

	private OutletEntity outlet;
	/**
	 * Filled by storeVenue: terrace is the outlet's first area, hall the second.
	 */
	private long terrace;
	private long hall;
	/**
	 * Handed to the engine through the factory; filled by rule() and by the visits each test adds.
	 */
	private final List<VisitRuleEntity> rules = new ArrayList<>();
	private final List<VisitEntity> visits = new ArrayList<>();

	@Before
	public void storeVenue() {
		outlet = storeOutlet(EngineType.RO_CAPACITY, "Terrace", "Hall");
		terrace = outlet.getAreas().get(0).getId();
		hall = outlet.getAreas().get(1).getId();
	}

	@Test
	public void availabilityAppliesClosingBlockingConditionPropertyAndStateRulesInOrder() {
		// Area id 0 spreads the state rule over both areas; each of the other four rules targets
		// one area.
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", null);
		rule(new ClosingRuleEntity(), hall, null, "Private event", null);
		rule(new ConditionRuleEntity(), terrace, "query.covers >= 2", "Two or more", null);
		rule(new PropertyRuleEntity(), terrace, "query.covers <= 8", "At most 8 a table", null);
		rule(new ReservationBlockedRuleEntity(), terrace, null, "No bookings late", "<temporalRule startTime=\"22:00\" endTime=\"23:00\"/>");
		BookingEngine engine = engine();

		// At 4 covers and 19:00 the terrace passes every rule, and one open area is enough for the
		// venue status to be AVAILABLE.
		CapacityReservationQueryResult fourAt19 = availability(engine, 4, FRIDAY_19);
		assertArea(fourAt19, terrace, AreaQueryResultStatus.AVAILABLE, null);
		// The hall's closing rule wins over its state rule, which would let 4 covers in.
		assertArea(fourAt19, hall, AreaQueryResultStatus.CLOSED, "Private event");
		assertEquals(AreaQueryResultStatus.AVAILABLE, fourAt19.getStatus());

		// Each following query breaks exactly one terrace rule: 1 cover fails the condition, 9
		// covers exceed the property limit of 8 before the state limit of 10, and 22:00 falls in
		// the blocked window.
		assertArea(availability(engine, 1, FRIDAY_19), terrace, AreaQueryResultStatus.CONDITION, "Two or more");
		assertArea(availability(engine, 9, FRIDAY_19), terrace, AreaQueryResultStatus.FULL, "At most 8 a table");
		assertArea(availability(engine, 4, FRIDAY_19.withHourOfDay(22)), terrace, AreaQueryResultStatus.RESERVATION_BLOCKED, "No bookings late");
	}

	@Test
	public void timeOutsideOpeningHoursOrStateRulesIsClosed() {
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", "<temporalRule startTime=\"08:00\" endTime=\"23:30\"/>");
		// Opening hours of 12:00 to 23:00 are checked on top of the rule's 08:00 to 23:30 window;
		// 10:00 is inside the rule window but before opening.
		outlet.setOpenTime(new LocalTime(12, 0));
		outlet.setCloseTime(new LocalTime(23, 0));
		BookingEngine engine = engine();

		assertArea(availability(engine, 2, FRIDAY_19.withHourOfDay(10)), terrace, AreaQueryResultStatus.CLOSED, "The Restaurant is Closed at the requested time.");
		assertArea(availability(engine, 2, FRIDAY_19), terrace, AreaQueryResultStatus.AVAILABLE, null);
		outlet.setOpenTime(null);
		outlet.setCloseTime(null);
		// Open all day, but no state rule applies at 07:00.
		assertArea(availability(engine, 2, FRIDAY_19.withHourOfDay(7)), terrace, AreaQueryResultStatus.CLOSED, "The Restaurant is Closed at the requested time.");
	}

	@Test
	public void fullAreaGivesTheNearestFreeTimesBeforeAndAfter() {
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", null);
		// 8 covers from 19:00 to 21:00; cancelled visits hold no table.
		visits.add(storeVisit(terrace, VisitStatus.CONFIRMED, FRIDAY_19, 8));
		visits.add(storeVisit(terrace, VisitStatus.CANCELLED, FRIDAY_19.plusHours(2), 8));
		BookingEngine engine = engine();

		// 4 more at 19:30 gives 8 + 4 = 12, over the limit of 10. The nearest free starts are
		// 21:00, when the confirmed visit ends and the cancelled one counts for nothing, and
		// 17:00, whose two hours end just as that visit begins.
		CapacityReservationQueryResult result = availability(engine, 4, FRIDAY_19.plusMinutes(30), terrace);

		assertArea(result, terrace, AreaQueryResultStatus.FULL, "Full");
		assertEquals(FRIDAY_19.plusHours(2), result.getAreaNext(terrace));
		assertEquals(FRIDAY_19.minusHours(2), result.getAreaPrevious(terrace));
		// 2 covers bring the total to exactly 10, which the rule covers <= 10 still allows.
		assertArea(availability(engine, 2, FRIDAY_19.plusMinutes(30), terrace), terrace, AreaQueryResultStatus.AVAILABLE, null);
		// An area the venue does not have gives no result, and no free times.
		assertNull(availability(engine, 4, FRIDAY_19, -1).getAreaNext(-1));
	}

	@Test
	public void promotionWindowRefusesLaterArrivalsAndOffersTimesInsideIt() {
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", null);
		PromotionEntity promotion = new PromotionEntity();
		promotion.setId(7L);
		promotion.setStartTime(new LocalTime(18, 0));
		promotion.setEndTime(new LocalTime(20, 0));
		// 21:00 is after the promotion's 18:00 to 20:00 window.
		BookingQuery query = query(2, FRIDAY_19.plusHours(2), terrace);
		query.setPromotion(promotion);

		CapacityReservationQueryResult result = (CapacityReservationQueryResult) engine().availability(query, null);

		assertArea(result, terrace, AreaQueryResultStatus.CLOSED, "can't get the promotion");
		// Arrival exactly at the promotion's end is still accepted; nothing after 21:00 is.
		assertEquals(FRIDAY_19.plusHours(1), result.getAreaPrevious(terrace));
		assertNull(result.getAreaNext(terrace));
	}

	@Test
	public void promotionWindowPastMidnightHoldsArrivalsAfterMidnight() {
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", null);
		// 10 covers arriving at midnight on Saturday fill the terrace until 02:00.
		visits.add(storeVisit(terrace, VisitStatus.CONFIRMED, FRIDAY_19.plusHours(5), 10));
		PromotionEntity promotion = new PromotionEntity();
		promotion.setId(7L);
		promotion.setStartTime(new LocalTime(22, 0));
		// The window crosses midnight: its end time is earlier than its start time.
		promotion.setEndTime(new LocalTime(2, 0));
		BookingEngine engine = engine();
		// 02:00 is the window's end and does not overlap the full stretch from 00:00 to 02:00, so
		// that query finds the terrace available.
		BookingQuery atTwo = query(2, FRIDAY_19.plusHours(7), terrace);
		atTwo.setPromotion(promotion);
		BookingQuery atOne = query(2, FRIDAY_19.plusHours(6), terrace);
		atOne.setPromotion(promotion);

		assertArea((CapacityReservationQueryResult) engine.availability(atTwo, null), terrace, AreaQueryResultStatus.AVAILABLE, null);
		// 10 covers from midnight to 02:00; the free time before 01:00 is Friday's 22:00.
		CapacityReservationQueryResult full = (CapacityReservationQueryResult) engine.availability(atOne, null);
		assertArea(full, terrace, AreaQueryResultStatus.FULL, "Full");
		// 23:00 would overlap 00:00 to 01:00, so 22:00, whose two hours end at midnight, is the
		// nearest free start before the query.
		assertEquals(FRIDAY_19.plusHours(3), full.getAreaPrevious(terrace));
	}

	@Test
	public void reserveSavesAPendingVisitThatTheNextQueryCountsAndRefusesWhenFull() {
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", null);
		BookingEngine engine = engine();

		// 8 of the terrace's 10 covers, so any further 4-cover request goes over the limit.
		VisitEntity visit = engine.reserve(request(8, FRIDAY_19, terrace, "By the window"), null);

		VisitEntity stored = entityManager.find(VisitEntity.class, visit.getId());
		assertEquals(VisitStatus.PENDING, stored.getStatus());
		assertEquals(terrace, stored.getAreaId());
		assertEquals("By the window", comment(stored, "COMMENT"));
		assertArea(availability(engine, 4, FRIDAY_19, terrace), terrace, AreaQueryResultStatus.FULL, "Full");
		try {
			// reserve refuses with the message of the rule that made the area full.
			engine.reserve(request(4, FRIDAY_19, terrace, null), null);
			fail("a full area must refuse the booking");
		} catch (ReservationIsNotAvailableException e) {
			assertEquals("Full", e.getMessage());
		}
		// The overload taking true and the area id stores the over-limit booking on the waiting
		// list instead of refusing it.
		assertEquals(VisitStatus.WAITING_LIST, engine.reserve(request(4, FRIDAY_19, terrace, null), null, true, terrace).getStatus());
		// A booking with no area goes to an area that is free.
		assertEquals(hall, engine.reserve(request(4, FRIDAY_19, 0, null), null).getAreaId());
		// forceReserve books the full area without asking.
		assertEquals(terrace, engine.forceReserve(request(4, FRIDAY_19, terrace, null), null, terrace).getAreaId());
	}

	@Test
	public void updatedVisitIsNotCountedTwiceAndVenueStateSumsTheAreas() {
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", null);
		// 8 covers on the terrace and 3 in the hall, both from 19:00 to 21:00.
		VisitEntity existing = storeVisit(terrace, VisitStatus.PENDING, FRIDAY_19, 8);
		visits.add(existing);
		visits.add(storeVisit(hall, VisitStatus.PENDING, FRIDAY_19, 3));
		BookingEngine engine = engine();

		// 8 stored + 10 asked - 8 of the visit itself = 10 covers.
		VisitEntity updated = engine.reserve(request(10, FRIDAY_19, terrace, null), existing);

		assertEquals(existing.getId(), updated.getId());
		// At 19:30 both visits overlap: 10 on the terrace plus 3 in the hall make 13 covers in 2
		// groups. At 21:00 both have ended, so their end time is not counted.
		VisitState state = engine.getVenueReservationState(FRIDAY_19.plusMinutes(30));
		assertEquals(13, state.getCovers());
		assertEquals(2, state.getGroups());
		assertEquals(0, engine.getVenueReservationState(FRIDAY_19.plusHours(2)).getCovers());
	}

	@Test
	public void staffSaveKeepsEmployeeReferenceResourcesAndStatus() {
		EmployeeEntity employee = new EmployeeEntity();
		employee.setName("Concierge");
		employee = store(employee);
		// Positional arguments give the hall at 19:00 for 5 covers, "Birthday" as the comment, the
		// walk-in flag set, the employee, "REF-12", two resource ids and SEATED as the status to
		// store.
		HostedBookingRequest request = new HostedBookingRequest(0, outlet.getId(), hall, FRIDAY_19, FRIDAY_19.plusHours(2), 5, false, null, null, VisitSource.CLIENT, null, 0,
				"Birthday", null, false, "Walk in", null, true, 99L, null, employee, "REF-12", Arrays.asList(11L, 12L), VisitStatus.SEATED);

		VisitEntity visit = engine().createForceVisitEntity(request, null, request.getReservationQuery(), null);

		// Clearing makes the find below read what was written to the database.
		entityManager.clear();
		VisitEntity stored = entityManager.find(VisitEntity.class, visit.getId());
		assertEquals(VisitStatus.SEATED, stored.getStatus());
		assertEquals(Integer.valueOf(5), stored.getActualCovers());
		assertEquals(FRIDAY_19, stored.getActualArrival());
		assertEquals(hall, stored.getAreaId());
		assertEquals(employee.getId(), stored.getEmployee().getId());
		// The reference is stored as a comment under the REF code, next to the COMMENT one.
		assertEquals("REF-12", comment(stored, "REF"));
		assertEquals("Birthday", comment(stored, "COMMENT"));
		assertEquals(2, stored.getAssignedResources().size());
	}

	@Test
	public void temporalRulesApplyOnTheirDaysAndHoursAcrossMidnightAndAfterLoading() {
		// Friday only, from 22:00 until 02:00 the next morning.
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", "<temporalRule days=\"FRI\" startTime=\"22:00\" endTime=\"02:00\"/>");
		BookingEngine engine = engine();

		assertArea(availability(engine, 2, FRIDAY_19.withHourOfDay(23)), terrace, AreaQueryResultStatus.AVAILABLE, null);
		// 01:00 on Saturday still belongs to Friday's window; 23:00 on Saturday does not.
		assertArea(availability(engine, 2, FRIDAY_19.plusDays(1).withHourOfDay(1)), terrace, AreaQueryResultStatus.AVAILABLE, null);
		// Saturday 23:00 is within the hours but on a day the rule does not name, so no state rule
		// applies and the area is closed.
		assertArea(availability(engine, 2, FRIDAY_19.plusDays(1).withHourOfDay(23)), terrace, AreaQueryResultStatus.CLOSED, "The Restaurant is Closed at the requested time.");

		entityManager.clear();
		// Reloaded after clear, so the temporal rule must be built again from the stored XML.
		VisitRuleEntity loaded = visitRuleRepository.getAllRulesForVenue(outlet.getId()).get(0);
		assertNotNull(loaded.getTemporalRuleObj());
		// At Friday 19:00 the rule's window has not opened yet.
		assertEquals(false, loaded.isApplicable(FRIDAY_19));
	}

	@Test
	public void existingVisitIsCountedOnlyInTheAreaThatHoldsIt() {
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", null);
		VisitEntity onTerrace = storeVisit(terrace, VisitStatus.PENDING, FRIDAY_19, 8);
		visits.add(onTerrace);
		visits.add(storeVisit(hall, VisitStatus.PENDING, FRIDAY_19, 9));

		try {
			// Moving 8 into the hall on top of its 9 gives 17; the visit's own 8 are on the
			// terrace, so they are not taken off the hall's total.
			engine().reserve(request(8, FRIDAY_19, hall, null), onTerrace);
			fail("the hall holds 9, so 8 more must be refused");
		} catch (ReservationIsNotAvailableException e) {
			assertEquals("Full", e.getMessage());
		}
	}

	@Test
	public void staffSaveOnTheWaitingListIsStoredWaitingList() {
		HostedBookingRequest request = new HostedBookingRequest(0, outlet.getId(), hall, FRIDAY_19, FRIDAY_19.plusHours(2), 4, true, null, null, VisitSource.CLIENT, null, 0, null,
				null, false, "Guest", null, false, 99L, null, null, null, null);

		VisitEntity visit = engine().createForceVisitEntity(request, null, request.getReservationQuery(), null);

		entityManager.clear();
		assertEquals(VisitStatus.WAITING_LIST, entityManager.find(VisitEntity.class, visit.getId()).getStatus());
	}

	@Test
	public void movingABookingInTimeCountsItOnlyAtItsOwnSlots() {
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", null);
		VisitEntity existing = storeVisit(terrace, VisitStatus.PENDING, FRIDAY_19, 8);
		visits.add(existing);
		visits.add(storeVisit(terrace, VisitStatus.PENDING, FRIDAY_19.plusHours(2), 9));

		try {
			// Moving 8 covers to 21:00 gives 9 + 8 = 17. The visit's 8 covers from 19:00 to 21:00
			// do not overlap 21:00 to 23:00, so nothing is taken off.
			engine().reserve(request(8, FRIDAY_19.plusHours(2), terrace, null), existing);
			fail("9 covers from 21:00 and 8 moved there are too many");
		} catch (ReservationIsNotAvailableException e) {
			assertEquals("Full", e.getMessage());
		}
	}

	@Test
	public void stateRulesOfOneCategoryFollowTheirEvaluationOrder() {
		// Both are state rules that apply to the terrace, and the lower evaluation order is
		// applied first. setEvaluationOrder acts on the instance kept in the rules list after it
		// was stored.
		rule(new StateRuleEntity(), 0, "covers <= 10", "Full", null).setEvaluationOrder(2);
		rule(new StateRuleEntity(), terrace, "groups <= 3", "Three tables", null).setEvaluationOrder(1);
		for (int i = 0; i < 3; i++)
			visits.add(storeVisit(terrace, VisitStatus.PENDING, FRIDAY_19, 1));

		// Three 1-cover groups plus the requested one make 4 groups, over the limit of 3, while 3
		// + 2 = 5 covers stay under 10; the hall has only the covers rule.
		CapacityReservationQueryResult result = availability(engine(), 2, FRIDAY_19);

		assertArea(result, terrace, AreaQueryResultStatus.FULL, "Three tables");
		assertArea(result, hall, AreaQueryResultStatus.AVAILABLE, null);
	}

	private BookingEngine engine() {
		// Builds a new engine on each call from the current lists, so tests call it only after
		// adding their rules and visits.
		return bookingEngineFactory.getBookingEngine(outlet, rules, visits);
	}

	private VisitRuleEntity rule(VisitRuleEntity rule, long areaId, String expression, String message, String temporalRule) {
		rule.setVenueId(outlet.getId());
		rule.setAreaId(areaId);
		rule.setActive(true);
		rule.setEvaluateExpression(expression);
		rule.setMessage(message);
		rule.setTemporalRule(temporalRule);
		// store returns the managed copy; that copy goes into the list and is returned, so later
		// setters change the instance the engine gets.
		rules.add(store(rule));
		return rules.get(rules.size() - 1);
	}

	private VisitEntity storeVisit(long areaId, VisitStatus status, LocalDateTime arrival, int covers) {
		// The shared helper stores 2 covers; the count is then overwritten and stored again.
		VisitEntity visit = storeVisit(outlet, areaId, null, VisitSource.CLIENT, status, arrival);
		visit.setCovers(covers);
		return store(visit);
	}

	private static BookingQuery query(int covers, LocalDateTime arrival, long... areaIds) {
		BookingQuery query = new BookingQuery();
		query.setCovers(covers);
		query.setArrival(arrival);
		query.setDeparture(arrival.plusHours(2));
		// With no area ids given, the array is empty.
		query.setAreaIds(areaIds);
		return query;
	}

	private static CapacityReservationQueryResult availability(BookingEngine engine, int covers, LocalDateTime arrival, long... areaIds) {
		return (CapacityReservationQueryResult) engine.availability(query(covers, arrival, areaIds), null);
	}

	private BookingRequest request(int covers, LocalDateTime arrival, long areaId, String comment) {
		// Area id 0 means no area was chosen; the reserve test shows the engine then picking the
		// hall.
		return new BookingRequest(0, outlet.getId(), areaId, arrival, arrival.plusHours(2), covers, false, null, null, VisitSource.RESERVEOUT, VisitEntity.VisitMedium.WEBSITE, 0, comment,
				null, false, "Guest", null, false, null);
	}

	private static void assertArea(CapacityReservationQueryResult result, long areaId, AreaQueryResultStatus status, String message) {
		AreaQueryResult area = result.getAreaQueryResult(areaId);
		assertEquals(status, area.getStatus());
		assertEquals(message, area.getMessage());
	}

	private static String comment(VisitEntity visit, String code) {
		for (VisitCommentEntity comment : visit.getComments()) {
			// Returns the first comment with the code, or null when none has it.
			if (code.equals(comment.getCode()))
				return comment.getComment();
		}
		return null;
	}
}

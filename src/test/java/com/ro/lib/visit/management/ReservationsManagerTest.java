/*
 * Checks the reservation clean-up: performCleanReservations moves past pending and served visits
 * to DEPARTED and fills their missing actual values, while getCleanReservationsSummary lists the
 * same visits without changing them. Each test stores its own visits for one outlet, and own()
 * filters the results down to those ids, keeping the manager's order. The last test fixes the Joda
 * clock to a run before 04:00 and restores the system clock in finally.
 */
package com.ro.lib.visit.management;

import static org.junit.Assert.assertEquals;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.IdUtils;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.management.ReservationsManager.VisitCleanUpStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTimeUtils;
import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The clean-up job runs in the test's rolled-back transaction: it also touches other pending and
 * served rows before its 04:00 cut-off, so only the test's own visits are checked.
 */
public class ReservationsManagerTest extends ContextTestSupport {

	/**
	 * 20:00 on the day before the run, so helper visits depart at 22:00 that evening.
	 */
	private static final LocalDateTime YESTERDAY = LocalDateTime.now().minusDays(1).withTime(20, 0, 0, 0);

	@Autowired
	private ReservationsManager reservationsManager;

	private OutletEntity outlet;

	@Before
	public void storeVenue() {
		outlet = storeOutlet(EngineType.RO_CAPACITY);
	}

	@Test
	public void cleanUpDepartsPendingAndServedVisitsAndFillsMissingActualValues() {
		VisitEntity pending = visit(0, VisitStatus.PENDING, YESTERDAY);
		VisitEntity seated = visit(0, VisitStatus.SEATED, YESTERDAY);
		// Only the seated visit gets its own actual arrival, so the test can tell a kept value
		// from a filled one.
		seated.setActualArrival(YESTERDAY.plusMinutes(10));
		seated.setPartiallySeated(true);
		// Stored again so the actual arrival and the partial seating set after the first store are
		// saved too.
		seated = store(seated);
		VisitEntity tomorrow = visit(0, VisitStatus.PENDING, YESTERDAY.plusDays(2));

		List<Long> cleaned = own(reservationsManager.performCleanReservations(), pending, seated, tomorrow);
		// Clearing makes the finds below read the database and not the managed instances.
		entityManager.clear();

		assertEquals(Arrays.asList(pending.getId(), seated.getId()), cleaned);
		VisitEntity departed = entityManager.find(VisitEntity.class, seated.getId());
		assertEquals(VisitStatus.DEPARTED, departed.getStatus());
		// Values set before the run are kept; the missing departure and covers come from the
		// booking: departure is arrival+2h and covers are 2.
		assertEquals(YESTERDAY.plusMinutes(10), departed.getActualArrival());
		assertEquals(YESTERDAY.plusHours(2), departed.getActualDeparture());
		assertEquals(Integer.valueOf(2), departed.getActualCovers());
		assertEquals(VisitStatus.DEPARTED, entityManager.find(VisitEntity.class, pending.getId()).getStatus());
		// A visit with no actual arrival gets its booked arrival.
		assertEquals(YESTERDAY, entityManager.find(VisitEntity.class, pending.getId()).getActualArrival());
		assertEquals(VisitStatus.PENDING, entityManager.find(VisitEntity.class, tomorrow.getId()).getStatus());
	}

	@Test
	public void summaryReportsTheSameVisitsAndChangesNothing() {
		VisitEntity pending = visit(0, VisitStatus.CONFIRMED, YESTERDAY);
		VisitEntity paid = visit(0, VisitStatus.PAID, YESTERDAY);

		List<VisitCleanUpStatus> summary = reservationsManager.getCleanReservationsSummary();
		entityManager.clear();

		assertEquals(Arrays.asList(pending.getId(), paid.getId()), own(summary, pending, paid));
		assertEquals(VisitStatus.CONFIRMED, entityManager.find(VisitEntity.class, pending.getId()).getStatus());
		assertEquals(VisitStatus.PAID, entityManager.find(VisitEntity.class, paid.getId()).getStatus());
		// The summary leaves missing actual values unfilled.
		assertEquals(null, entityManager.find(VisitEntity.class, paid.getId()).getActualCovers());
	}

	@Test
	public void visitsWithIdsMinutesApartAreEachReportedInIdOrder() {
		long first = IdUtils.newID();
		// Ids ten minutes and 2^32 (about 17 minutes) apart.
		VisitEntity a = visit(first, VisitStatus.PENDING, YESTERDAY);
		VisitEntity b = visit(first + 600000L * 4096, VisitStatus.PENDING, YESTERDAY);
		VisitEntity c = visit(first + (1L << 32), VisitStatus.PENDING, YESTERDAY);

		// The visits are passed in reverse, but own() keeps the summary's order, so the assertion
		// checks that the manager itself lists them in ascending id order.
		assertEquals(Arrays.asList(a.getId(), b.getId(), c.getId()), own(reservationsManager.getCleanReservationsSummary(), c, b, a));
	}

	@Test
	public void aRunBefore4KeepsTheVisitsOfTheReservationDayStillGoingOn() {
		// At 02:19 the visit 30 minutes later and last evening's at 20:19 both belong to the
		// reservation day still going on; only the visit of the evening before that is expected.
		LocalDateTime run = new LocalDateTime(2030, 6, 15, 2, 19);
		VisitEntity toCome = visit(0, VisitStatus.CONFIRMED, run.plusMinutes(30));
		VisitEntity lastEvening = visit(0, VisitStatus.CONFIRMED, run.minusHours(6));
		VisitEntity dayBefore = visit(0, VisitStatus.CONFIRMED, run.minusDays(1).minusHours(6));

		// The manager is expected to read the time through Joda, so fixing the clock makes the run
		// happen at that moment; finally restores it for the other tests.
		DateTimeUtils.setCurrentMillisFixed(run.toDateTime().getMillis());
		List<VisitCleanUpStatus> summary;
		try {
			summary = reservationsManager.getCleanReservationsSummary();
		} finally {
			DateTimeUtils.setCurrentMillisSystem();
		}

		assertEquals(Arrays.asList(dayBefore.getId()), own(summary, toCome, lastEvening, dayBefore));
	}

	/**
	 * The tests pass id 0 except when they need chosen ids; each visit gets 2 covers and a
	 * departure two hours after arrival.
	 */
	private VisitEntity visit(long id, VisitStatus status, LocalDateTime arrival) {
		VisitEntity visit = new VisitEntity();
		visit.setId(id);
		visit.setClientId(outlet.getClient().getId());
		visit.setVenue(outlet);
		visit.setSource(VisitSource.CLIENT);
		visit.setStatus(status);
		visit.setCovers(2);
		visit.setArrival(arrival);
		visit.setDeparture(arrival.plusHours(2));
		return store(visit);
	}

	/** The reported visit ids, in the order given, that are among the given visits. */
	private static List<Long> own(List<VisitCleanUpStatus> statuses, VisitEntity... visits) {
		List<Long> found = new ArrayList<Long>();
		for (VisitCleanUpStatus status : statuses) {
			if (ids(visits).contains(status.getVisitId())) {
				found.add(status.getVisitId());
			}
		}
		return found;
	}
}

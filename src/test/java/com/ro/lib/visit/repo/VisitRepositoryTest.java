/*
 * Stores visits for two guests at one outlet around BASE and checks which ones each
 * VisitRepository query returns, with one test per query. Each test places matching visits next to
 * ones that differ in one respect, such as time, status, source or person, so every filter gets
 * exercised. The cut-off queries take only a time, so their results go through retain with the
 * visits stored in that test before being compared with the expected ids.
 */
package com.ro.lib.visit.repo;

import static org.junit.Assert.assertEquals;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;

import java.util.List;
import java.util.Set;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * Starts the library's configuration on MariaDB and runs VisitRepository's queries against visits
 * stored around a fixed time; each test rolls back.
 */
public class VisitRepositoryTest extends ContextTestSupport {

	/**
	 * At 04:00, minusHours(5) and minusHours(6) land at 23:00 and 22:00 on the previous day, so
	 * the cut-off queries are checked across midnight.
	 */
	private static final LocalDateTime BASE = new LocalDateTime(2020, 3, 10, 4, 0);

	@Autowired
	private VisitRepository visitRepository;

	private OutletEntity outlet;
	private PersonEntity person;
	private PersonEntity otherPerson;

	/**
	 * otherPerson exists so its visits can show that the person filter holds.
	 */
	@Before
	public void storeVenue() {
		outlet = storeOutlet(EngineType.RO_CAPACITY);
		person = storePerson("Ann Guest", null, null);
		otherPerson = storePerson("Bob Other", null, null);
	}

	@Test
	public void personVisitsAreThoseWithinTheWindowAndNotCancelled() {
		// The window runs from BASE - 90 min to BASE + 90 min. The visit at +60 falls inside and
		// the one at +120 falls outside. The cancelled visit at BASE drops out for its status, and
		// the other guest's visit for its person.
		VisitEntity inWindow = visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.plusMinutes(60));
		visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.plusMinutes(120));
		visit(person, VisitSource.RESERVEOUT, VisitStatus.CANCELLED, BASE);
		visit(otherPerson, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE);

		List<VisitEntity> found = visitRepository.getPersonVisits(person.getId(), BASE.minusMinutes(90), BASE.plusMinutes(90));

		assertEquals(ids(inWindow), ids(found));
	}

	@Test
	public void pendingVisitsAreExpectedVisitsBeforeTheCutOff() {
		// Pending and confirmed visits before BASE are expected, and the confirmed one comes from
		// CLIENT, so source is not filtered. The rest fail on an arrival after BASE or on their
		// status.
		VisitEntity pending = visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.minusHours(5));
		VisitEntity confirmed = visit(person, VisitSource.CLIENT, VisitStatus.CONFIRMED, BASE.minusHours(6));
		VisitEntity late = visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.plusMinutes(30));
		VisitEntity seated = visit(person, VisitSource.RESERVEOUT, VisitStatus.SEATED, BASE.minusHours(5));
		VisitEntity cancelled = visit(person, VisitSource.RESERVEOUT, VisitStatus.CANCELLED, BASE.minusHours(5));

		Set<Long> found = ids(visitRepository.getPendingVisits(BASE));

		assertEquals(ids(pending, confirmed), retain(found, pending, confirmed, late, seated, cancelled));
	}

	@Test
	public void servedVisitsHaveArrivedBeforeTheCutOffAndNotDeparted() {
		// Seated and paid visits before BASE count as served. Departed, seated one hour after
		// BASE, and pending visits do not.
		VisitEntity seated = visit(person, VisitSource.RESERVEOUT, VisitStatus.SEATED, BASE.minusHours(5));
		VisitEntity paid = visit(person, VisitSource.CLIENT, VisitStatus.PAID, BASE.minusHours(3));
		VisitEntity departed = visit(person, VisitSource.RESERVEOUT, VisitStatus.DEPARTED, BASE.minusHours(5));
		VisitEntity seatedLater = visit(person, VisitSource.RESERVEOUT, VisitStatus.SEATED, BASE.plusHours(1));
		VisitEntity pending = visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.minusHours(5));

		Set<Long> found = ids(visitRepository.getServedVisits(BASE));

		assertEquals(ids(seated, paid), retain(found, seated, paid, departed, seatedLater, pending));
	}

	@Test
	public void confirmJobLoadsPendingReserveOutVisitsBeforeTheTime() {
		// Only due matches source, status and an arrival before BASE together; each other visit
		// breaks exactly one of these.
		VisitEntity due = visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.minusHours(1));
		VisitEntity client = visit(person, VisitSource.CLIENT, VisitStatus.PENDING, BASE.minusHours(1));
		VisitEntity confirmed = visit(person, VisitSource.RESERVEOUT, VisitStatus.CONFIRMED, BASE.minusHours(1));
		VisitEntity later = visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.plusHours(1));

		Set<Long> found = ids(visitRepository.findBySourceAndStatusAndLessThanArrival(VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE));

		assertEquals(ids(due), retain(found, due, client, confirmed, later));
	}

	/**
	 * Every visit goes to this test's outlet with the same second argument, so tests differ only
	 * in guest, source, status and arrival.
	 */
	private VisitEntity visit(PersonEntity guest, VisitSource source, VisitStatus status, LocalDateTime arrival) {
		return storeVisit(outlet, 0, guest, source, status, arrival);
	}
}

package com.ro.lib.visit.repo;

import static org.junit.Assert.assertEquals;

import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.repo.PersonRepository;
import com.ro.lib.config.RoLibConfiguration;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.outlet.repo.OutletRepository;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Starts the library's configuration on MariaDB and runs VisitRepository's queries against visits
 * stored around a fixed time; each test rolls back.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = RoLibConfiguration.class)
@Transactional
public class VisitRepositoryTest {

	private static final LocalDateTime BASE = new LocalDateTime(2020, 3, 10, 4, 0);

	@Autowired
	private VisitRepository visitRepository;

	@Autowired
	private OutletRepository outletRepository;

	@Autowired
	private PersonRepository personRepository;

	@PersistenceContext
	private EntityManager entityManager;

	private OutletEntity outlet;
	private PersonEntity person;
	private PersonEntity otherPerson;

	@Before
	public void storeVenue() {
		ClientEntity client = new ClientEntity();
		entityManager.persist(client);
		outlet = new OutletEntity();
		outlet.setName("Test outlet");
		outlet.setClient(client);
		outlet.setEngineType(EngineType.RO_CAPACITY);
		outlet.setDateTimeZone("UTC");
		outlet = outletRepository.save(outlet);
		person = personRepository.save(newPerson("Ann Guest"));
		otherPerson = personRepository.save(newPerson("Bob Other"));
	}

	@Test
	public void personVisitsAreThoseWithinTheWindowAndNotCancelled() {
		VisitEntity inWindow = visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.plusMinutes(60));
		visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.plusMinutes(120));
		visit(person, VisitSource.RESERVEOUT, VisitStatus.CANCELLED, BASE);
		visit(otherPerson, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE);

		List<VisitEntity> found = visitRepository.getPersonVisits(person.getId(), BASE.minusMinutes(90), BASE.plusMinutes(90));

		assertEquals(ids(inWindow), ids(found));
	}

	@Test
	public void pendingVisitsAreExpectedVisitsBeforeTheCutOff() {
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
		VisitEntity due = visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.minusHours(1));
		VisitEntity client = visit(person, VisitSource.CLIENT, VisitStatus.PENDING, BASE.minusHours(1));
		VisitEntity confirmed = visit(person, VisitSource.RESERVEOUT, VisitStatus.CONFIRMED, BASE.minusHours(1));
		VisitEntity later = visit(person, VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE.plusHours(1));

		Set<Long> found = ids(visitRepository.findBySourceAndStatusAndLessThanArrival(VisitSource.RESERVEOUT, VisitStatus.PENDING, BASE));

		assertEquals(ids(due), retain(found, due, client, confirmed, later));
	}

	private PersonEntity newPerson(String name) {
		PersonEntity newPerson = new PersonEntity();
		newPerson.setName(name);
		return newPerson;
	}

	private VisitEntity visit(PersonEntity guest, VisitSource source, VisitStatus status, LocalDateTime arrival) {
		VisitEntity visit = new VisitEntity();
		visit.setClientId(outlet.getClient().getId());
		visit.setVenue(outlet);
		visit.setPersonId(guest.getId());
		visit.setGuestName(guest.getName());
		visit.setSource(source);
		visit.setStatus(status);
		visit.setCovers(2);
		visit.setArrival(arrival);
		visit.setDeparture(arrival.plusHours(2));
		return visitRepository.saveAndFlush(visit);
	}

	private static Set<Long> ids(VisitEntity... visits) {
		return ids(Arrays.asList(visits));
	}

	private static Set<Long> ids(List<VisitEntity> visits) {
		Set<Long> ids = new HashSet<Long>();
		for (VisitEntity visit : visits) {
			ids.add(visit.getId());
		}
		return ids;
	}

	/** The found ids among the given visits: rows of other tests in the database are ignored. */
	private static Set<Long> retain(Set<Long> found, VisitEntity... visits) {
		Set<Long> kept = new HashSet<Long>(found);
		kept.retainAll(ids(visits));
		return kept;
	}
}

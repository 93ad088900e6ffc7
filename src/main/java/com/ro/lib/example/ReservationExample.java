/*
 * Runs a reservation end to end: it starts the library context, stores a client, an outlet with
 * one area and a capacity rule, a guest and a notification behaviour, then asks a booking engine
 * for availability, reserves, sends the notification and asks again. All of it runs inside one
 * transaction held by TransactionTemplate, and every step prints to standard output.
 */
package com.ro.lib.example;

import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.contact.ContactEntity;
import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.contact.PhoneEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.config.RoLibConfiguration;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.booking.engine.BookingEngine;
import com.ro.lib.visit.booking.engine.BookingEngineFactory;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.domain.CapacityReservationQueryResult;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.rule.StateRuleEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;
import com.ro.lib.visit.event.service.ReservationNotificationService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;

import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.orm.jpa.SharedEntityManagerCreator;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The library's example: stores a small venue on MariaDB, asks the capacity engine for a table,
 * books it, sends the new-reservation notification and asks again. Run it with
 * "mvn -q compile exec:java" (see README).
 */
public class ReservationExample {

	public static void main(String[] args) {
		// Try-with-resources closes the context, and with it the entity manager factory, when the
		// run ends or throws.
		try (AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext(RoLibConfiguration.class)) {
			// The shared EntityManager proxy delegates to the one bound to the current
			// transaction, so calls inside run join the template's transaction.
			EntityManager entityManager = SharedEntityManagerCreator.createSharedEntityManager(context.getBean(EntityManagerFactory.class));
			// The example commits as one unit when the callback returns; a runtime exception rolls
			// it all back.
			new TransactionTemplate(context.getBean(PlatformTransactionManager.class)).execute(status -> {
				run(context, entityManager);
				return null;
			});
		}
	}

	private static void run(AnnotationConfigApplicationContext context, EntityManager entityManager) {
		// A client with one RO_CAPACITY outlet of one area, which holds at most 20 covers.
		ClientEntity client = entityManager.merge(new ClientEntity());
		// merge returns a managed copy carrying the generated id, so each step keeps the returned
		// instance rather than the argument.
		OutletEntity outlet = new OutletEntity();
		outlet.setName("Example Bistro");
		outlet.setEmail("bistro@ro-lib.example");
		outlet.setClient(client);
		outlet.setEngineType(EngineType.RO_CAPACITY);
		outlet.setDateTimeZone("UTC");
		// Reassigned so later steps, such as the rule's venue id, read the generated outlet id.
		outlet = entityManager.merge(outlet);
		AreaEntity area = new AreaEntity();
		area.setName("Main room");
		area.setOutlet(outlet);
		// The merged area goes into the outlet's in-memory list as well as holding its own outlet
		// link.
		outlet.setAreas(Collections.singletonList(entityManager.merge(area)));
		StateRuleEntity rule = new StateRuleEntity();
		// The rule refers to the outlet only by id, so the outlet must be merged first to have
		// one.
		rule.setVenueId(outlet.getId());
		rule.setActive(true);
		rule.setEvaluateExpression("covers <= 20");
		rule.setMessage("Fully booked");
		// The explicit type argument lets a StateRuleEntity list be typed as
		// List<VisitRuleEntity>.
		List<VisitRuleEntity> rules = Collections.<VisitRuleEntity> singletonList(entityManager.merge(rule));

		// A guest with email and phone, and the client's new-reservation mail.
		PersonEntity person = new PersonEntity();
		person.setName("Ann Guest");
		// The new contact, email and phone have no ids; the cascades from person to contact to
		// phone and email make the one merge below save all four.
		person.setContact(new ContactEntity());
		person.getContact().setDefaultEmail(new EmailEntity());
		person.getContact().getDefaultEmail().setEmailAddress("ann.guest@ro-lib.example");
		person.getContact().setDefaultPhone(new PhoneEntity());
		// No country is set, so the phone prints as the bare number 5550100.
		person.getContact().getDefaultPhone().setNumber(5550100L);
		person = entityManager.merge(person);
		BehaviorEntity behavior = new BehaviorEntity();
		behavior.setClientId(client.getId());
		// The same constant is passed to sendCommunication and printed after sending.
		behavior.setEvent(BehaviorEvent.NEW_RESERVAION_EVENT);
		behavior.setActive(true);
		behavior.setSubject("Your table at Example Bistro");
		behavior.setText("We look forward to seeing you.");
		entityManager.merge(behavior);
		// Sends the pending inserts now, so a mapping or constraint error surfaces here rather
		// than inside the booking calls.
		entityManager.flush();

		// The engine is built for this outlet from the rule list and an initially empty list of
		// visits.
		BookingEngine engine = context.getBean(BookingEngineFactory.class).getBookingEngine(outlet, rules, new ArrayList<VisitEntity>());
		// new LocalDate() is today in the JVM default zone; plusDays(1) and a 19:00 time give
		// tomorrow evening.
		LocalDateTime arrival = new LocalDate().plusDays(1).toLocalDateTime(new LocalTime(19, 0));
		printAvailability(engine, 4, arrival);

		// Books the same two-hour window the availability check uses, passing the merged person's
		// id and name.
		VisitEntity visit = engine.reserve(new BookingRequest(0, outlet.getId(), 0, arrival, arrival.plusHours(2), 18, false, person.getId(), null, VisitEntity.VisitSource.RESERVEOUT,
				VisitEntity.VisitMedium.WEBSITE, 0, "Window table, please", null, false, person.getName(), null, false, null), null);
		System.out.println("Booked: " + visit + " arriving " + visit.getArrival() + " in area " + visit.getAreaId());

		// Called after reserve so the notification is built from the visit just booked.
		context.getBean(ReservationNotificationService.class).sendCommunication(visit, "http://booking.example", "", BehaviorEvent.NEW_RESERVAION_EVENT);
		System.out.println("Sent " + BehaviorEvent.NEW_RESERVAION_EVENT + " to " + visit.getGuestEmail() + ": \"" + behavior.getSubject() + "\"");

		// Repeats the first query unchanged, so any change in the printed status comes from the
		// booking just made.
		printAvailability(engine, 4, arrival);
	}

	/**
	 * Queries covers people from arrival to two hours later and prints the status; only when
	 * unavailable does it add the area's message and the nearest free times after and before.
	 */
	private static void printAvailability(BookingEngine engine, int covers, LocalDateTime arrival) {
		BookingQuery query = new BookingQuery();
		query.setCovers(covers);
		query.setArrival(arrival);
		query.setDeparture(arrival.plusHours(2));
		// The cast expects the capacity engine's result type and throws ClassCastException for any
		// other.
		CapacityReservationQueryResult result = (CapacityReservationQueryResult) engine.availability(query, null);
		// The outlet has a single area, whose id is then used for the message and neighbouring
		// free times.
		long areaId = result.getSingleArea();
		System.out.println("Availability for " + covers + " at " + arrival + ": " + result.getStatus() + (result.isAvailable() ? ""
				: " (" + result.getAreaQueryResult(areaId).getMessage() + "; next free " + result.getAreaNext(areaId) + ", previous free " + result.getAreaPrevious(areaId) + ")"));
	}
}

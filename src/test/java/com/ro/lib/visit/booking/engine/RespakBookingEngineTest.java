/*
 * Runs the Respak booking engine end to end against a Respak server launched from stubs/respak as
 * a separate JVM process for the whole class. startRespak picks a free port, starts the process
 * and publishes its address as respak.url. Before each test, storeVenue links a new outlet to the
 * service's restaurant through a RESPAK property and takes the engine from the factory. The static
 * day counter moves each test to a later date, so seats taken in one test do not affect another.
 * Assertions read both the stored visit comments, where the service's booking number sits under
 * the RESPAK code, and fresh availability queries that show which seats the service still holds.
 */
package com.ro.lib.visit.booking.engine;

import static org.junit.Assert.*;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.common.entity.client.VisitAttribute;
import com.ro.lib.common.entity.contact.CountryEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.content.entity.PropertyEntity;
import com.ro.lib.guest.repo.GuestRepository;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.IdUtils;
import com.ro.lib.util.ReservationAlreadyExistsAtTheSameTimeException;
import com.ro.lib.util.ReservationIsNotAvailableException;
import com.ro.lib.util.ReservationTimeAlreadyElapsedException;
import com.ro.lib.util.UserWithoutPhoneNumberException;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.HostedBookingRequest;
import com.ro.lib.visit.booking.query.RespakBookingRequest;
import com.ro.lib.visit.domain.RespakAvailableTimeSlot;
import com.ro.lib.visit.domain.RespakReservationQueryResult;
import com.ro.lib.visit.domain.RespakResultStatus;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitMedium;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.repo.VisitRepository;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The Respak engine, as BookingEngineFactory gives it, against the stand-in stubs/respak started on
 * a free port. Restaurant 101 offers 18:00 (10 seats), 19:30 (4 seats, party 1-4, offer 7),
 * 20:00 and 22:30 (10 seats each) every day; each test books on its own day, since the stand-in
 * keeps its bookings.
 */
public class RespakBookingEngineTest extends ContextTestSupport {

	/**
	 * Shared by all tests in the class; started once before the first test and destroyed after the
	 * last.
	 */
	private static Process respak;
	/**
	 * Static because JUnit creates a new instance for each test; it counts the tests set up so
	 * far.
	 */
	private static int day;

	@Autowired
	private BookingEngineFactory factory;
	@Autowired
	private VisitRepository visitRepository;
	@Autowired
	private GuestRepository guestRepository;

	private OutletEntity outlet;
	private RespakBookingEngine engine;
	private LocalDate date;

	@BeforeClass
	public static void startRespak() throws Exception {
		int port;
		// A port the operating system reports as free is bound and released at once, then passed
		// to the server process as its argument.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// Runs the server's single source file with the same Java installation as the tests,
		// merging its error output into the log under target.
		respak = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/respak/RespakServer.java", String.valueOf(port))
				.redirectErrorStream(true).redirectOutput(new File("target/respak-stand-in.log")).start();
		System.setProperty("respak.url", "http://localhost:" + port);
		// Polls up to 300 times, 100 ms apart (about 30 seconds), and stops early if the process
		// has exited; the first successful connection means the server is listening.
		for (int i = 0; i < 300 && respak.isAlive(); i++) {
			try (Socket socket = new Socket("localhost", port)) {
				return;
			} catch (IOException notYet) {
				Thread.sleep(100);
			}
		}
		// Reached when the process died or did not accept a connection in time.
		throw new IllegalStateException("Respak stand-in did not start, see target/respak-stand-in.log");
	}

	@AfterClass
	public static void stopRespak() throws Exception {
		// Cleared so later test classes in the same JVM do not see the address of a server that is
		// gone.
		System.clearProperty("respak.url");
		respak.destroy();
		// Waits for the process to end so it no longer holds the port once the class is done.
		respak.waitFor();
	}

	@Before
	public void storeVenue() {
		// The outlet gets no areas; the Respak tests use area id 0.
		outlet = storeOutlet(EngineType.RESPAK);
		List<VisitAttribute> attributes = new ArrayList<VisitAttribute>();
		// Registers VIP and HIGHCHAIR as the outlet's visit attributes, two of the codes the tests
		// send in request attribute maps.
		for (String code : new String[] { "VIP", "HIGHCHAIR" }) {
			VisitAttribute attribute = new VisitAttribute();
			attribute.setCommentCode(code);
			attributes.add(store(attribute));
		}
		outlet.setAllVisitAttributes(attributes);
		// The RESPAK property with value 101 names the restaurant at the service that this outlet
		// books into.
		PropertyEntity property = new PropertyEntity();
		property.setVenueId(outlet.getId());
		property.setKey("RESPAK");
		property.setValue("101");
		store(property);
		// No rules or visits are passed; the cast holds only while the factory returns the Respak
		// engine for a RESPAK outlet.
		engine = (RespakBookingEngine) factory.getBookingEngine(outlet, null, null);
		// Example: the first test set up books 10 days ahead and the second 11 days ahead, since
		// day grows by one per test.
		date = new LocalDate().plusDays(10 + day++);
	}

	@Test
	public void availabilityGivesTheExactSlotElseTheSlotsAnHourBeforeAndAfter() {
		// 19:30 is one of the service's slots, so exactly that slot comes back, with offer 7 on
		// the test's date.
		RespakReservationQueryResult result = availability(2, 19, 30);
		assertEquals(RespakResultStatus.AVAILABLE, result.getAvailability());
		assertEquals(1, result.getRespakAvailableTimeSlot().size());
		RespakAvailableTimeSlot slot = result.getRespakAvailableTimeSlot().get(0);
		assertEquals(7, slot.getSpecialOfferID());
		assertEquals(new LocalTime(19, 30), slot.getTime().toLocalTime());
		assertEquals(date, slot.getDate().toLocalDate());

		// 19:00 is not a slot, so the service lists the slots exactly an hour earlier and later,
		// 18:00 and 20:00; 19:30, only half an hour later, is not listed.
		result = availability(2, 19, 0);
		assertEquals(RespakResultStatus.NOT_AVAILABLE, result.getAvailability());
		assertEquals(1, result.getPrevRespakAvailableTimeSlot().size());
		assertEquals(new LocalTime(18, 0), result.getPrevRespakAvailableTimeSlot().get(0).getTime().toLocalTime());
		assertEquals(1, result.getNextRespakAvailableTimeSlot().size());
		assertEquals(new LocalTime(20, 0), result.getNextRespakAvailableTimeSlot().get(0).getTime().toLocalTime());
	}

	@Test(expected = ReservationTimeAlreadyElapsedException.class)
	public void availabilityRefusesATimePastInTheOutletsZone() {
		BookingQuery query = query(2, 0, 0);
		// The outlet's zone is UTC, so five minutes before now in UTC has already passed there,
		// whatever the test's date.
		query.setArrival(new LocalDateTime(DateTimeZone.UTC).minusMinutes(5));
		engine.availability(query, null);
	}

	@Test
	public void reserveBooksWithTheServiceAndMakesTheGuest() {
		PersonEntity person = person();
		// No client-guest link exists before the booking, so the later assertion proves that
		// reserve created it.
		assertNull(guestRepository.getClientGuest(outlet.getClient().getId(), person.getId()));
		VisitEntity visit = engine.reserve(request(person, 2, 19, 30, attributes("COMMENT", "window")), null);

		assertEquals(VisitStatus.PENDING, visitRepository.findOne(visit.getId()).getStatus());
		// The booking number returned by the service is stored as a visit comment under the RESPAK
		// code, digits only.
		assertTrue(comment(visit, "RESPAK").matches("\\d+"));
		assertEquals("window", comment(visit, "COMMENT"));
		assertNotNull(guestRepository.getClientGuest(outlet.getClient().getId(), person.getId()));
		// the service holds two of the slot's four seats
		assertEquals(RespakResultStatus.NOT_AVAILABLE, availability(3, 19, 30).getAvailability());
	}

	@Test
	public void reserveIsRefusedForAVisitWithin90MinutesOrWithoutPhoneOrEmail() {
		PersonEntity booked = person();
		// The existing visit at 20:45 is 75 minutes after the 19:30 that reserveRefusal asks for,
		// so it falls inside the 90-minute window.
		storeVisit(outlet, 0, booked, VisitSource.RESERVEOUT, VisitStatus.PENDING, date.toLocalDateTime(new LocalTime(20, 45)));
		assertEquals(ReservationAlreadyExistsAtTheSameTimeException.class, reserveRefusal(booked).getClass());

		// This person has an email but no phone, while person(null) below has a phone but no
		// email; both are refused with the same exception type but different messages.
		RuntimeException noPhone = reserveRefusal(storePerson("No Phone", "np@ro-lib.example", null));
		assertEquals(UserWithoutPhoneNumberException.class, noPhone.getClass());
		assertEquals("Please enter a valid phone number.", noPhone.getMessage());
		RuntimeException noEmail = reserveRefusal(person(null));
		assertEquals(UserWithoutPhoneNumberException.class, noEmail.getClass());
		assertEquals("Please enter a valid email.", noEmail.getMessage());
	}

	@Test
	public void theLastSeatsAreBookedOnlyOnce() {
		// Four covers take all four seats of the 19:30 slot.
		engine.reserve(request(person(), 4, 19, 30, null), null);

		// reserve refuses with a fixed message of its own.
		RuntimeException refused = reserveRefusal(person());
		assertEquals(ReservationIsNotAvailableException.class, refused.getClass());
		assertEquals("Reservation is not available", refused.getMessage());
		// the service itself refuses the booking, and its text reaches the caller
		RespakBookingRequest second = request(person(), 2, 19, 30, null);
		// Here the expected message is the service's text, with the date formatted month-day-year,
		// unlike the fixed text that reserve gave above.
		refused = refusal(() -> engine.createVisitEntity(second, null, second.getReservationQuery(), false));
		assertEquals(ReservationIsNotAvailableException.class, refused.getClass());
		assertEquals("Not enough seats left at 19:30 on " + date.toString("MM-dd-yyyy"), refused.getMessage());
	}

	@Test
	public void updateRebooksAndSyncsTheComments() {
		PersonEntity person = person();
		// SMOKING is not among the outlet's registered attributes, while VIP is; neither appears
		// in the update's map.
		VisitEntity visit = engine.reserve(request(person, 2, 19, 30, attributes("COMMENT", "window", "SMOKING", "terrace", "VIP", "yes")), null);
		String booking = comment(visit, "RESPAK");

		// Passing the existing visit makes reserve an update: 3 covers at 20:00 with a different
		// set of attributes.
		visit = engine.reserve(request(person, 3, 20, 0, attributes("COMMENT", "bar", "HIGHCHAIR", "1")), visit);

		assertEquals(Integer.valueOf(3), visit.getCovers());
		assertEquals("bar", comment(visit, "COMMENT"));
		assertEquals("1", comment(visit, "HIGHCHAIR"));
		assertNull(comment(visit, "SMOKING"));
		assertNull(comment(visit, "VIP"));
		// The update stores a new booking number, and exactly three comments remain: COMMENT,
		// HIGHCHAIR and RESPAK.
		assertNotEquals(booking, comment(visit, "RESPAK"));
		assertEquals(3, visit.getComments().size());
		// the old booking was cancelled, so 19:30 has all four seats again
		assertEquals(RespakResultStatus.AVAILABLE, availability(4, 19, 30).getAvailability());
	}

	@Test
	public void anEditTheServiceRefusesKeepsTheOldBooking() {
		VisitEntity visit = engine.reserve(request(person(), 2, 19, 30, null), null);
		String booking = comment(visit, "RESPAK");
		// the service has no slot at 21:00
		RespakBookingRequest moved = request(visit.getPerson(), 2, 21, 0, null);

		// The refused edit must leave both the stored visit and the service's booking untouched.
		RuntimeException refused = refusal(() -> engine.createVisitEntity(moved, visit, moved.getReservationQuery(), false));

		assertEquals(ReservationIsNotAvailableException.class, refused.getClass());
		// the caller's transaction goes on after the refusal
		entityManager.flush();
		// Clearing the persistence context makes the next read come from the database, not from
		// the cached entity.
		entityManager.clear();
		assertEquals(booking, comment(visitRepository.findOne(visit.getId()), "RESPAK"));
		// the service still holds the two seats at 19:30
		assertEquals(RespakResultStatus.NOT_AVAILABLE, availability(3, 19, 30).getAvailability());
	}

	@Test
	public void commentsWithoutACodeDoNotStopUpdateStaffSaveOrCancel() {
		PersonEntity person = person();
		VisitEntity visit = engine.reserve(request(person, 2, 19, 30, null), null);
		// Two comments without a code are put at the front of the list in memory; the comment
		// helper skips them, because a given code never equals a null one.
		for (String note : new String[] { "regular", "allergy" }) {
			VisitCommentEntity comment = new VisitCommentEntity();
			comment.setId(IdUtils.newID());
			comment.setVisit(visit);
			comment.setComment(note);
			visit.getComments().add(0, comment);
		}

		// The update, the staff save and the cancel below must all get past these code-less
		// comments without failing.
		visit = engine.reserve(request(person, 2, 20, 0, null), visit);
		LocalDateTime start = date.toLocalDateTime(new LocalTime(20, 0));
		// The string after the null comment is the smoking request, which is stored as the SMOKING
		// comment.
		HostedBookingRequest smoking = new HostedBookingRequest(0, outlet.getId(), 0, start, start.plusHours(2), 2, false, person.getId(), null, VisitSource.CLIENT,
				VisitMedium.TERMINAL, 0, null, "terrace", false, "Guest", null, false, 1L, null, null, null, null);
		visit = engine.createForceVisitEntity(smoking, visit, smoking.getReservationQuery(), 1L);
		assertEquals("terrace", comment(visit, "SMOKING"));
		// Cancelling releases the booking at the service and removes the RESPAK comment from the
		// visit.
		engine.cancelVisit(visit);

		assertNull(comment(visit, "RESPAK"));
		assertEquals(RespakResultStatus.AVAILABLE, availability(4, 19, 30).getAvailability());
	}

	@Test
	public void cancelVisitFreesTheBookingAndDropsTheRespakComment() {
		// Takes all four seats at 19:30, so the availability check below passes only if the cancel
		// released them.
		VisitEntity visit = engine.reserve(request(person(), 4, 19, 30, null), null);
		engine.cancelVisit(visit);
		assertNull(comment(visit, "RESPAK"));
		assertEquals(RespakResultStatus.AVAILABLE, availability(4, 19, 30).getAvailability());
	}

	@Test
	public void commentsRemovedOnUpdateAreDeletedSoCancelSendsTheCurrentBooking() {
		// Starts at 20:00 with two attribute comments; the update to 19:30 without attributes must
		// delete them.
		VisitEntity visit = engine.reserve(request(person(), 2, 20, 0, attributes("SMOKING", "terrace", "VIP", "yes")), null);
		engine.reserve(request(visit.getPerson(), 4, 19, 30, null), visit);

		// After the clear, the visit is reread from the database, and only one comment is left:
		// the current RESPAK number.
		entityManager.clear();
		VisitEntity stored = visitRepository.findOne(visit.getId());
		assertEquals(1, stored.getComments().size());
		// The reread entity is cancelled, so the check below shows that the cancel used the number
		// stored by the update.
		engine.cancelVisit(stored);

		entityManager.clear();
		// After the cancel, not even the RESPAK comment is left on the stored visit.
		assertTrue(visitRepository.findOne(visit.getId()).getComments().isEmpty());
		// the current booking was cancelled, so 19:30 has all four seats again
		assertEquals(RespakResultStatus.AVAILABLE, availability(4, 19, 30).getAvailability());
	}

	@Test
	public void theSlotAnHourBeforeAnArrivalNearMidnightIsOffered() {
		// 23:30 is not a slot; an hour earlier gives 22:30, while an hour later would fall past
		// midnight.
		RespakReservationQueryResult result = availability(2, 23, 30);

		assertEquals(RespakResultStatus.NOT_AVAILABLE, result.getAvailability());
		assertEquals(1, result.getPrevRespakAvailableTimeSlot().size());
		assertEquals(new LocalTime(22, 30), result.getPrevRespakAvailableTimeSlot().get(0).getTime().toLocalTime());
	}

	@Test
	public void reserveTakesARequestWithAPlainComment() {
		LocalDateTime start = date.toLocalDateTime(new LocalTime(18, 0));
		// This constructor takes a plain comment string instead of an attributes map, and the
		// comment is stored under the COMMENT code.
		RespakBookingRequest request = new RespakBookingRequest(0, outlet.getId(), 0, start, start.plusHours(2), 2, false, person().getId(), null, VisitSource.RESERVEOUT_RESPAK,
				VisitMedium.WEBSITE, 0, "window", null, false, null, null, false, null);

		VisitEntity visit = engine.reserve(request, null);

		// Clearing first proves the comment was written to the database.
		entityManager.clear();
		assertEquals("window", comment(visitRepository.findOne(visit.getId()), "COMMENT"));
	}

	@Test
	public void forceVisitIsSavedWithoutTheService() {
		// A walk-in without a person: the walk-in flag stores the visit as ARRIVED, with its
		// covers also taken as actual covers.
		HostedBookingRequest walkIn = hosted(null, 4, "walked in", true);
		VisitEntity arrived = engine.createForceVisitEntity(walkIn, null, walkIn.getReservationQuery(), null);
		assertEquals(VisitStatus.ARRIVED, visitRepository.findOne(arrived.getId()).getStatus());
		assertEquals(Integer.valueOf(4), arrived.getActualCovers());
		assertEquals("walked in", comment(arrived, "COMMENT"));

		PersonEntity person = person();
		VisitEntity booked = engine.reserve(request(person, 2, 19, 30, null), null);
		String booking = comment(booked, "RESPAK");
		// A staff save of a booked visit changes covers to 4 but keeps the PENDING status and the
		// service's booking number.
		HostedBookingRequest moved = hosted(person, 4, "moved", false);
		booked = engine.createForceVisitEntity(moved, booked, moved.getReservationQuery(), 1L);
		assertEquals(VisitStatus.PENDING, booked.getStatus());
		assertEquals(Integer.valueOf(4), booked.getCovers());
		assertEquals(booking, comment(booked, "RESPAK"));
		// the service still holds only the two seats booked through reserve
		assertEquals(RespakResultStatus.AVAILABLE, availability(2, 19, 30).getAvailability());
	}

	private PersonEntity person() {
		return person("guest@ro-lib.example");
	}

	/** A person whose default phone has a country, as MakeBooking sends its calling code. */
	private PersonEntity person(String email) {
		// The phone is always set, which the country line below relies on; only the email varies.
		PersonEntity person = storePerson("Ana Maria Pop", email, 2071234567L);
		// Country 44 is reused if it already exists, otherwise stored, so calling person() again
		// within a test does not insert it twice.
		CountryEntity country = entityManager.find(CountryEntity.class, 44);
		if (country == null) {
			country = new CountryEntity();
			country.setId(44);
			country.setCallingCode(44);
			country = store(country);
		}
		person.getContact().getDefaultPhone().setCountry(country);
		return store(person);
	}

	private static Map<String, String> attributes(String... codesAndValues) {
		Map<String, String> attributes = new HashMap<String, String>();
		// Reads the arguments as code/value pairs; an odd count throws when the last code has no
		// value, and a repeated code keeps its last value.
		for (int i = 0; i < codesAndValues.length; i += 2) {
			attributes.put(codesAndValues[i], codesAndValues[i + 1]);
		}
		return attributes;
	}

	private RespakBookingRequest request(PersonEntity person, int covers, int hour, int minute, Map<String, String> attributes) {
		// A two-hour visit on the test's date; a null map becomes an empty one, so the engine
		// always gets a map.
		LocalDateTime start = date.toLocalDateTime(new LocalTime(hour, minute));
		return new RespakBookingRequest(0, outlet.getId(), 0, start, start.plusHours(2), covers, false, person.getId(), null, VisitSource.RESERVEOUT_RESPAK,
				VisitMedium.WEBSITE, 0, false, null, null, false, attributes == null ? new HashMap<String, String>() : attributes);
	}

	private HostedBookingRequest hosted(PersonEntity person, int covers, String comment, boolean walkIn) {
		// Always 19:30 on the test's date; a null person gives a request with no person id.
		LocalDateTime start = date.toLocalDateTime(new LocalTime(19, 30));
		return new HostedBookingRequest(0, outlet.getId(), 0, start, start.plusHours(2), covers, false, person == null ? null : person.getId(), null, VisitSource.CLIENT,
				VisitMedium.TERMINAL, 0, comment, null, false, "Walk In", 2071234567L, walkIn, 1L, null, null, null, null);
	}

	private BookingQuery query(int covers, int hour, int minute) {
		BookingQuery query = new BookingQuery();
		query.setVenueId(outlet.getId());
		// Only venue, arrival and covers are set.
		query.setArrival(date.toLocalDateTime(new LocalTime(hour, minute)));
		query.setCovers(covers);
		return query;
	}

	private RespakReservationQueryResult availability(int covers, int hour, int minute) {
		// The cast holds because the Respak engine answers with its own result type.
		return (RespakReservationQueryResult) engine.availability(query(covers, hour, minute), null);
	}

	private RuntimeException reserveRefusal(PersonEntity person) {
		// Always two covers at 19:30, the slot the refusal tests fill or guard.
		return refusal(() -> engine.reserve(request(person, 2, 19, 30, null), null));
	}

	/**
	 * Returns the runtime exception the call throws; a call that returns normally fails the test
	 * with an AssertionError.
	 */
	private static RuntimeException refusal(Runnable call) {
		try {
			call.run();
		} catch (RuntimeException e) {
			return e;
		}
		throw new AssertionError("not refused");
	}

	private static String comment(VisitEntity visit, String code) {
		for (VisitCommentEntity comment : visit.getComments()) {
			// Returns the first comment with the code, or null when none has it.
			if (code.equals(comment.getCode())) {
				return comment.getComment();
			}
		}
		return null;
	}
}

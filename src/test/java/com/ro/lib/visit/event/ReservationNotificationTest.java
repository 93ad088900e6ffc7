/*
 * Registers a recorder on the event multicaster before each test and stores a venue outlet, which
 * has at least one area, and a guest with an email address. The tests call
 * ReservationNotificationService.sendCommunication in its several forms and check two things: the
 * mails received, as "address: EVENT" strings, and the events the recorder caught. One test goes
 * through VisitRuleNotificationService instead. After each test the recorder is unregistered and
 * the thread's authentication token is cleared, so neither carries into the next test.
 */
package com.ro.lib.visit.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent.*;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.auth.service.AuthContext;
import com.ro.lib.auth.service.AuthenticationService;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.entity.venue.VenueEntity;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.rule.StateRuleEntity;
import com.ro.lib.visit.event.service.ReservationNotificationService;
import com.ro.lib.visit.event.service.VisitRuleNotificationService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.joda.time.LocalDateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ApplicationEventMulticaster;

/**
 * The reservation notifications published through the context and mailed by their behaviour
 * listeners to GreenMail.
 */
public class ReservationNotificationTest extends ContextTestSupport {

	private static final String GUEST = "guest@ro-lib.example";
	/**
	 * The address the tests expect every CLIENT_ event to be mailed to.
	 */
	private static final String VENUE = "venue@ro-lib.example";
	private static final String URL = "http://booking.example";

	@Autowired
	private ReservationNotificationService notifications;
	@Autowired
	private VisitRuleNotificationService ruleNotifications;
	@Autowired
	private AuthenticationService authenticationService;
	@Autowired
	private AuthContext authContext;
	@Autowired
	private ApplicationEventMulticaster multicaster;

	/**
	 * Every AbstractReservationEvent published while the recorder is registered, in order of
	 * publication.
	 */
	private final List<AbstractReservationEvent> published = new ArrayList<AbstractReservationEvent>();
	private final ApplicationListener<AbstractReservationEvent> recorder = new ApplicationListener<AbstractReservationEvent>() {
		@Override
		public void onApplicationEvent(AbstractReservationEvent event) {
			published.add(event);
		}
	};

	private OutletEntity outlet;
	private PersonEntity guest;

	@Before
	public void storeVenue() {
		multicaster.addApplicationListener(recorder);
		outlet = storeOutlet(EngineType.RO_CAPACITY, "Main");
		guest = storePerson("Ann Guest", GUEST, 501234567L);
	}

	@After
	public void stopRecording() {
		multicaster.removeApplicationListener(recorder);
		// AuthContext keeps the token for the current thread; clearing it keeps the token set in
		// the last test away from later ones.
		authContext.setAuthenticationToken(null);
	}

	/** A visit tomorrow, at a venue listed as a restaurant (the confirmation's loyalty part reads the place). */
	private VisitEntity visit(PersonEntity person) {
		// A restaurant row is stored on every call, so each visit's events can carry a place whose
		// venueId is the outlet's id. The visit uses the outlet's first area.
		storeRestaurant(outlet);
		return storeVisit(outlet, outlet.getAreas().get(0).getId(), person, VisitSource.RESERVEOUT, VisitStatus.PENDING, new LocalDateTime().plusDays(1));
	}

	private void storeRestaurant(OutletEntity venue) {
		RestaurantEntity restaurant = new RestaurantEntity();
		restaurant.setVenueId(venue.getId());
		restaurant.setClient(venue.getClient());
		store(restaurant);
	}

	private void activate(Long clientId, BehaviorEvent... events) {
		for (BehaviorEvent event : events) {
			storeBehavior(clientId, event, true);
		}
	}

	private static void assertMails(String... expected) throws Exception {
		// Comparing as sets ignores the mail order, and the size check then catches duplicates.
		// Called with no arguments, it asserts that no mail was sent.
		assertEquals(new HashSet<String>(Arrays.asList(expected)), new HashSet<String>(mails()));
		assertEquals(expected.length, mails().size());
	}

	@Test
	public void eachRequestedEventIsMailedToTheGuestOrTheVenue() throws Exception {
		VisitEntity visit = visit(guest);
		BehaviorEvent[] guestEvents = { NEW_RESERVAION_EVENT, MODIFY_RESERVAION_EVENT, CACNEL_RESERVAION_EVENT,
				CONFIRM_RESERVAION_EVENT, UPCOMING_RESERVAION_EVENT };
		BehaviorEvent[] clientEvents = { CLIENT_NEW_RESERVAION_EVENT, CLIENT_CANCEL_RESERVAION_EVENT,
				CLIENT_UPDATE_RESERVAION_EVENT, CLIENT_ACTION_NEW_RESERVAION_EVENT,
				CLIENT_ACTION_CANCEL_RESERVAION_EVENT, CLIENT_ACTION_UPDATE_RESERVAION_EVENT };
		activate(outlet.getClient().getId(), guestEvents);
		activate(outlet.getClient().getId(), clientEvents);

		// The 5 guest events and 6 client events each publish one event, which gives the 11
		// checked below. Guest events go to the guest's address and CLIENT_ events go to the
		// venue's address.
		notifications.sendCommunication(visit, URL, "token-1", guestEvents);
		notifications.sendCommunication(visit, URL, "token-1", clientEvents);

		List<String> expected = new ArrayList<String>();
		for (BehaviorEvent event : guestEvents) {
			expected.add(GUEST + ": " + event);
		}
		for (BehaviorEvent event : clientEvents) {
			expected.add(VENUE + ": " + event);
		}
		assertMails(expected.toArray(new String[0]));
		assertEquals(11, published.size());
		for (AbstractReservationEvent event : published) {
			assertSame(visit, event.getVisit());
			assertEquals("token-1", event.getToken());
			assertEquals(outlet.getId(), (long) event.getPlace().getVenueId());
		}
	}

	@Test
	public void theClientsOwnBehaviourElseTheDefaultMailsOnlyWhenActive() throws Exception {
		VisitEntity visit = visit(guest);
		// The client's own NEW behaviour is inactive, which is expected to override the active
		// default with a null client. MODIFY has only the active default, so it is mailed.
		// UPCOMING has no behaviour at all, so it is not.
		storeBehavior(outlet.getClient().getId(), NEW_RESERVAION_EVENT, false);
		activate(null, NEW_RESERVAION_EVENT, MODIFY_RESERVAION_EVENT);

		notifications.sendCommunication(visit, URL, "t", NEW_RESERVAION_EVENT, MODIFY_RESERVAION_EVENT,
				UPCOMING_RESERVAION_EVENT);

		assertMails(GUEST + ": MODIFY_RESERVAION_EVENT");
	}

	@Test
	public void aGuestWithoutEmailGetsNothingWhileTheVenueIsMailed() throws Exception {
		// Without an email address the guest's NEW event sends no mail, while the venue's event is
		// still mailed.
		VisitEntity visit = visit(storePerson("No Mail", null, null));
		activate(outlet.getClient().getId(), NEW_RESERVAION_EVENT, CLIENT_NEW_RESERVAION_EVENT);

		notifications.sendCommunication(visit, URL, "t", NEW_RESERVAION_EVENT, CLIENT_NEW_RESERVAION_EVENT);

		assertMails(VENUE + ": CLIENT_NEW_RESERVAION_EVENT");
	}

	@Test
	public void aPartiallyOfflineVenueAlsoSendsTheOfflineEvent() throws Exception {
		// Only NEW is requested, but the partially offline flag is expected to add an
		// OFFLINE_RESERVATION_EVENT mail to the same guest.
		outlet.setPartiallyOffline(true);
		VisitEntity visit = visit(guest);
		activate(outlet.getClient().getId(), NEW_RESERVAION_EVENT, OFFLINE_RESERVATION_EVENT);

		notifications.sendCommunication(visit, URL, "t", NEW_RESERVAION_EVENT);

		assertMails(GUEST + ": NEW_RESERVAION_EVENT", GUEST + ": OFFLINE_RESERVATION_EVENT");
	}

	@Test
	public void sendEmailFalsePublishesButMailsNothing() throws Exception {
		VisitEntity visit = visit(guest);
		activate(outlet.getClient().getId(), NEW_RESERVAION_EVENT);

		// The two flags are sendSms=true and sendEmail=false. The event is still published and
		// carries the SMS flag, but no mail goes out.
		notifications.sendCommunication(visit, URL, "t", true, false, NEW_RESERVAION_EVENT);

		assertMails();
		assertEquals(1, published.size());
		assertTrue(published.get(0).isSendSms());
	}

	@Test
	public void aChangedRuleIsMailedToTheBlockingRulesAddressThroughTheDefaultBehaviour() throws Exception {
		// A null client id stores the default behaviour, the only one that can apply to an empty
		// rule and venue.
		activate(null, VISIT_RULE_CHANGED);

		ruleNotifications.sendCommunication(new StateRuleEntity(), new VenueEntity(), VISIT_RULE_CHANGED);

		assertMails("dev@tablebook.example: VISIT_RULE_CHANGED");
	}

	@Test
	public void theMailIsFilledFromTheEventsProperties() throws Exception {
		VisitEntity visit = visit(guest);
		BehaviorEntity behavior = storeBehavior(outlet.getClient().getId(), NEW_RESERVAION_EVENT, true);
		behavior.setSubject("Table for ${visit.guestName}");
		// The template draws on visit properties, the base URL, the token and a key of the
		// extra-info map. A placeholder with no matching property, ${unknown}, is expected to stay
		// in the text unchanged.
		behavior.setText("${visit.covers} at ${visit.arrival}: ${baseURL}?t=${token} ${extraInfo[code]} ${unknown}");
		store(behavior);

		notifications.sendCommunication(visit, URL, "t-1", Collections.singletonMap("code", "X7"), NEW_RESERVAION_EVENT);

		MimeMessage message = mail.getReceivedMessages()[0];
		assertEquals("Table for Ann Guest", message.getSubject());
		// The visit is expected to have 2 covers as stored, and the map entry code gives X7.
		assertEquals("2 at " + visit.getArrival() + ": " + URL + "?t=t-1 X7 ${unknown}", message.getContent().toString().trim());
	}

	@Test
	public void theCurrentThreadsTokenGoesWithTheEvents() throws Exception {
		String token = authenticationService.createSessionAuthenticationToken(guest.getId()).getToken();
		authContext.setAuthenticationToken(token);

		// This overload takes no token argument, so the token checked comes from the AuthContext
		// of the calling thread.
		notifications.sendCommunication(visit(guest), URL, NEW_RESERVAION_EVENT);

		assertEquals(token, published.get(0).getToken());
	}
}

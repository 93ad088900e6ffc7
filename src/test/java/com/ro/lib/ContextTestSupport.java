/*
 * Gives the integration tests one Spring context, one SMTP server per JVM, and helpers that
 * persist outlets, people, visits and behaviours and then compare visit ids. Each helper goes
 * through store, which merges and flushes at once. Generated ids are therefore set on the copy
 * that store returns, and database constraints fail inside the helper that broke them. Callers
 * must keep using the returned object, since merge hands back a managed instance rather than the
 * one passed in.
 */
package com.ro.lib;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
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
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.junit4.SpringJUnit4ClassRunner;
import org.springframework.transaction.annotation.Transactional;

/**
 * Base of the tests that run the library's own configuration on MariaDB. Each test runs in a
 * transaction that is rolled back, and stores its rows through the helpers below.
 */
@RunWith(SpringJUnit4ClassRunner.class)
@ContextConfiguration(classes = RoLibConfiguration.class)
@Transactional
public abstract class ContextTestSupport {

	/** The SMTP server the context mails to: ro.mail.host/port are set to it before the context starts. */
	protected static final GreenMail mail = new GreenMail(new ServerSetup(0, "127.0.0.1", ServerSetup.PROTOCOL_SMTP).dynamicPort());

	static {
		// The server must be started before its port is read: with a dynamic port the operating
		// system picks a free port only when the socket binds, so the port property gets the real
		// bound value.
		mail.start();
		System.setProperty("ro.mail.host", "127.0.0.1");
		System.setProperty("ro.mail.port", String.valueOf(mail.getSmtp().getPort()));
	}

	/**
	 * Injected into each test instance and bound to the test's transaction, so rows stored through
	 * it are rolled back with the test.
	 */
	@PersistenceContext
	protected EntityManager entityManager;

	@Before
	public void purgeMail() throws Exception {
		// The server is static and shared, so without this purge mails from earlier tests would
		// still show up in mails().
		mail.purgeEmailFromAllMailboxes();
	}

	/** The mails received, each as "recipient: subject". */
	protected static List<String> mails() throws MessagingException {
		List<String> mails = new ArrayList<String>();
		for (MimeMessage message : mail.getReceivedMessages()) {
			// Only the first recipient is recorded, so a mail sent to several addresses shows as
			// one entry.
			mails.add(message.getAllRecipients()[0] + ": " + message.getSubject());
		}
		return mails;
	}

	protected <T> T store(T entity) {
		// merge returns the managed instance, not the argument. The flush writes it at once, so
		// ids exist when the helper returns and constraint errors surface here.
		T stored = entityManager.merge(entity);
		entityManager.flush();
		return stored;
	}

	protected OutletEntity storeOutlet(EngineType engineType, String... areaNames) {
		OutletEntity outlet = new OutletEntity();
		outlet.setName("Test outlet");
		outlet.setEmail("venue@ro-lib.example");
		// An empty client is stored first because the visits stored later copy the client's id
		// from the outlet.
		outlet.setClient(store(new ClientEntity()));
		outlet.setEngineType(engineType);
		outlet.setDateTimeZone("UTC");
		outlet = store(outlet);
		List<AreaEntity> areas = new ArrayList<AreaEntity>();
		for (String areaName : areaNames) {
			AreaEntity area = new AreaEntity();
			area.setName(areaName);
			area.setOutlet(outlet);
			// Areas are stored in the order given, so getAreas().get(0) is the first name passed;
			// with no names the outlet gets an empty list.
			areas.add(store(area));
		}
		outlet.setAreas(areas);
		return outlet;
	}

	protected PersonEntity storePerson(String name, String email, Long phone) {
		PersonEntity person = new PersonEntity();
		person.setName(name);
		ContactEntity contact = new ContactEntity();
		// A null email or phone leaves that default contact unset, which lets tests build guests
		// that lack one.
		if (email != null) {
			contact.setDefaultEmail(new EmailEntity());
			contact.getDefaultEmail().setEmailAddress(email);
		}
		if (phone != null) {
			contact.setDefaultPhone(new PhoneEntity());
			contact.getDefaultPhone().setNumber(phone);
		}
		person.setContact(contact);
		return store(person);
	}

	protected VisitEntity storeVisit(OutletEntity outlet, long areaId, PersonEntity person, VisitSource source, VisitStatus status, LocalDateTime arrival) {
		VisitEntity visit = new VisitEntity();
		visit.setClientId(outlet.getClient().getId());
		visit.setClient(outlet.getClient());
		visit.setVenue(outlet);
		visit.setAreaId(areaId);
		// With a null person the visit has no person id and no guest name.
		if (person != null) {
			visit.setPersonId(person.getId());
			visit.setPerson(person);
			visit.setGuestName(person.getName());
		}
		visit.setSource(source);
		visit.setStatus(status);
		visit.setCovers(2);
		visit.setArrival(arrival);
		// Every stored visit lasts two hours and has two covers unless the caller changes them;
		// arrival must not be null, since plusHours is called on it.
		visit.setDeparture(arrival.plusHours(2));
		return store(visit);
	}

	/** A behaviour whose mail has the event's name as subject; a null client id is the default. */
	protected BehaviorEntity storeBehavior(Long clientId, BehaviorEvent event, boolean active) {
		BehaviorEntity behavior = new BehaviorEntity();
		behavior.setClientId(clientId);
		behavior.setEvent(event);
		behavior.setActive(active);
		behavior.setSubject(event.name());
		behavior.setText("Dear guest");
		return store(behavior);
	}

	protected static Set<Long> ids(VisitEntity... visits) {
		return ids(Arrays.asList(visits));
	}

	protected static Set<Long> ids(List<VisitEntity> visits) {
		// Collected into a set, so the same visit passed twice yields one id.
		Set<Long> ids = new HashSet<Long>();
		for (VisitEntity visit : visits) {
			ids.add(visit.getId());
		}
		return ids;
	}

	/** The found ids among the given visits: rows of other tests in the database are ignored. */
	protected static Set<Long> retain(Set<Long> found, VisitEntity... visits) {
		// The found set is copied first so the caller's set stays unchanged; for example, found
		// {1, 2, 3} with visits whose ids are 2 and 5 gives {2}.
		Set<Long> kept = new HashSet<Long>(found);
		kept.retainAll(ids(visits));
		return kept;
	}
}

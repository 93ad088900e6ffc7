/*
 * Stores a venue in the Asia/Dubai zone that is listed as a restaurant and has an active
 * confirmation behaviour. It also stores three pending visits there, one and two hours and 210
 * minutes ahead of the venue's clock, plus one pending visit one hour ahead at an unlisted outlet.
 * It then runs the job directly and reads each visit back. Only the first two visits are expected
 * to be confirmed and mailed. The stored rows are deleted in a second transaction.
 */
package com.ro.lib.visit.cron;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.repo.VisitRepository;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * The auto-confirm job called as a scheduler calls it, with no transaction around it. Its rows are
 * committed, so the test removes the restaurant and the visits it stored.
 */
public class AutoVisitConfirmCronTest extends ContextTestSupport {

	/**
	 * Mails are asserted as "address: EVENT" strings, so this address prefixes every expected
	 * entry.
	 */
	private static final String GUEST = "confirm@ro-lib.example";

	@Autowired
	private AutoVisitConfirmCron autoVisitConfirmCron;
	@Autowired
	private VisitRepository visitRepository;
	@Autowired
	private PlatformTransactionManager transactionManager;

	/**
	 * NOT_SUPPORTED suspends the test transaction, so each tx.execute commits on its own and the
	 * job, which opens no transaction of its own here, can see the fixtures.
	 */
	@Test
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void confirmsAndMailsEachDueVisitOfTheListedVenuesInTheirZone() throws Exception {
		TransactionTemplate tx = new TransactionTemplate(transactionManager);
		// Times are taken on the venue's zone clock, so the offsets below are relative to the
		// venue's local time. The expected statuses put the job's cut-off after two hours and
		// before 210 minutes.
		final LocalDateTime venueNow = new LocalDateTime(DateTimeZone.forID("Asia/Dubai"));
		final List<Object> stored = tx.execute(status -> {
			OutletEntity listed = new OutletEntity();
			// A fixed id, because the restaurant row below links to the venue by this id; the
			// second outlet gets no restaurant row.
			listed.setId(490001L);
			listed.setClient(store(new ClientEntity()));
			listed.setDateTimeZone("Asia/Dubai");
			listed = store(listed);
			OutletEntity other = storeOutlet(EngineType.RO_CAPACITY);
			BehaviorEntity confirmation = storeBehavior(listed.getClient().getId(), BehaviorEvent.CONFIRM_RESERVAION_EVENT, true);
			// The body is only the token placeholder, so the regex further down can check that it
			// was replaced by a real token of at least 10 characters.
			confirmation.setText("${token}");
			store(confirmation);
			RestaurantEntity restaurant = new RestaurantEntity();
			restaurant.setVenueId(listed.getId());
			restaurant.setClient(listed.getClient());
			PersonEntity guest = storePerson("Ann Guest", GUEST, 501234567L);
			// The restaurant comes first, so the status loop skips it with subList(1, …) and the
			// visits keep their creation order. All five rows are returned so the finally block
			// can delete them.
			return Arrays.asList(store(restaurant), storeVisit(listed, 1L, guest, VisitSource.RESERVEOUT, VisitStatus.PENDING, venueNow.plusHours(1)),
					storeVisit(listed, 1L, guest, VisitSource.RESERVEOUT, VisitStatus.PENDING, venueNow.plusHours(2)),
					storeVisit(listed, 1L, guest, VisitSource.RESERVEOUT, VisitStatus.PENDING, venueNow.plusMinutes(210)),
					storeVisit(other, 1L, guest, VisitSource.RESERVEOUT, VisitStatus.PENDING, venueNow.plusHours(1)));
		});
		try {
			autoVisitConfirmCron.autoConfirmVisits();

			List<VisitStatus> statuses = new ArrayList<VisitStatus>();
			for (Object row : stored.subList(1, stored.size())) {
				// Each visit is loaded again through the repository, so the status the job
				// committed is read rather than the detached copy from setup.
				statuses.add(visitRepository.findOne(((VisitEntity) row).getId()).getStatus());
			}
			assertEquals(Arrays.asList(VisitStatus.CONFIRMED, VisitStatus.CONFIRMED, VisitStatus.PENDING, VisitStatus.PENDING), statuses);
			assertEquals(Arrays.asList(GUEST + ": CONFIRM_RESERVAION_EVENT", GUEST + ": CONFIRM_RESERVAION_EVENT"), mails());
			// each mail carries the session token made for the guest
			for (MimeMessage message : mail.getReceivedMessages()) {
				assertTrue(message.getContent().toString().trim().matches("[^$ ]{10,}"));
			}
		} finally {
			tx.execute(status -> {
				for (Object row : stored) {
					// The rows are detached once their transaction has ended, so each one is
					// merged into the new persistence context before it is removed.
					entityManager.remove(entityManager.merge(row));
				}
				return null;
			});
		}
	}
}

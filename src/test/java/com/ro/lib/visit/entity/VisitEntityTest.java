/*
 * Runs the visit table's named native queries, reservationsHistogram, basicVisitsStatistics and
 * updateOnlineReservations, against fixtures stored in the rolled-back test transaction. A
 * separate test commits a visit across several transactions and reads its Envers revisions to
 * check how status is derived from the wait and partially-seated flags. That test then removes the
 * audit, revision, visit, area, outlet and client rows itself. The last test checks that toString
 * and hashCode on check, check item, answer and tag entities leave their lazy associations
 * uninitialised.
 */
package com.ro.lib.visit.entity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.content.entity.PlaceEntity;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.check.VisitCheckEntity;
import com.ro.lib.visit.entity.review.AnswerEntity;
import com.ro.lib.visit.entity.review.QuestionEntity;
import com.ro.lib.visit.entity.review.ReviewEntity;
import com.ro.lib.visit.entity.review.TagEntity;

import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Hibernate;
import org.hibernate.envers.AuditReader;
import org.hibernate.envers.AuditReaderFactory;
import org.joda.time.LocalDateTime;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * VisitEntity's named native queries on MariaDB, and its status rules with their Envers history.
 */
public class VisitEntityTest extends ContextTestSupport {

	/**
	 * A fixed evening, so the date and timestamp parameters below can be literal strings. Here
	 * that is 1999-02-03 at 20:00.
	 */
	private static final LocalDateTime DAY = new LocalDateTime(1999, 2, 3, 20, 0);

	@Autowired
	private PlatformTransactionManager transactionManager;

	@Test
	public void histogramCountsVisitsPerArrivalDay() {
		OutletEntity outlet = storeOutlet(EngineType.RO_CAPACITY);
		visit(outlet, VisitSource.CLIENT, VisitStatus.PENDING, DAY);
		visit(outlet, VisitSource.CLIENT, VisitStatus.PENDING, DAY.plusHours(1));
		visit(outlet, VisitSource.CLIENT, VisitStatus.PENDING, DAY.plusDays(2));
		visit(outlet, VisitSource.CLIENT, VisitStatus.PENDING, DAY.plusDays(4));

		List<String> rows = new ArrayList<String>();
		// The range runs from 02-03 to 02-05. The 20:00 and 21:00 visits give 02-03 a count of 2,
		// the 02-05 visit gives 1, and the 02-07 visit falls outside. Day 02-04 has no visits and
		// is expected to produce no row. Each row is [count, day].
		for (Object row : entityManager.createNamedQuery("reservationsHistogram").setParameter(1, Date.valueOf("1999-02-03"))
				.setParameter(2, Date.valueOf("1999-02-05")).getResultList()) {
			rows.add(((Object[]) row)[1] + "=" + ((Object[]) row)[0]);
		}
		assertEquals(Arrays.asList("1999-02-03=2", "1999-02-05=1"), rows);
	}

	@Test
	public void basicStatisticsSumCoversPerStatusOfTheVenueInTheRange() {
		OutletEntity outlet = storeOutlet(EngineType.RO_CAPACITY);
		// Two departed visits with 3 and 5 actual covers are expected to be counted in one row. In
		// that row values[0] is 2 visits, values[1] is 4, the two visits' booked covers of 2 each,
		// and values[2] is 3 + 5 = 8.
		for (int actualCovers : new int[] { 3, 5 }) {
			// Booked the day before, arrived on the day.
			VisitEntity departed = visit(outlet, VisitSource.CLIENT, VisitStatus.DEPARTED, DAY.minusDays(1));
			departed.setActualArrival(DAY);
			departed.setActualCovers(actualCovers);
		}
		// Only this cancellation is in range for the outlet. The next one is a day later and the
		// one after belongs to another outlet, which gives CANCELLED:1,2,null, where null means
		// there are no actual covers to sum.
		visit(outlet, VisitSource.CLIENT, VisitStatus.CANCELLED, DAY);
		visit(outlet, VisitSource.CLIENT, VisitStatus.CANCELLED, DAY.plusDays(1));
		visit(storeOutlet(EngineType.RO_CAPACITY), VisitSource.CLIENT, VisitStatus.CANCELLED, DAY);
		// The setters above changed managed entities only; flushing writes them so the native
		// query reads the actual arrival and covers.
		entityManager.flush();

		List<String> rows = new ArrayList<String>();
		for (Object row : entityManager.createNamedQuery("basicVisitsStatistics").setParameter(1, outlet.getId())
				.setParameter(2, Timestamp.valueOf("1999-02-03 00:00:00")).setParameter(3, Timestamp.valueOf("1999-02-03 23:59:59")).getResultList()) {
			Object[] values = (Object[]) row;
			rows.add(values[3] + ":" + values[0] + "," + values[1] + "," + values[2]);
		}
		// Sorted so the assertion does not depend on the order the query returns its status rows
		// in.
		rows.sort(null);
		assertEquals(Arrays.asList("CANCELLED:1,2,null", "DEPARTED:2,4,8"), rows);
	}

	@Test
	public void onlineReservationsCountDepartedReserveOutVisitsOfThePlace() {
		OutletEntity outlet = storeOutlet(EngineType.RO_CAPACITY);
		visit(outlet, VisitSource.RESERVEOUT, VisitStatus.DEPARTED, DAY);
		visit(outlet, VisitSource.RESERVEOUT, VisitStatus.DEPARTED, DAY);
		visit(outlet, VisitSource.CLIENT, VisitStatus.DEPARTED, DAY);
		visit(outlet, VisitSource.RESERVEOUT, VisitStatus.PENDING, DAY);
		PlaceEntity place = new PlaceEntity();
		place.setVenueId(outlet.getId());
		place = store(place);

		// Only the two departed RESERVEOUT visits count. The CLIENT visit and the pending one do
		// not, so the place gets 2.
		entityManager.createNamedQuery("updateOnlineReservations").executeUpdate();
		// The bulk update bypasses the persistence context, so the managed place keeps its old
		// value until it is refreshed.
		entityManager.refresh(place);

		assertEquals(Integer.valueOf(2), place.getOnlineReservations());
	}

	/**
	 * Each tx.execute commits, and Envers writes one revision per commit: the insert, the seating
	 * update and the partially-seated update.
	 */
	@Test
	@Transactional(propagation = Propagation.NOT_SUPPORTED)
	public void statusRulesRunOnInsertAndUpdateAndTheHistoryIsAudited() {
		TransactionTemplate tx = new TransactionTemplate(transactionManager);
		final OutletEntity outlet = tx.execute(status -> storeOutlet(EngineType.RO_CAPACITY));
		final long id = tx.execute(status -> {
			// The visit is stored as PENDING with visitWait set, yet its first revision is
			// expected to read WAITING. The status rules rewrite the status from these flags on
			// insert.
			VisitEntity visit = visit(outlet, VisitSource.CLIENT, VisitStatus.PENDING, DAY);
			visit.setVisitWait(true);
			return store(visit).getId();
		});
		try {
			tx.execute(status -> {
				VisitEntity visit = entityManager.find(VisitEntity.class, id);
				// Clearing the wait flag while setting SEATED is expected to keep SEATED. Setting
				// only partiallySeated in the next commit is expected to yield PARTIALLY_SEATED.
				visit.setVisitWait(false);
				visit.setStatus(VisitStatus.SEATED);
				return null;
			});
			tx.execute(status -> {
				entityManager.find(VisitEntity.class, id).setPartiallySeated(true);
				return null;
			});
			List<VisitStatus> history = tx.execute(status -> {
				AuditReader reader = AuditReaderFactory.get(entityManager);
				List<VisitStatus> statuses = new ArrayList<VisitStatus>();
				for (Number revision : reader.getRevisions(VisitEntity.class, id)) {
					statuses.add(reader.find(VisitEntity.class, id, revision).getStatus());
				}
				return statuses;
			});
			assertEquals(Arrays.asList(VisitStatus.WAITING, VisitStatus.SEATED, VisitStatus.PARTIALLY_SEATED), history);
		} finally {
			tx.execute(status -> {
				// The revision numbers are read before the audit rows are deleted, because they
				// are found through those rows.
				List<?> revisions = entityManager.createNativeQuery("select REV from visitdb.visit_AUD where visit_id = ?1").setParameter(1, id).getResultList();
				entityManager.createNativeQuery("delete from visitdb.visit_AUD where visit_id = ?1").setParameter(1, id).executeUpdate();
				for (Object revision : revisions) {
					entityManager.createNativeQuery("delete from visitdb.REVINFO where REV = ?1").setParameter(1, revision).executeUpdate();
				}
				// The visit is deleted with native SQL rather than entityManager.remove, so Envers
				// records no further revision for it.
				entityManager.createNativeQuery("delete from visitdb.visit where visit_id = ?1").setParameter(1, id).executeUpdate();
				for (AreaEntity area : outlet.getAreas()) {
					// The outlet here is the detached copy from the first transaction, so each
					// area is merged before removal. The areas go before the outlet, and the
					// outlet before its client.
					entityManager.remove(entityManager.merge(area));
				}
				OutletEntity stored = entityManager.find(OutletEntity.class, outlet.getId());
				entityManager.remove(stored);
				entityManager.remove(stored.getClient());
				return null;
			});
		}
	}

	@Test
	public void checksAnswersAndTagsPrintAndHashWithoutTheirLazyParentsOrCycles() {
		VisitCheckEntity check = new VisitCheckEntity();
		check.setVisit(visit(storeOutlet(EngineType.RO_CAPACITY), VisitSource.CLIENT, VisitStatus.DEPARTED, DAY));
		check = store(check);
		VisitCheckItemEntity item = new VisitCheckItemEntity();
		item.setName("Soup");
		item.setVisitCheck(check);
		store(item);
		QuestionEntity question = new QuestionEntity();
		question.setQuestionText("How was the food?");
		TagEntity tag = new TagEntity();
		tag.setTagText("Cosy");
		tag = store(tag);
		ReviewEntity review = new ReviewEntity();
		review.setTagSet(new ArrayList<TagEntity>(Arrays.asList(tag)));
		AnswerEntity answer = new AnswerEntity();
		answer.setQuestionAnswer("Great");
		answer.setReview(store(review));
		answer.setQuestionId(store(question));
		answer = store(answer);
		entityManager.clear();

		VisitCheckEntity loadedCheck = entityManager.find(VisitCheckEntity.class, check.getVisitCheckId());
		AnswerEntity loadedAnswer = entityManager.find(AnswerEntity.class, answer.getAnswerId());
		TagEntity loadedTag = entityManager.find(TagEntity.class, tag.getTagId());
		for (Object entity : Arrays.asList(loadedCheck, loadedCheck.getVisitCheckItems().get(0), loadedAnswer, loadedTag)) {
			entity.toString();
			entity.hashCode();
		}
		assertFalse(Hibernate.isInitialized(loadedCheck.getVisit()));
		assertFalse(Hibernate.isInitialized(loadedAnswer.getReview()));
		assertFalse(Hibernate.isInitialized(loadedTag.getReviewSet()));
	}

	private VisitEntity visit(OutletEntity outlet, VisitSource source, VisitStatus status, LocalDateTime arrival) {
		// Area 0 and no person, since these queries and rules only need outlet, source, status and
		// arrival.
		return storeVisit(outlet, 0, null, source, status, arrival);
	}
}

/*
 * Checks the review and rating queries against reviews attached to departed visits at one outlet,
 * which setup creates before each test. Each review comes from reviewed(), which sets its
 * timestamps a given number of minutes after BASE so that newest-first order is known, and marks
 * it visible or hidden. The venue and person review queries are expected to leave hidden reviews
 * out. The restaurant, user-review and rating-average queries are expected to include them.
 * visitIds and reviewIds turn results into ordered id lists, so assertEquals checks both order and
 * membership.
 */
package com.ro.lib.visit.repo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ro.lib.ContextTestSupport;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.outlet.entity.EngineType;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;
import com.ro.lib.visit.entity.review.RatingCriteriaEntity;
import com.ro.lib.visit.entity.review.RatingEntity;
import com.ro.lib.visit.entity.review.ReviewEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.joda.time.LocalDateTime;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.PageRequest;

/**
 * ReviewReprository and RatingRepository on reviews of a venue of the test's own.
 */
public class ReviewRepositoriesTest extends ContextTestSupport {

	/**
	 * Each review is timestamped this many minutes later, so minute 3 gives 20:03 and the ordering
	 * assertions never depend on the clock.
	 */
	private static final LocalDateTime BASE = new LocalDateTime(2020, 3, 10, 20, 0);

	@Autowired
	private ReviewReprository reviewRepository;

	@Autowired
	private RatingRepository ratingRepository;

	private OutletEntity outlet;
	private PersonEntity person;

	/**
	 * Runs before every test, giving each one a fresh outlet and reviewer that reviewed() and the
	 * queries rely on.
	 */
	@Before
	public void storeVenue() {
		outlet = storeOutlet(EngineType.RO_CAPACITY);
		person = storePerson("Ann Reviewer", null, null);
	}

	@Test
	public void venueReviewsAreVisibleOnesNewestFirstPagedAndCounted() {
		PersonEntity other = storePerson("Bob Reviewer", null, null);
		// Reviews fall at minutes 1 to 4 and the fourth is hidden, so the newest visible review is
		// third, then second, then first.
		VisitEntity first = reviewed(person, true, 1);
		VisitEntity second = reviewed(other, true, 2);
		VisitEntity third = reviewed(person, true, 3);
		VisitEntity hidden = reviewed(other, false, 4);
		long venueId = outlet.getId();

		// With two per page, page 0 holds third and second and page 1 holds only first; the hidden
		// review never appears, and the count skips it, giving 3.
		assertEquals(Arrays.asList(third.getId(), second.getId()), visitIds(reviewRepository.getReviewByVenueId(venueId, new PageRequest(0, 2))));
		assertEquals(Arrays.asList(first.getId()), visitIds(reviewRepository.getReviewByVenueId(venueId, new PageRequest(1, 2))));
		assertEquals(Arrays.asList(third.getId(), second.getId(), first.getId()), visitIds(reviewRepository.getReviewByVenueId(venueId)));
		assertEquals(Long.valueOf(3), reviewRepository.getReviewCount(venueId));
		// The restaurant variants have no visibility filter.
		assertEquals(Arrays.asList(hidden.getVisitReview().getReviewId(), third.getVisitReview().getReviewId()),
				reviewIds(reviewRepository.getUserRestaurantReviews(venueId, new PageRequest(0, 2))));
		// All four reviews count here, the hidden one included.
		assertEquals(4, reviewRepository.getUserRetaurentReviewCount(venueId));
	}

	@Test
	public void userReviewsArePagedAndCounted() {
		VisitEntity first = reviewed(person, true, 1);
		VisitEntity second = reviewed(person, true, 2);
		// This hidden review of the same person is left out by getReviewByPersonId and
		// getUserReviewCount but returned by getUserReviews.
		reviewed(person, false, 3);
		// This is another person's visible review, which none of the person queries may return.
		reviewed(storePerson("Bob Reviewer", null, null), true, 4);

		// At one per page, newest first, second (minute 2) is on page 0 and first is on page 1.
		assertEquals(Arrays.asList(second.getId()), visitIds(reviewRepository.getReviewByPersonId(person.getId(), new PageRequest(0, 1))));
		assertEquals(Arrays.asList(first.getId()), visitIds(reviewRepository.getReviewByPersonId(person.getId(), new PageRequest(1, 1))));
		assertEquals(Long.valueOf(2), reviewRepository.getUserReviewCount(person.getId()));
		// getUserReviews returns all three of the person's reviews; on size-1 pages the hidden
		// minute-3 review takes page 0, so page 1 holds second.
		assertEquals(3, reviewRepository.getUserReviews(person.getId(), new PageRequest(0, 10)).size());
		assertEquals(Arrays.asList(second.getVisitReview().getReviewId()), reviewIds(reviewRepository.getUserReviews(person.getId(), new PageRequest(1, 1))));
	}

	@Test
	public void ratingAveragesAndCategoriesOfTheVenue() {
		RatingCriteriaEntity food = criteria("Food");
		RatingCriteriaEntity service = criteria("Service");
		long first = reviewed(person, true, 1).getVisitReview().getReviewId();
		// Only the first review is visible, yet the second one's rating is included in every
		// average below.
		long second = reviewed(person, false, 2).getVisitReview().getReviewId();
		store(new RatingEntity(food.getRatingCriteriaId(), first, 4));
		store(new RatingEntity(service.getRatingCriteriaId(), first, 2));
		store(new RatingEntity(food.getRatingCriteriaId(), second, 5));
		entityManager.clear();

		// All three ratings are averaged regardless of criterion or visibility: (4 + 2 + 5) / 3 =
		// 11/3, about 3.667, checked to within 1e-4.
		assertEquals(11f / 3, ratingRepository.getVenueRatingAverage(outlet.getId()), 1e-4);
		assertEquals(11d / 3, reviewRepository.getOverallReviewRate(outlet.getId()), 1e-4);
		List<String> categories = new ArrayList<String>();
		// Each row is an Object[] of criterion name and average; doubleValue makes Food's (4 + 5)
		// / 2 read 4.5 and Service's 2 read 2.0.
		for (Object row : reviewRepository.getOverallRatingsCategories(outlet.getId())) {
			categories.add(((Object[]) row)[0] + "=" + ((Number) ((Object[]) row)[1]).doubleValue());
		}
		// The categories are sorted before comparing, so the order the query returns them in does
		// not matter.
		assertArrayEquals(new Object[] { "Food=4.5", "Service=2.0" }, categories.stream().sorted().toArray());
		// An outlet with no ratings at all gives null, not zero.
		assertNull(ratingRepository.getVenueRatingAverage(storeOutlet(EngineType.RO_CAPACITY).getId()));
	}

	/**
	 * Builds a review with the given visibility, timestamped minutes after BASE, and sets it on a
	 * departed RESERVEOUT visit by guest at the test's outlet. Only the visit is passed to store;
	 * callers read the review id back through getVisitReview().
	 */
	private VisitEntity reviewed(PersonEntity guest, boolean visible, int minutes) {
		ReviewEntity review = new ReviewEntity();
		review.setVisible(visible);
		review.setVenueId(outlet.getId());
		review.setCreateTimestamp(BASE.plusMinutes(minutes));
		review.setUpdateTimestamp(BASE.plusMinutes(minutes));
		VisitEntity visit = storeVisit(outlet, 0, guest, VisitSource.RESERVEOUT, VisitStatus.DEPARTED, BASE);
		visit.setVisitReview(review);
		return store(visit);
	}

	/**
	 * Stores a criterion under the given name; the test needs its generated id to build each
	 * RatingEntity.
	 */
	private RatingCriteriaEntity criteria(String name) {
		RatingCriteriaEntity criteria = new RatingCriteriaEntity();
		criteria.setRatingCriteria(name);
		return store(criteria);
	}

	/**
	 * Keeps the query's order, so comparing the lists checks the sort as well as which visits came
	 * back.
	 */
	private static List<Long> visitIds(List<VisitEntity> visits) {
		List<Long> ids = new ArrayList<Long>();
		for (VisitEntity visit : visits) {
			ids.add(visit.getId());
		}
		return ids;
	}

	/**
	 * Works like visitIds, but for review results, keeping their order.
	 */
	private static List<Long> reviewIds(List<ReviewEntity> reviews) {
		List<Long> ids = new ArrayList<Long>();
		for (ReviewEntity review : reviews) {
			ids.add(review.getReviewId());
		}
		return ids;
	}
}

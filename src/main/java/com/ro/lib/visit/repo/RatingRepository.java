/*
 * Spring Data repository for ratings keyed by the composite RatingEntityPK, with one per-venue
 * average.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.review.RatingEntity;
import com.ro.lib.visit.entity.review.RatingEntityPK;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface RatingRepository extends JpaRepository<RatingEntity, RatingEntityPK> {

	/**
	 * Averages every rating of every review for the venue, and returns null when there are none.
	 */
	@Query("SELECT avg(r.ratingValue) FROM RatingEntity r INNER JOIN r.review re WHERE re.venueId = :venueId")
	Float getVenueRatingAverage(@Param("venueId") long venueId);
}

/*
 * Spring Data repository for reviews and their lookup data. It finds question, tag and
 * rating-criteria entities by id or venue type, loads visible reviews per venue or person through
 * their visits, and gives counts and rating averages.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.common.domain.venue.VenueType;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.review.QuestionEntity;
import com.ro.lib.visit.entity.review.RatingCriteriaEntity;
import com.ro.lib.visit.entity.review.ReviewEntity;
import com.ro.lib.visit.entity.review.TagEntity;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ReviewReprository extends JpaRepository<ReviewEntity, Long> {

    /**
     * Single-result lookups like this one return null when no row has the given id.
     */
    @Query("select q from QuestionEntity q where q.questionId = :questionId")
    QuestionEntity getQuestionById(@Param("questionId") int questionId);

    @Query("select t from TagEntity t where t.tagId = :tagId")
    TagEntity getTagById(@Param("tagId") int tagId);

    @Query("select rc FROM RatingCriteriaEntity rc WHERE rc.ratingCriteriaId = :ratingCriteriaId")
    RatingCriteriaEntity getRatingCriteriaById(@Param("ratingCriteriaId") int ratingCriteriaId);

    @Query("select t from TagEntity t WHERE t.venueType = :venueType")
    List<TagEntity> getTags(@Param("venueType") VenueType venueType);

    @Query("select q from QuestionEntity q WHERE q.venueType = :venueType")
    List<QuestionEntity> getQuestions(@Param("venueType") VenueType venueType);

    @Query("select rc FROM RatingCriteriaEntity rc WHERE rc.venueType = :venueType")
    List<RatingCriteriaEntity> getRatingCriterias(@Param("venueType") VenueType venueType);

    /**
     * Only visits whose review is visible are returned, newest review first; the Pageable sets the
     * page and its size.
     */
    @Query("select r FROM VisitEntity r WHERE r.venue.id = :venueId AND r.visitReview.reviewId != '' AND r.visitReview.visible = 1 ORDER BY r.visitReview.createTimestamp DESC")
    List<VisitEntity> getReviewByVenueId(@Param("venueId") long venueId, Pageable paging);

    @Query("select r FROM VisitEntity r WHERE r.person.id = :personId  AND r.visitReview.reviewId != '' AND r.visitReview.visible = 1 ORDER BY r.visitReview.createTimestamp  DESC")
    List<VisitEntity> getReviewByPersonId(@Param("personId") long personId, Pageable paging);

    /**
     * Same filter and order as the paged overload, but loads every match.
     */
    @Query("select r FROM VisitEntity r WHERE r.venue.id = :venueId AND r.visitReview.reviewId != '' AND r.visitReview.visible = 1 ORDER BY r.visitReview.createTimestamp  DESC")
    List<VisitEntity> getReviewByVenueId(@Param("venueId") long venueId);

    /**
     * Same average as RatingRepository.getVenueRatingAverage, returned as a Double, and null when
     * the venue has no ratings.
     */
    @Query("SELECT avg(r.ratingValue) FROM RatingEntity r INNER JOIN r.review re WHERE re.venueId = :venueId")
    Double getOverallReviewRate(@Param("venueId") long venueId);

    /**
     * Matches reviews through the visit that carries them and that visit's person; unlike the
     * venue queries, it does not check visibility.
     */
    @Query("SELECT r FROM ReviewEntity r INNER JOIN r.visit v WHERE r.reviewId = v.visitReview AND v.person.id = :userId ORDER BY r.updateTimestamp DESC")
    List<ReviewEntity> getUserReviews(@Param("userId") long userId, Pageable paging);

    /**
     * Counts with the same filter as getReviewByVenueId, so it can be used to size that query's
     * pages.
     */
    @Query("select count(r) FROM VisitEntity r WHERE r.venue.id = :venueId AND r.visitReview.reviewId != '' AND r.visitReview.visible = 1")
    Long getReviewCount(@Param("venueId") long venueId);

    @Query("select count(r) FROM VisitEntity r WHERE r.person.id = :personId AND r.visitReview.reviewId != '' AND r.visitReview.visible = 1")
    Long getUserReviewCount(@Param("personId") long personId);

    /**
     * Takes every review for the venue id, with no visibility check, newest update first.
     */
    @Query("SELECT r FROM ReviewEntity r WHERE r.venueId = :restaurantId ORDER BY r.updateTimestamp DESC")
    List<ReviewEntity> getUserRestaurantReviews(@Param("restaurantId") Long restaurantId, Pageable paging);

    @Query("SELECT count(r) FROM ReviewEntity r WHERE r.venueId = :retaurentId")
    long getUserRetaurentReviewCount(@Param("retaurentId") Long retaurentId);

    /**
     * Returns raw rows, each an Object[] holding the criterion's ratingCriteria field and its
     * average rating for the venue, one row per criterion id.
     */
    @Query("SELECT r.ratingCriteria.ratingCriteria,avg(r.ratingValue) FROM RatingEntity r INNER JOIN r.review re WHERE re.venueId = :venueId GROUP BY r.ratingCriteria.ratingCriteriaId")
    List getOverallRatingsCategories(@Param("venueId") long venueId);
}

/*
 * Composite key class named by @IdClass on RatingEntity. Its field names must match that entity's
 * two @Id fields. The fields are primitives, so an unset key part reads as 0 rather than null.
 */
package com.ro.lib.visit.entity.review;

import java.io.Serializable;

import javax.persistence.Embeddable;

import lombok.Data;

@Embeddable
@Data
public class RatingEntityPK implements Serializable {

    private static final long serialVersionUID = 8036970743507402065L;

    private long reviewId;
    private int ratingCriteriaId;

    public long getReviewId() {
        return reviewId;
    }

    public int getRatingCriteriaId() {
        return ratingCriteriaId;
    }

    public void setReviewId(long reviewId) {
        this.reviewId = reviewId;
    }

    public void setRatingCriteriaId(int ratingCriteriaId) {
        this.ratingCriteriaId = ratingCriteriaId;
    }

}

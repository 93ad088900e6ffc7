/*
 * Maps one row of visitdb.review_rating: a single score that a review gives for one rating
 * criterion. The row is keyed by review id plus criterion id through RatingEntityPK. The plain id
 * fields are the columns that get written, while both associations read the same columns as
 * read-only views. The Jackson back reference pairs with the managed ratings list in ReviewEntity
 * so the review is left out when a rating is serialized under it.
 */
package com.ro.lib.visit.entity.review;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.ro.lib.data.BaseEntity;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;

@Entity
@Table(name = "review_rating", schema = "visitdb")
@NamedQueries({@NamedQuery(name = "RatingEntity.findAll", query = "SELECT r FROM RatingEntity r")})
@IdClass(RatingEntityPK.class)
@Data
@EqualsAndHashCode(of = {"reviewId", "ratingCriteriaId"})
public class RatingEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;
    @Column(name = "rating_value")
    private Integer ratingValue;

    @Id
    @Column(name = "review_id")
    private Long reviewId;

    @Id
    @Column(name = "rating_criteria")
    private Integer ratingCriteriaId;

    // This association is read-only; to link a rating to a review, set reviewId. It is loaded
    // lazily.
    @JsonBackReference
    @JoinColumn(name = "review_id", referencedColumnName = "review_id", insertable = false, updatable = false)
    @ManyToOne(fetch = FetchType.LAZY)
    private ReviewEntity review;

    // Loaded eagerly with each rating and serialized inline as the managed side of the reference.
    @JsonManagedReference
    @JoinColumn(name = "rating_criteria", referencedColumnName = "rating_criteria_id", insertable = false, updatable = false)
    @ManyToOne(fetch = FetchType.EAGER)
    private RatingCriteriaEntity ratingCriteria;

    public RatingEntity() {
    }

    // The arguments come in the order criterion, review, value, not in field order.
    public RatingEntity(Integer ratingCriteriaId, Long reviewId, Integer ratingValue) {
        this.ratingCriteriaId = ratingCriteriaId;
        this.reviewId = reviewId;
        this.ratingValue = ratingValue;
    }

}

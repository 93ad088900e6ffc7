/*
 * Maps one visitdb.review row: visibility, title, comment, private text and a recommend flag. It
 * also holds the tags, answers, ratings and recommended features linked to the review. Answers and
 * ratings are owned by their child rows through their review field and cascade with the review.
 * Tags and features are linked through join tables. Several fields are hidden from JSON, and
 * getRatingAverage derives a single score from the ratings.
 */
package com.ro.lib.visit.entity.review;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.ro.lib.content.entity.FeatureEntity;
import com.ro.lib.data.BaseEntity;
import com.ro.lib.visit.entity.VisitEntity;

import java.io.Serializable;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.LazyCollection;
import org.hibernate.annotations.LazyCollectionOption;
import org.hibernate.envers.NotAudited;

@Entity
@Table(name = "review", schema = "visitdb")
@NamedQueries({@NamedQuery(name = "ReviewEntity.findAll", query = "SELECT r FROM ReviewEntity r")})
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = {"reviewId"})
@ToString(of = {"reviewComment"})
public class ReviewEntity extends BaseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(generator = "IdGenerator")
    @Basic(optional = false)
    @Column(name = "review_id")
    private Long reviewId;

    @Column(name = "visible")
    private Boolean visible;

    // Hidden from JSON and left out of Envers audit history.
    @JsonIgnore
    @Column(name = "venue_id")
    @NotAudited
    private Long venueId;

    @JsonIgnore
    @Column(name = "review_title")
    private String reviewTitle;

    @Column(name = "review_comment")
    private String reviewComment;

    @JsonIgnore
    @Column(name = "private_review")
    private String privateReview;

    @Column(name = "recommended")
    private Boolean recommended;

    // Linked through review_tag. LazyCollection FALSE overrides the lazy fetch, so tags load with
    // the review. They are serialized as "tags".
    @JoinTable(name = "review_tag", catalog = "visitdb", joinColumns = {
                                               @JoinColumn(name = "review_id", referencedColumnName = "review_id")}, inverseJoinColumns = {
                                               @JoinColumn(name = "tag_id", referencedColumnName = "tag_id")})
    @LazyCollection(value = LazyCollectionOption.FALSE)
    @ManyToMany(fetch = FetchType.LAZY)
    @JsonProperty(value = "tags")
    private List<TagEntity> tagSet;

    // The AnswerEntity side owns the link. Cascade ALL persists and removes answers along with the
    // review.
    @JsonManagedReference
    @JsonProperty(value = "answers")
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "review", fetch = FetchType.LAZY)
    private List<AnswerEntity> answerSet;

    // Because RatingEntity's review join is read-only, each rating added here also needs its
    // reviewId set for the row to point at this review.
    @JsonManagedReference
    @JsonProperty(value = "ratings")
    @OneToMany(cascade = CascadeType.ALL, mappedBy = "review", fetch = FetchType.LAZY)
    private List<RatingEntity> ratingSet;

    // Inverse side of VisitEntity.visitReview. It is hidden from JSON so a serialized review does
    // not lead back to its visit.
    @JsonIgnore
    @OneToOne(mappedBy = "visitReview")
    private VisitEntity visit;

    // Loaded eagerly by a separate select through recommended_features. With orphanRemoval false,
    // dropping a feature from the list removes only the join row.
    @JsonIgnore
    @Fetch(FetchMode.SELECT)
    @LazyCollection(value = LazyCollectionOption.FALSE)
    @OneToMany(cascade = CascadeType.ALL, fetch = FetchType.LAZY, orphanRemoval = false)
    @JoinTable(name = "recommended_features", schema = "visitdb", joinColumns = {@JoinColumn(name = "review_id")}, inverseJoinColumns = {@JoinColumn(name = "feature_id")})
    private List<FeatureEntity> recommendedFeatures;

    // Falls back to 1 when there are no ratings or the rating total is at most 1.
    public float getRatingAverage() {
        float ratingAverage = 0;
        if (ratingSet != null) {
            for (RatingEntity rating : ratingSet) {
                // Each value is unboxed, so a rating with a null value throws
                // NullPointerException.
                ratingAverage += rating.getRatingValue();
            }
        }
        // The test is on the total, not the mean. For example, ratings 0 and 1 total 1 and give 1,
        // and a null list leaves the total at 0, which also gives 1.
        if (ratingAverage <= 1 || ratingSet == null || ratingSet.isEmpty()) {
            ratingAverage = 1;
        } else {
            // Float division: ratings 4 and 3 total 7, which over 2 gives 3.5.
            ratingAverage = ratingAverage / ratingSet.size();
        }
        return ratingAverage;
    }

}

/*
 * Maps one row of visitdb.rating_criteria: a criterion label and the venue type it applies to, on
 * top of whatever BaseEntity maps. Equality and hashCode use only ratingCriteriaId and ignore
 * inherited state, so two unsaved criteria with null ids compare equal. Likewise, toString prints
 * only this class's fields.
 */
package com.ro.lib.visit.entity.review;

import com.ro.lib.common.domain.venue.VenueType;
import com.ro.lib.data.BaseEntity;

import java.io.Serializable;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Entity
@Table(name = "rating_criteria", schema = "visitdb")
@NamedQueries({
		// Selects every rating criterion with no filter or order.
		@NamedQuery(name = "RatingCriteriaEntity.findAll", query = "SELECT r FROM RatingCriteriaEntity r") })
@Data
@EqualsAndHashCode(callSuper = false, of = "ratingCriteriaId")
@ToString
@NoArgsConstructor
public class RatingCriteriaEntity extends BaseEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	// The database assigns the id on insert, so equality stays id-based only once the row exists.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "rating_criteria_id")
	private Integer ratingCriteriaId;

	@Column(name = "rating_criteria")
	private String ratingCriteria;

	// Stored as the enum constant's name, so renaming a VenueType constant breaks existing rows.
	@Column(name = "type")
	@Enumerated(value = EnumType.STRING)
	private VenueType venueType;

}

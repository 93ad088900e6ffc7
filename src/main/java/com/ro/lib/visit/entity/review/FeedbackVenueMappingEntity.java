/*
 * Maps visitdb.feedback_venue_mapping, linking a venue id to outlet, customer and campaign ids.
 * Only getters, setters and a no-arg constructor are generated, so equality stays object identity.
 */
package com.ro.lib.visit.entity.review;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * Entity for feedback_venue_mapping table
 */
@Entity
@Table(name = "feedback_venue_mapping", schema = "visitdb")
@NoArgsConstructor
public class FeedbackVenueMappingEntity {
	/**
	 * The sole key has no generator, so callers must set it before persisting, and each venue has
	 * at most one row.
	 */
	@Id
	@Column(name = "venue_id")
	@Setter @Getter
	private Long venueId;

	@Column(name = "outlet_id")
	@Setter @Getter
	private Long outletId;

	@Column(name = "customer_id")
	@Setter @Getter
	private Integer customerId;

	@Column(name = "campaign_id")
	@Setter @Getter
	private Integer campaignId;
}

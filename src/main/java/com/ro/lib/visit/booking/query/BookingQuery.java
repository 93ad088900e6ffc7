/*
 * Carries the parameters of one booking search as a serializable bean whose accessors, equals and
 * hashCode come from Lombok's @Data, with a copy constructor and a JSON form for toString.
 */
package com.ro.lib.visit.booking.query;

import com.ro.lib.content.entity.promotion.PromotionEntity;
import com.ro.lib.util.JsonUtils;
import com.ro.lib.visit.entity.VisitEntity;

import java.io.Serializable;

import lombok.Data;

import org.joda.time.LocalDateTime;

@Data
public class BookingQuery implements Serializable {
	
	private static final long serialVersionUID = -848002501165786020L;
	
	private long venueId;
	private long[] areaIds;
	private LocalDateTime arrival;
	private LocalDateTime departure;
	private int covers;	
	private Long personId;
	private Long visitId;
	private VisitEntity.VisitSource visitSource;
	private VisitEntity.VisitMedium visitMedium;
	private long referrer;
	private PromotionEntity promotion;

	/**
	 * These three flags start true until set otherwise.
	 */
	private boolean enableLimitsEvaluation = true;
	private boolean checkAllAreas = true;
	private boolean logCustomMessage = true;
	
	public BookingQuery() {}
	
	public BookingQuery(BookingQuery query) {
		this.venueId = query.venueId;
		// The areaIds array and the promotion object are shared with the source query, not cloned,
		// so changing them affects both queries.
		this.areaIds = query.areaIds;
		this.arrival = query.arrival;
		this.departure = query.departure;
		this.covers = query.covers;
		this.personId = query.personId;
		this.visitId = query.visitId;
		this.visitSource = query.visitSource;
		this.visitMedium = query.visitMedium;
		this.referrer = query.referrer;
		this.promotion = query.promotion;
		this.enableLimitsEvaluation = query.enableLimitsEvaluation;
		this.checkAllAreas = query.checkAllAreas;
		this.logCustomMessage = query.logCustomMessage;
	}
	
	@Override
	public String toString() {
		// Replaces the Lombok toString with a fixed prefix followed by the JsonUtils encoding of
		// this query.
		return "ReservationQuery: " + JsonUtils.instance.encode(this);
	}
}

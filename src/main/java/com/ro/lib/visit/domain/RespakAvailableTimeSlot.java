/*
 * Holds one available time slot with its special offer id, discount texts and notes. @Data makes
 * it mutable through setters.
 */
package com.ro.lib.visit.domain;

import java.beans.ConstructorProperties;

import lombok.Data;

import org.joda.time.LocalDateTime;

@Data
public class RespakAvailableTimeSlot {
	private int specialOfferID;
	private LocalDateTime time;
	private LocalDateTime date;
	private String discountDetails;
	private String discountSummary;
	private String notes;

	/**
	 * Maps the constructor parameters to property names in the same order, so bean-aware tools can
	 * build the slot by name.
	 */
	@ConstructorProperties({"specialOfferID", "time", "date", "discountDetails", "discountSummary", "notes"})
	public RespakAvailableTimeSlot(int specialOfferID, LocalDateTime time, LocalDateTime date, String discountDetails,
			String discountSummary, String notes) {
		this.specialOfferID = specialOfferID;
		this.time = time;
		this.date = date;
		this.discountDetails = discountDetails;
		this.discountSummary = discountSummary;
		this.notes = notes;
	}
}

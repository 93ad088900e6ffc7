/*
 * Abstract, serializable base for the result of a reservation query. It holds the venue, the
 * covers and the arrival and departure asked for, plus the booking context: person, promotion,
 * promo code and loyalty id. Subclasses decide availability through isAvailable;
 * CapacityReservationQueryResult, for example, derives it from its per-area results.
 */
package com.ro.lib.visit.domain;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.LocalDateTime;

/**
 * Base reservation query result
 *
 */
@Data
@ToString
@EqualsAndHashCode
public abstract class ReservationQueryResult implements Serializable {

	private static final long serialVersionUID = -2621565992572126538L;
	
	/**
	 * The four query fields are public, so callers can write them directly as well as through the
	 * setters.
	 */
	public long venueId;
	
	public LocalDateTime arrival;
	
	public LocalDateTime departure;
	
	public int covers;
	
	/**
	 * False after construction; only setExisting changes it.
	 */
	protected boolean existing;
	
	protected long personId;
	
	protected long promotionId;
	
	protected String promoCode;
	
	protected String loyaltyId;
	

	/**
	 * Promotion id defaults to 0 when none is given.
	 */
	public ReservationQueryResult(long venueId, int covers, LocalDateTime arrival, LocalDateTime departure) {
		this(venueId, covers, arrival, departure, 0l);
	}
	
	/**
	 * Only the query fields and the promotion id are set here; personId stays 0 and promoCode and
	 * loyaltyId stay null until their setters run.
	 */
	public ReservationQueryResult(long venueId, int covers, LocalDateTime arrival, LocalDateTime departure, long promotionId) {
		this.venueId = venueId;
		this.covers = covers;
		this.arrival = arrival;
		this.departure = departure;
		this.promotionId = promotionId;
	}
	
	/**
	 * Whether the query found availability.
	 */
	public abstract boolean isAvailable();

	
	public long getVenueId() {
		return venueId;
	}
	
	public LocalDateTime getArrival() {
		return arrival;
	}
	
	public LocalDateTime getDeparture() {
		return departure;
	}
	
	public int getCovers() {
		return covers;
	}
	
	public boolean isExisting() {
		return existing;
	}
	
	public long getPersonId() {
		return personId;
	}
	
	public long getPromotionId() {
		return promotionId;
	}

	public String getPromoCode() {
		return promoCode;
	}

	public String getLoyaltyId() {
		return loyaltyId;
	}

	public void setVenueId(long venueId) {
		this.venueId = venueId;
	}

	public void setArrival(LocalDateTime arrival) {
		this.arrival = arrival;
	}

	public void setDeparture(LocalDateTime departure) {
		this.departure = departure;
	}

	public void setCovers(int covers) {
		this.covers = covers;
	}

	public void setExisting(boolean existing) {
		this.existing = existing;
	}

	public void setPersonId(long personId) {
		this.personId = personId;
	}

	public void setPromotionId(long promotionId) {
		this.promotionId = promotionId;
	}

	public void setPromoCode(String promoCode) {
		this.promoCode = promoCode;
	}

	public void setLoyaltyId(String loyaltyId) {
		this.loyaltyId = loyaltyId;
	}

	
}

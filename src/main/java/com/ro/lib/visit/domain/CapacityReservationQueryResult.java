package com.ro.lib.visit.domain;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.joda.time.LocalDateTime;

/**
 * Capacity reservation query result: an aggregation of the active
 * AreaQueryResult's of a venue, keyed by area id.
 */
@Data
@EqualsAndHashCode(callSuper = true)
@ToString
public class CapacityReservationQueryResult extends ReservationQueryResult {

	private static final long serialVersionUID = -2081192831865042044L;
	
	/**
	 * Stays null until the first addAreaQueryResult call; holds active areas only.
	 */
	protected Map<Long, AreaQueryResult> areaQueryResults; // keyed by area id

	public CapacityReservationQueryResult(long venueId, int covers, LocalDateTime arrival,
						LocalDateTime departure) 
	{
		// A promotion id of 0 is passed as the default.
		this(venueId, covers, arrival, departure, 0l);
	}
	
	public CapacityReservationQueryResult(long venueId, int covers, LocalDateTime arrival,
			LocalDateTime departure, long promotionId) 
	{
		super(venueId, covers, arrival, departure, promotionId);
	}
	
	public void addAreaQueryResult(AreaQueryResult areaQueryResult) {
		if (areaQueryResults == null) {
			// Created lazily, so a result with no added areas has a null map and distinct from
			// empty.
			areaQueryResults = new HashMap<Long,AreaQueryResult>();
		}
		
		// Inactive area results are dropped; a later active result with the same area id replaces
		// the earlier one.
		if (areaQueryResult.isActive()) {
			areaQueryResults.put(areaQueryResult.getAreaId(), areaQueryResult);
		}
	}
	
	/**
	 * Get resulting status out of all areas status.
	 * If at least one area is AVAILABLE the result is AVAILABLE,
	 * otherwise if at least one area is WAITING_LIST the result is WAITING_LIST,
	 * otherwise if at least one area is FULL the result is FULL.
	 * Otherwise CLOSED, CONDITION or RESERVATION_BLOCKED is returned when all
	 * areas share that status, and OFF_LINE in any other case.
	 */
	public AreaQueryResultStatus getStatus() {
		// Order matters: any single AVAILABLE area wins over every other status, then
		// WAITING_LIST, then FULL.
		if (isAvailable()) {
			return AreaQueryResultStatus.AVAILABLE;
		}
		
		if (isWaitingList()) {
			return AreaQueryResultStatus.WAITING_LIST;
		}
		
		if (isFull()) {
			return AreaQueryResultStatus.FULL;
		}
		
		// The all-areas checks return true on an empty but non-null map, so an empty map yields
		// CLOSED here.
		if (isClosed()) {
			return AreaQueryResultStatus.CLOSED;
		}
		
		if (isConditioned()) {
			return AreaQueryResultStatus.CONDITION;
		}
		
		if (isReservationBlocked()) {
			return AreaQueryResultStatus.RESERVATION_BLOCKED;
		}
		
		// Reached for a null map or for mixed statuses with none AVAILABLE, WAITING_LIST or FULL.
		return AreaQueryResultStatus.OFF_LINE;
	}
	

	@Override
	public boolean isAvailable() {
		if (areaQueryResults == null) {
			return false;
		}
		
		for (AreaQueryResult areaQueryResult : areaQueryResults.values()) {
			if (areaQueryResult.getStatus().equals(AreaQueryResultStatus.AVAILABLE)) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isWaitingList() {
		if (areaQueryResults == null) {
			return false;
		}
		
		for (AreaQueryResult areaQueryResult : areaQueryResults.values()) {
			if (areaQueryResult.getStatus().equals(AreaQueryResultStatus.WAITING_LIST)) {
				return true;
			}
		}
		
		return false;
	}
	
	private boolean isFull() {
		if (areaQueryResults == null) {
			return false;
		}
		
		for (AreaQueryResult areaQueryResult : areaQueryResults.values()) {
			if (areaQueryResult.getStatus().equals(AreaQueryResultStatus.FULL)) {
				return true;
			}
		}
		
		return false;
	}
	
	public boolean isClosed() {
		if (areaQueryResults == null) {
			return false;
		}
		
		for (AreaQueryResult areaQueryResult : areaQueryResults.values()) {
			// True only when every area is CLOSED; one other status makes it false.
			if (!areaQueryResult.getStatus().equals(AreaQueryResultStatus.CLOSED)) {
				return false;
			}
		}
		
		return true;
	}
	
	public boolean isConditioned() {
		if (areaQueryResults == null) {
			return false;
		}
		
		for (AreaQueryResult areaQueryResult : areaQueryResults.values()) {
			if (!areaQueryResult.getStatus().equals(AreaQueryResultStatus.CONDITION)) {
				return false;
			}
		}
		
		return true;
	}
	
	public boolean isReservationBlocked() {
		if (areaQueryResults == null) {
			return false;
		}
		
		for (AreaQueryResult areaQueryResult : areaQueryResults.values()) {
			if (!areaQueryResult.getStatus().equals(AreaQueryResultStatus.RESERVATION_BLOCKED)) {
				return false;
			}
		}
		
		return true;
	}
	
	public AreaQueryResult getAreaQueryResult(long areaId) {
		// Null when no area result was ever added, as getAreasResult returns.
		return areaQueryResults == null ? null : this.areaQueryResults.get(areaId);
	}
	
	public LocalDateTime getAreaNext(long areaId) {
		AreaQueryResult areaQueryResult = this.getAreaQueryResult(areaId);
		
		if (areaQueryResult == null) {
			return null;
		}
		
		return areaQueryResult.getNext();
	}
	
	public LocalDateTime getAreaPrevious(long areaId) {
		AreaQueryResult areaQueryResult = this.getAreaQueryResult(areaId);
		
		if (areaQueryResult == null) {
			return null;
		}
		
		return areaQueryResult.getPrevious();
	}
	
	
	/**
	 * Get ids of all areas held in this result.
	 * @return set of area ids, or null if no area result was added
	 */
	public Set<Long> getAreasIds() {
		if (areaQueryResults == null) {
			return null;
		}
		
		// The live key set of the map, so removing from it removes the area result.
		return this.areaQueryResults.keySet();
	}
	
	
	public boolean containsSingleArea() {
		if (areaQueryResults == null) {
			return false;
		}
		
		if (areaQueryResults.size() == 1) {
			return true;
		}
		
		return false;
	}
	
	public long getSingleArea() {
		if (areaQueryResults == null)
			return -1l;
		
		// Returns an arbitrary key when several areas exist, and throws NoSuchElementException on
		// an empty map; meant for use after containsSingleArea.
		return areaQueryResults.keySet().iterator().next();
	}
	
	public List<AreaQueryResult> getAreasResults() {
		if (areaQueryResults == null) {
			return null;
		}
		
		// A copy, so changing the list does not change this result.
		return new ArrayList<AreaQueryResult>(areaQueryResults.values());
	}
	
	public AreaQueryResult getAreasResult(Long id) {
		if (areaQueryResults == null) {
			return null;
		}
		
		return areaQueryResults.get(id);
	}
	
	public Map<Long, AreaQueryResult> getAreaQueryResults() {
		return areaQueryResults;
	}
	
	public void setAreaQueryResults(Map<Long, AreaQueryResult> areaQueryResults) {
		// Replaces the map wholesale; inactive entries in it are not filtered as in
		// addAreaQueryResult.
		this.areaQueryResults = areaQueryResults;
	}
}

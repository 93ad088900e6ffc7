/*
 * Keeps one slot-state table per calendar day for a venue, built by merging the per-area day
 * managers passed to the constructor. Each day is split into fixed slots. The state for a
 * date-time is found by mapping it first to a day holder, then to a slot index. Holders are
 * created lazily on first lookup, so a date with no area data still yields an empty holder whose
 * slots fill with fresh mutable states as they are read.
 */
package com.ro.lib.visit.booking.engine;

import com.ro.lib.util.DateTimeUtils;
import com.ro.lib.visit.domain.rule.VisitState;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class VenueStateHolder {
	
	private final Map<LocalDate,RuleBasedDayReservationStateHolder> venueDayManagerMap = new HashMap<>();
	
	/**
	 * Every area's day managers for the same date are merged into one holder, so slots held by
	 * more than one area become composites.
	 */
	public VenueStateHolder(Map<Long,AreaVisitManager> areaManagerMap) {
		for (Map.Entry<Long,AreaVisitManager> areaManager : areaManagerMap.entrySet()) {
			for (LocalDate date : areaManager.getValue().getDayManagerDates()) {
				addRuleBasedDayReservationManager(areaManager.getValue().getDayReservationManager(date));
			}
		}
	}
	
	private RuleBasedDayReservationStateHolder getDayReservationManager(LocalDateTime dateTime) {
		// The day is chosen by DateTimeUtils.getEffectiveDate with the argument 4 rather than
		// taken straight from the date-time.
		return getDayReservationManager(DateTimeUtils.getEffectiveDate(dateTime, 4));
	}

	public RuleBasedDayReservationStateHolder getDayReservationManager(final LocalDate date) {
		// A missing date gets a new holder with a 30-minute increment, so this never returns null.
		if (!venueDayManagerMap.containsKey(date)) {
			venueDayManagerMap.put(date, new RuleBasedDayReservationStateHolder(date, 30));
		}
		return venueDayManagerMap.get(date);
	}
	
	public VisitState getReservationState(final LocalDateTime dateTime) {
		RuleBasedDayReservationStateHolder manager = getDayReservationManager(dateTime);
		return manager.getVisitState(dateTime);
	}
	
	public void addRuleBasedDayReservationManager(final AreaVisitManager.RuleBasedDayReservationManager visitManager) {
		RuleBasedDayReservationStateHolder manager = getDayReservationManager(visitManager.getDate());
		manager.add(visitManager);
	}
	
	/**
	 * The holder is its own read-write lock, and add takes its write lock around the merge.
	 */
	protected class RuleBasedDayReservationStateHolder extends ReentrantReadWriteLock {

		private static final long serialVersionUID = -2457812430123841626L;
		
		private final int increment;
		private final int allocableSlots;
		private final VisitState[] stateArray;
		
		public RuleBasedDayReservationStateHolder(LocalDate date, int increment) {
			this.increment = increment;
			// With an increment of 30 this gives 1440/30 = 48 slots.
			this.allocableSlots = DateTimeConstants.MINUTES_PER_DAY/increment;
			this.stateArray = new VisitState[allocableSlots];
		}

		// Merges the area's slot states into this day's states; slots with several states become composites.
		protected void add(AreaVisitManager.RuleBasedDayReservationManager areaState) {
			try {
				writeLock().lock();
				for (int i=0; i<stateArray.length; i++) {
					List<VisitState> list = new LinkedList<VisitState>();
					if (stateArray[i] != null) {
						list.add(stateArray[i]);
					}
					if (areaState.getVisitState(i) != null) {
						list.add(areaState.getVisitState(i));
					}
					// Slots empty on both sides stay null, and each further add wraps an existing
					// state in a new composite.
					if (list.size() > 0) {
						if (list.size() > 1) {
							stateArray[i] = new VisitState.CompositeState(list);
						} else {
							stateArray[i] = list.get(0);
						}
					}
				}
			} finally {
				writeLock().unlock();
			}
		}

		public VisitState getVisitState(LocalDateTime localDateTime) {
			return getVisitState(localDateTimeToIndex(localDateTime));
		}

		public VisitState getVisitState(int index) {
			VisitState state = stateArray[index];
			// An empty slot gets a new MutableState that is stored back, so later reads return the
			// same object.
			if (state == null) {
				state = new VisitState.MutableState();
				stateArray[index] = state;
			}
			return state;
		}

		private int localDateTimeToIndex(LocalDateTime start) {
			// If getMinuteOfDay gives 585 and the increment is 30, the index is 585/30 = 19.
			return DateTimeUtils.getMinuteOfDay(start)/increment;
		}
	}
}

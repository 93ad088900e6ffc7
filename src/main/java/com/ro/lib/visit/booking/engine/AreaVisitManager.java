package com.ro.lib.visit.booking.engine;

import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.DateTimeUtils;
import com.ro.lib.util.ListUtils;
import com.ro.lib.util.ReserveOutException;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.rule.ClosingRuleEntity;
import com.ro.lib.visit.entity.rule.ConditionRuleEntity;
import com.ro.lib.visit.entity.rule.PropertyRuleEntity;
import com.ro.lib.visit.entity.rule.ReservationBlockedRuleEntity;
import com.ro.lib.visit.entity.rule.RuleEvaluator;
import com.ro.lib.visit.entity.rule.StateRuleEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTimeConstants;
import org.joda.time.Duration;
import org.joda.time.Hours;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/************************************************************************************************************************
 *
 *  AreaVisitManager contains the reservation state of a particular Area.
 *  It keeps a separate day manager for each effective date and does not remove previous dates.
 *  Since in a restaurant, due to late closings, there can be an overlap of two
 *  dates along with visits towards late states in previous dates, we make this setup.
 *
 * *******************************************************************************************************************
 */
public class AreaVisitManager {
	private final List<ClosingRuleEntity> areaClosingRules = new ArrayList<>();

	private final List<ReservationBlockedRuleEntity> areaReservationBlockedRules = new ArrayList<>();
	private final List<StateRuleEntity> areaStateRules = new ArrayList<>();
	private final List<PropertyRuleEntity> areaPropertyRules = new ArrayList<>();
	private final List<ConditionRuleEntity> areaConditionRules = new ArrayList<>();

	private final Map<LocalDate, RuleBasedDayReservationManager> dayManagerMap = new ConcurrentHashMap<LocalDate, RuleBasedDayReservationManager>();
	private final RuleEvaluator ruleEvaluator = new RuleEvaluator();

	private final AreaEntity area;

	public AreaVisitManager(AreaEntity area) {
		super();
		this.area = area;
	}

	public Set<LocalDate> getDayManagerDates() {
		return this.dayManagerMap.keySet();
	}

	public synchronized void addRule(VisitRuleEntity rule) {
		if (rule instanceof ClosingRuleEntity) {
			this.areaClosingRules.add((ClosingRuleEntity) rule);

		} else if (rule instanceof ReservationBlockedRuleEntity) {
			this.areaReservationBlockedRules.add((ReservationBlockedRuleEntity) rule);
		}

		else if (rule instanceof PropertyRuleEntity) {
			this.areaPropertyRules.add((PropertyRuleEntity) rule);
		} else if (rule instanceof StateRuleEntity) {
			this.areaStateRules.add((StateRuleEntity) rule);

		} else if (rule instanceof ConditionRuleEntity) {
			this.areaConditionRules.add((ConditionRuleEntity) rule);
		}
	}

	/**
	 * These filtered lists read the rule lists without the lock that addRule takes.
	 */
	protected List<ClosingRuleEntity> getClosingRules(final LocalDateTime localDateTime) {
		return ListUtils.qualifiedList(areaClosingRules, new ListUtils.ListElementQualifier<ClosingRuleEntity>() {
			@Override
			public boolean qualify(ClosingRuleEntity element) {
				return element.isApplicable(localDateTime);
			}
		});
	}

	protected List<ReservationBlockedRuleEntity> getReservationBlockedRules(final LocalDateTime localDateTime) {
		return ListUtils.qualifiedList(areaReservationBlockedRules, new ListUtils.ListElementQualifier<ReservationBlockedRuleEntity>() {
			@Override
			public boolean qualify(ReservationBlockedRuleEntity element) {
				return element.isApplicable(localDateTime);
			}
		});
	}

	protected List<PropertyRuleEntity> getPropertyRules(final LocalDateTime localDateTime) {
		return ListUtils.qualifiedList(areaPropertyRules, new ListUtils.ListElementQualifier<PropertyRuleEntity>() {
			@Override
			public boolean qualify(PropertyRuleEntity element) {
				return element.isApplicable(localDateTime);
			}
		});
	}

	protected List<ConditionRuleEntity> getConditionRules(final LocalDateTime localDateTime) {
		return ListUtils.qualifiedList(areaConditionRules, new ListUtils.ListElementQualifier<ConditionRuleEntity>() {
			@Override
			public boolean qualify(ConditionRuleEntity element) {
				return element.isApplicable(localDateTime);
			}
		});
	}

	/**
	 * When several state rules apply, only the first one by evaluation order is kept for each category;
	 * categories follow HashMap iteration order.
	 */
	protected List<StateRuleEntity> getStateRules(final LocalDateTime localDateTime) {
		List<StateRuleEntity> applicableRules = new ArrayList<>();
		for (StateRuleEntity rule : this.areaStateRules) {
			if (rule.isApplicable(localDateTime))
				applicableRules.add(rule);
		}
		if (applicableRules.size() > 1) {
			Map<String, List<StateRuleEntity>> categoryMap = new HashMap<String, List<StateRuleEntity>>();
			for (StateRuleEntity rule : applicableRules) {
				if (!categoryMap.containsKey(rule.getCategory()))
					categoryMap.put(rule.getCategory(), new ArrayList<StateRuleEntity>());

				categoryMap.get(rule.getCategory()).add(rule);
			}

			applicableRules.clear();
			for (String category : categoryMap.keySet()) {
				Collections.sort(categoryMap.get(category));
				applicableRules.add(categoryMap.get(category).get(0));
			}
		}

		return applicableRules;
	}

	protected AreaAvailabilityResult availability(BookingQuery query, VisitEntity existing, GuestEntity guest, VenueStateHolder venueOverAllState) {
		// An existing visit on another day is dropped, so rules never count its covers against
		// this query's day.
		if (existing != null && !DateTimeUtils.isSameDay(existing.getArrival(), query.getArrival())) {
			existing = null;
		}
		// Call appropriate Map & pass on the calulation to that manager
		RuleBasedDayReservationManager manager = getDayReservationManager(DateTimeUtils.getEffectiveDate(query.getArrival(), 4));
		return manager.availability(query, existing, guest, venueOverAllState);
	}

	protected void add(VisitEntity visit) {
		// Actual arrival takes precedence over booked arrival, and the result is rounded to 30
		// minutes before the effective date is picked, so that add and the slot indices line up.
		LocalDateTime arrival = visit.getActualArrival() != null ? visit.getActualArrival() : visit.getArrival();
		arrival = DateTimeUtils.getRoundedDateTime(arrival, 30);
		RuleBasedDayReservationManager manager = this.getDayReservationManager(arrival);
		if (manager != null)
			manager.add(visit);
	}

	private RuleBasedDayReservationManager getDayReservationManager(LocalDateTime localDateTime) {

		return getDayReservationManager(DateTimeUtils.getEffectiveDate(localDateTime, 4));
	}

	/**
	 * Managers are created lazily and kept for good. Two threads racing on a new date may each
	 * create a manager, but only the first one put is kept and returned to both.
	 */
	public RuleBasedDayReservationManager getDayReservationManager(LocalDate date) {
		if (!dayManagerMap.containsKey(date))
			this.dayManagerMap.putIfAbsent(date, new RuleBasedDayReservationManager(this.area, date, 30));
		return dayManagerMap.get(date);
	}

	public VisitState getReservationState(LocalDateTime localDateTime) {
		RuleBasedDayReservationManager manager = this.getDayReservationManager(localDateTime);
		return manager.getVisitState(localDateTime);
	}

	/**
	 * *******************************************************************************************************************
	 * 
	 * 
	 * This class divides the entire day into slots of the given increment. The Bookings/Arrivals are added to the
	 * slots to register covers so that availability checks only need to look at the slots of the requested visit.
	 * 
	 * *******************************************************************************************************************
	 * 
	 * 
	 */
	protected class RuleBasedDayReservationManager extends ReentrantReadWriteLock {
		private static final long serialVersionUID = -2457812430123841626L;

		private final AreaEntity area;
		private final LocalDate date;
		private final int increment;
		private final int allocableSlots;
		private final VisitState[] stateArray;

		public RuleBasedDayReservationManager(AreaEntity area, LocalDate date, int increment) {
			super();
			this.area = area;
			this.date = date;
			this.increment = increment;
			// 1440 minutes per day; an increment of 30 gives 48 slots, indices 0 to 47.
			this.allocableSlots = DateTimeConstants.MINUTES_PER_DAY / increment;
			this.stateArray = new VisitState[this.allocableSlots];
		}

		public AreaEntity getArea() {
			return area;
		}

		public LocalDate getDate() {
			return date;
		}

		protected void add(VisitEntity visit) {
			try {
				writeLock().lock();
				// register the needed slot except the exit

				LocalDateTime arrival = visit.getActualArrival() != null ? visit.getActualArrival() : visit.getArrival();
				arrival = DateTimeUtils.getRoundedDateTime(arrival, 30);

				LocalDateTime dept = (visit.getActualDeparture() != null) ? visit.getActualDeparture() : visit.getDeparture();

				// In case of a previous visit which might be half part of
				// earlier or later day , the departure time for this day will have
				// to be calculated relatively to the arrival
				// This is needed to actually put the reservations on slots
				if (dept.isBefore(arrival)) {
					// Here the departure is earlier than the rounded arrival, so it is rebuilt as
					// arrival plus the whole hours between arrival and the scheduled departure;
					// the absolute value keeps the span positive, and minutes beyond whole hours
					// are dropped before rounding.
					dept = arrival.plusHours(Math.abs(Hours.hoursBetween(arrival, visit.getDeparture()).getHours()));
				}

				dept = DateTimeUtils.getRoundedDateTime(dept, 30);

				// A visit that is zero length after rounding gets no slots, so it adds no covers
				// and no arrival counts.
				int[] stateIndices = getReservationSlotIndices(arrival, dept);
				if (stateIndices.length > 0) {
					// Only the first slot records the arrival, while every slot in the span counts
					// the covers and the group.
					VisitState state = getVisitState(stateIndices[0]);
					// Actual covers take precedence over booked covers whenever they are set.
					state.setJustArrivedCovers(state.getJustArrivedCovers() + (visit.getActualCovers() != null ? visit.getActualCovers() : visit.getCovers()));
					state.setJustArrivedGroups(state.getJustArrivedGroups() + 1);

				}
				for (int i = 0; i < stateIndices.length; i++) {
					int stateIndex = stateIndices[i];
					VisitState state = getVisitState(stateIndex);
					state.setCovers(state.getCovers() + (visit.getActualCovers() != null ? visit.getActualCovers() : visit.getCovers()));
					state.setGroups(state.getGroups() + 1);

				}
			} finally {
				writeLock().unlock();
			}
		}

		@SuppressWarnings("deprecation")
		protected AreaAvailabilityResult availability(BookingQuery query, VisitEntity existing, GuestEntity guest, VenueStateHolder venueStateHolder) {

			try {
				// All slot reads happen under the read lock, but getVisitState can still store a
				// new MutableState into an empty slot while holding only this lock.
				readLock().lock();
				VenueStateHolder.RuleBasedDayReservationStateHolder venueBasedState = venueStateHolder.getDayReservationManager(this.getDate());

				LocalDateTime arrival = DateTimeUtils.getRoundedDateTime(query.getArrival(), 30);
				LocalDateTime dept = DateTimeUtils.getRoundedDateTime(query.getDeparture(), 30);

				// FOR PROMOTION
				LocalDateTime promotionStartDateTime = null;
				LocalDateTime promotionEndDateTime = null;
				if (query.getPromotion() != null) {

					// Promotion with start time exists,
					if (query.getPromotion().getStartTime() != null) {

						promotionStartDateTime = new LocalDateTime(query.getArrival().withTime(query.getPromotion().getStartTime().getHourOfDay(), query.getPromotion().getStartTime().getMinuteOfHour(), 0, 0));
						// A window that runs past midnight began the day before for an arrival after
						// midnight, up to the promotion end.
						LocalTime promotionEndTime = query.getPromotion().getEndTime();
						if (promotionEndTime != null && promotionEndTime.isBefore(query.getPromotion().getStartTime()) && !query.getArrival().toLocalTime().isAfter(promotionEndTime))
							promotionStartDateTime = promotionStartDateTime.minusDays(1);
						// An arrival earlier than the promotion start fails the promotion.
						if (promotionStartDateTime != null && !query.getArrival().isEqual(promotionStartDateTime) && !query.getArrival().isAfter(promotionStartDateTime))
							return new AreaAvailabilityResult(AreaAvailabilityStatus.CLOSED, "can't get the promotion");
					}
					// Promotion with exit time exists,
					if (query.getPromotion().getEndTime() != null) {
						promotionEndDateTime = new LocalDateTime(query.getArrival().withTime(query.getPromotion().getEndTime().getHourOfDay(), query.getPromotion().getEndTime().getMinuteOfHour(), 0, 0));
						if (promotionEndDateTime != null) {
							// An end time before the start time means the promotion window runs
							// past midnight, so the end moves to the next day.
							if (promotionStartDateTime != null && promotionEndDateTime.isBefore(promotionStartDateTime))
								promotionEndDateTime = promotionEndDateTime.plusDays(1);

							// Arrival exactly at the promotion end is still accepted.
							if (!query.getArrival().isEqual(promotionEndDateTime) && !query.getArrival().isBefore(promotionEndDateTime))
								return new AreaAvailabilityResult(AreaAvailabilityStatus.CLOSED, "can't get the promotion");
						}
					}

				}

				// CHECKs Area Closing Rules , if not closed
				List<ClosingRuleEntity> closingRules = getClosingRules(query.getArrival());

				// Only the message of the first closing rule that applies is returned; the checks
				// run in order: closing rules, then blocking rules, opening hours, condition
				// rules, property rules, and finally state rules for each slot.
				if (closingRules.size() > 0) {
					return new AreaAvailabilityResult(AreaAvailabilityStatus.CLOSED, closingRules.get(0).getMessage());
				} else {

					// CHECK Reservation Blocked Rules , if not block rules exist for the requested query
					List<ReservationBlockedRuleEntity> blockingRules = getReservationBlockedRules(query.getArrival());

					if (blockingRules.size() > 0) {
						return new AreaAvailabilityResult(AreaAvailabilityStatus.RESERVATION_BLOCKED, blockingRules.get(0).getMessage());
					} else {

						if (!this.isOperatingOutlet(query.getArrival().toLocalTime()))
							return new AreaAvailabilityResult(AreaAvailabilityStatus.CLOSED, "The Restaurant is " + "Closed at the requested time.");

						int stateIndex = localDateTimeToIndex(arrival);
						VisitState venueState = new VisitState.ImmutableState(venueBasedState.getVisitState(stateIndex));
						VisitState areaState = new VisitState.ImmutableState(this.getVisitState(stateIndex));

						// getting condition rules for the booking arrival
						for (ConditionRuleEntity conditionRule : getConditionRules(arrival)) {
							if (!ruleEvaluator.evaluate(conditionRule, query, existing, guest, areaState, venueState)) {
								return new AreaAvailabilityResult(AreaAvailabilityStatus.CONDITION, conditionRule.getMessage());
							}
						}

						// This re-reads the same slot as above, because arrival has not changed.
						stateIndex = localDateTimeToIndex(arrival);
						venueState = new VisitState.ImmutableState(venueBasedState.getVisitState(stateIndex));
						areaState = new VisitState.ImmutableState(this.getVisitState(stateIndex));

						for (PropertyRuleEntity propertyRule : getPropertyRules(arrival)) {
							if (!ruleEvaluator.evaluate(propertyRule, query, existing, guest, areaState, venueState)) {
								return new AreaAvailabilityResult(AreaAvailabilityStatus.MAX_CAPACITY, propertyRule.getMessage());
							}
						}

						// Slots covered by the requested visit
						int[] stateIndices = getReservationSlotIndices(arrival, dept);
						// test for conditions at arrival and at each of the slot times
						for (int i = 0; i < stateIndices.length; i++) {
							int slotIndex = stateIndices[i];
							LocalDateTime current = indexToLocalDateTime(slotIndex);
							areaState = new VisitState.ImmutableState(this.getVisitState(slotIndex));
							venueState = new VisitState.ImmutableState(venueBasedState.getVisitState(slotIndex));

							// Sanitize the visit to guarantee applicable rules for the state point
							VisitEntity currentExisting = null;
							// The existing visit is passed only at the slots it occupies itself, from
							// its own arrival up to its exit slot, so its covers are taken off only there.
							if (existing != null && DateTimeUtils.isBetween(current, DateTimeUtils.getRoundedDateTime(existing.getArrival(), increment),
									DateTimeUtils.getRoundedDateTime(existing.getDeparture(), increment).minusMinutes(increment))) {
								currentExisting = existing;
							}

							// Get the applicable rules and test
							List<StateRuleEntity> stateRules = getStateRules(current);
							// If no state rule applies at the first slot, that time counts as
							// closed.
							if (i == 0 && stateRules.isEmpty())
								return new AreaAvailabilityResult(AreaAvailabilityStatus.CLOSED, "The Restaurant is " + "Closed at the requested time.");

							for (StateRuleEntity rule : stateRules) {
								if (!ruleEvaluator.evaluate(rule, query, currentExisting, guest, areaState, venueState)) {
									return new AreaAvailabilityResult(AreaAvailabilityStatus.MAX_CAPACITY, rule.getMessage());
								}
							}
						}
						return new AreaAvailabilityResult(AreaAvailabilityStatus.AVAILABLE);
					}
				}
			} finally {

				readLock().unlock();
			}
		}

		/**
		 * Only the times of day are compared, all placed on today's date. When the close time
		 * comes before the open time, the window crosses midnight and the time is also tested one
		 * day later. Returns true when either open or close time is null.
		 */
		private boolean isOperatingOutlet(LocalTime time) {
			OutletEntity outlet = area.getOutlet();
			LocalTime openTime = outlet.getOpenTime();
			LocalTime closeTime = outlet.getCloseTime();
			if (openTime != null && closeTime != null) {
				LocalDateTime dateTime = LocalDateTime.now();
				dateTime = dateTime.withTime(time.getHourOfDay(), time.getMinuteOfHour(), time.getSecondOfMinute(), time.getMillisOfSecond());
				LocalDateTime openDateTime = LocalDateTime.now();
				openDateTime = openDateTime.withTime(openTime.getHourOfDay(), openTime.getMinuteOfHour(), openTime.getSecondOfMinute(), openTime.getMillisOfSecond());
				LocalDateTime closeDateTime = LocalDateTime.now();
				closeDateTime = closeDateTime.withTime(closeTime.getHourOfDay(), closeTime.getMinuteOfHour(), closeTime.getSecondOfMinute(), closeTime.getMillisOfSecond());

				boolean inWindow = true, inWindowNextDay = false;
				if (closeDateTime.isBefore(openDateTime)) {
					closeDateTime = closeDateTime.plusDays(1);
					inWindowNextDay = true;
				}
				if (dateTime.isBefore(openDateTime) || dateTime.isAfter(closeDateTime)) {
					inWindow = false;
				}
				dateTime = dateTime.plusDays(1);
				if (!inWindowNextDay || dateTime.isBefore(openDateTime) || dateTime.isAfter(closeDateTime)) {
					inWindowNextDay = false;
				}
				if (!inWindow && !inWindowNextDay)
					return false;
			}
			return true;

		}

		private int[] getReservationSlotIndices(LocalDateTime start, LocalDateTime end) {

			if (start != null && end != null) {
				// Rounded ends that are equal give zero slots, not this exception.
				if (end.isBefore(start))
					throw new ReserveOutException("Departure time cannot be before arrival time");

				Duration duration = DateTimeUtils.getDuration(start, end);
				// Slot count is whole minutes divided by the increment, e.g. 19:00 to 21:00 is 120
				// / 30 = 4 slots; both ends are rounded to 30 first, so the loop below fills
				// exactly this many entries.
				int slotCount = (int) (duration.getMillis() / DateTimeConstants.MILLIS_PER_MINUTE) / increment;
				int[] indices = new int[slotCount];

				LocalDateTime current = new LocalDateTime(start);
				int i = 0;
				while (current.isBefore(end)) {
					// The index comes from the minute of day only, so a span that runs past
					// midnight wraps onto the early slots of this same day's array.
					indices[i++] = localDateTimeToIndex(current);
					current = current.plusMillis(DateTimeConstants.MILLIS_PER_MINUTE * increment);
				}
				return indices;
			}
			return ArrayUtils.EMPTY_INT_ARRAY;
		}

		public VisitState getVisitState(LocalDateTime localDateTime) {
			return this.getVisitState(this.localDateTimeToIndex(localDateTime));
		}

		/**
		 * Empty slots get a MutableState created on first access, so reading a slot can write to
		 * the array; the creation is synchronized, so a slot's state is never replaced.
		 */
		public synchronized VisitState getVisitState(int index) {
			VisitState state = this.stateArray[index];
			if (state == null) {
				state = new VisitState.MutableState();
				this.stateArray[index] = state;
			}
			return state;
		}

		private int localDateTimeToIndex(LocalDateTime start) {
			int minutes = DateTimeUtils.getMinuteOfDay(start);
			return minutes / increment;
		}

		/**
		 * For example, index 37 with an increment of 30 is 1110 minutes, which is 18:30 on this
		 * manager's date.
		 */
		private LocalDateTime indexToLocalDateTime(int index) {
			int hours = (index * increment) / 60;
			int mins = (index * increment) - (hours * 60);
			// Slots before 04:00 are the early hours after this manager's date.
			return date.toLocalDateTime(new LocalTime(hours, mins)).plusDays(hours < 4 ? 1 : 0);
		}
	}
}

package com.ro.lib.util;

import org.joda.time.DateTimeConstants;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

public class DateTimeUtils {

	private DateTimeUtils() {
	}

	public static boolean isSameDay(LocalDateTime a, LocalDateTime b) {
		// False when either side is null, even if both are.
		return a != null && b != null && a.toLocalDate().equals(b.toLocalDate());
	}

	/**
	 * The day a time belongs to: a time before the given hour belongs to the previous day, e.g.
	 * with 4, 02:30 on the 10th belongs to the 9th.
	 */
	public static LocalDate getEffectiveDate(LocalDateTime dateTime, int hours) {
		LocalDate date = dateTime.toLocalDate();
		// An hour of 0 keeps every time on its own calendar day.
		return dateTime.getHourOfDay() < hours ? date.minusDays(1) : date;
	}

	/**
	 * Rounds down to the start of its slot of the given minutes, e.g. 19:45 with 30 gives 19:30,
	 * so it matches the slot index getMinuteOfDay / increment.
	 */
	public static LocalDateTime getRoundedDateTime(LocalDateTime dateTime, int minutes) {
		int minuteOfDay = getMinuteOfDay(dateTime);
		// Seconds and millis are dropped; zero minutes throws ArithmeticException.
		return dateTime.withMillisOfDay(0).plusMinutes(minuteOfDay - minuteOfDay % minutes);
	}

	/**
	 * Both ends inclusive.
	 */
	public static boolean isBetween(LocalDateTime value, LocalDateTime start, LocalDateTime end) {
		return !value.isBefore(start) && !value.isAfter(end);
	}

	/**
	 * Wall-clock duration, not shifted by daylight saving changes.
	 */
	public static Duration getDuration(LocalDateTime start, LocalDateTime end) {
		// Both ends are taken in UTC, which has no daylight saving gaps, so 01:00 to 03:00 is
		// always two hours.
		return new Duration(start.toDateTime(DateTimeZone.UTC), end.toDateTime(DateTimeZone.UTC));
	}

	/**
	 * 14:45 is minute 885.
	 */
	public static int getMinuteOfDay(LocalDateTime dateTime) {
		return dateTime.getHourOfDay() * DateTimeConstants.MINUTES_PER_HOUR + dateTime.getMinuteOfHour();
	}
}

package com.ro.lib.util.temporal;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;

/**
 * When a rule applies: an optional date range (both ends inclusive), optional days of week (joda
 * DateTimeConstants values, MONDAY = 1) and an optional time of day window [startTime, endTime).
 * A window whose end is not after its start crosses midnight, and a time after midnight belongs
 * to the window started the previous day, so the date and day checks use the previous day for it.
 * Unset parts do not restrict.
 */
@Data
@NoArgsConstructor
public class TemporalRule {

	/**
	 * The index is day of week minus one, so the order must stay Monday first; the parser relies
	 * on it.
	 */
	static final String[] DAY_NAMES = { "MON", "TUE", "WED", "THU", "FRI", "SAT", "SUN" };

	private LocalDate startDate;
	private LocalDate endDate;
	/**
	 * Null or empty means every day.
	 */
	private Set<Integer> days;
	private LocalTime startTime;
	private LocalTime endTime;

	public boolean isOcurring(LocalDateTime dateTime) {
		LocalTime time = dateTime.toLocalTime();
		LocalDate day = dateTime.toLocalDate();
		// With 22:00 to 02:00, 01:00 on Tuesday counts as Monday and 12:00 is outside. Equal start
		// and end times cover the whole day.
		if (startTime != null && endTime != null && !endTime.isAfter(startTime)) {
			if (time.isBefore(endTime))
				day = day.minusDays(1);
			else if (time.isBefore(startTime))
				return false;
		} else if ((startTime != null && time.isBefore(startTime)) || (endTime != null && !time.isBefore(endTime))) {
			return false;
		}
		if ((startDate != null && day.isBefore(startDate)) || (endDate != null && day.isAfter(endDate)))
			return false;
		// Uses the shifted day, so the days set matches the evening the window began.
		return days == null || days.isEmpty() || days.contains(day.getDayOfWeek());
	}

	/**
	 * Writes only the parts that are set; days always come out Monday to Sunday whatever the set's
	 * order.
	 */
	public String toXML() {
		StringBuilder xml = new StringBuilder("<temporalRule");
		if (startDate != null)
			xml.append(" startDate=\"").append(startDate).append('"');
		if (endDate != null)
			xml.append(" endDate=\"").append(endDate).append('"');
		if (days != null && !days.isEmpty()) {
			List<String> names = new ArrayList<>();
			for (int d = DateTimeConstants.MONDAY; d <= DateTimeConstants.SUNDAY; d++) {
				if (days.contains(d))
					names.add(DAY_NAMES[d - 1]);
			}
			xml.append(" days=\"").append(StringUtils.join(names, ',')).append('"');
		}
		// HH:mm drops seconds, so 18:00:30 reads back as 18:00.
		if (startTime != null)
			xml.append(" startTime=\"").append(startTime.toString("HH:mm")).append('"');
		if (endTime != null)
			xml.append(" endTime=\"").append(endTime.toString("HH:mm")).append('"');
		return xml.append("/>").toString();
	}
}

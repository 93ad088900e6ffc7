/*
 * Applied automatically to Joda LocalTime attributes such as promotion start and end times,
 * storing a SQL Time at seconds precision.
 */
package com.ro.lib.data;

import java.sql.Time;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.LocalTime;

@Converter(autoApply = true)
public class LocalTimeConverter implements AttributeConverter<LocalTime, Time> {

	@Override
	public Time convertToDatabaseColumn(LocalTime value) {
		// Formatting as HH:mm:ss drops milliseconds, e.g. 19:30:15.250 is stored as 19:30:15.
		return value == null ? null : Time.valueOf(value.toString("HH:mm:ss"));
	}

	@Override
	public LocalTime convertToEntityAttribute(Time value) {
		return value == null ? null : LocalTime.fromDateFields(value);
	}
}

/*
 * Applied automatically to every Joda LocalDateTime attribute, such as BaseEntity's timestamps,
 * mapping it to a SQL Timestamp and back; null stays null.
 */
package com.ro.lib.data;

import java.sql.Timestamp;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.LocalDateTime;

@Converter(autoApply = true)
public class LocalDateTimeConverter implements AttributeConverter<LocalDateTime, Timestamp> {

	@Override
	public Timestamp convertToDatabaseColumn(LocalDateTime value) {
		// toDate here and fromDateFields below both read the fields in the JVM default zone.
		return value == null ? null : new Timestamp(value.toDate().getTime());
	}

	@Override
	public LocalDateTime convertToEntityAttribute(Timestamp value) {
		return value == null ? null : LocalDateTime.fromDateFields(value);
	}
}

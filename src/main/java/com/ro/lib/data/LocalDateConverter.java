/*
 * Applied automatically to every Joda LocalDate attribute, converting to and from java.sql.Date
 * with null passed through.
 */
package com.ro.lib.data;

import java.sql.Date;

import javax.persistence.AttributeConverter;
import javax.persistence.Converter;

import org.joda.time.LocalDate;

@Converter(autoApply = true)
public class LocalDateConverter implements AttributeConverter<LocalDate, Date> {

	@Override
	public Date convertToDatabaseColumn(LocalDate value) {
		// toDate takes midnight of that day in the JVM default zone.
		return value == null ? null : new Date(value.toDate().getTime());
	}

	@Override
	public LocalDate convertToEntityAttribute(Date value) {
		return value == null ? null : LocalDate.fromDateFields(value);
	}
}

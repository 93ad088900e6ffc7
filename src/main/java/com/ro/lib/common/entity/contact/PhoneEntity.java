/*
 * Maps a commondb.phone row holding a bare number and an optional country, and formats the two for
 * display.
 */
package com.ro.lib.common.entity.contact;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "phone", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class PhoneEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "phone_id")
	private Long id;

	/**
	 * Held as a Long, so any leading zeros of a dialled number cannot be kept.
	 */
	@Column(name = "phone_number")
	private Long number;

	/**
	 * No cascade, so saving a phone never saves its country.
	 */
	@ManyToOne
	@JoinColumn(name = "country_id")
	private CountryEntity country;

	// The number as reports print it, e.g. "+442071234567"; without a country only the number.
	@Override
	public String toString() {
		if (country != null && country.getCallingCode() != null) {
			return "+" + country.getCallingCode() + number;
		}
		// Reached also when the country has no calling code; a null number prints as the text
		// "null", here and in the branch above.
		return String.valueOf(number);
	}
}

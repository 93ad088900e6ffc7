/*
 * Maps commondb.country: an assigned integer id and the calling code that PhoneEntity.toString
 * puts after the plus sign.
 */
package com.ro.lib.common.entity.contact;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

/**
 * Reference data: ids are assigned, not generated.
 */
@Entity
@Table(name = "country", catalog = "commondb")
@Data
public class CountryEntity {

	@Id
	@Column(name = "country_id")
	private Integer id;

	@Column(name = "calling_code")
	private Integer callingCode;
}

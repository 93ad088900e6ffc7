/*
 * Maps commondb.city rows to an id and the name shown for the city; IdGenerator assigns the id
 * unless one is already set.
 */
package com.ro.lib.common.entity.contact;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "city", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class CityEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "city_id")
	private Long id;

	@Column(name = "display_name")
	private String displayName;
}

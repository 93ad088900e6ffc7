package com.ro.lib.content.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * A key/value setting of a venue, e.g. key "RESPAK" holds the Respak restaurant id.
 */
@Entity
@Table(name = "property", catalog = "contentdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class PropertyEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "property_id")
	private Long id;

	/**
	 * Primitive: an unset venue id is saved as 0.
	 */
	@Column(name = "venue_id")
	private long venueId;

	// KEY and VALUE are reserved words in MariaDB
	@Column(name = "property_key")
	private String key;

	@Column(name = "property_value")
	private String value;
}

/*
 * Maps commondb.venue with only its id, which IdGenerator fills in when the entity arrives without
 * one.
 */
package com.ro.lib.common.entity.venue;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "venue", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class VenueEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "venue_id")
	private Long id;
}

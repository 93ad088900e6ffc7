/*
 * Maps an area row, a named part of an outlet, linked to its outlet through the venue_id column.
 * Equality, hashing and toString use only id and name, so none of them walks into the outlet.
 */
package com.ro.lib.outlet.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "area", catalog = "outletdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = { "id", "name" })
public class AreaEntity {

	// This id is a primitive, so an unsaved area has id 0 and equals every other unsaved area.
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "area_id")
	private long id;

	@Column(name = "name")
	private String name;

	// Hidden from JSON to break the cycle with OutletEntity.areas.
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "venue_id")
	private OutletEntity outlet;
}

/*
 * Maps a commondb.person row: a name, an owned contact record and a city id kept as a plain column
 * rather than a relation.
 */
package com.ro.lib.common.entity.person;

import com.ro.lib.common.entity.contact.ContactEntity;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "person", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = { "id", "name" })
public class PersonEntity {

	// Equality and hash code use only this id, so two unsaved persons with null ids compare equal
	// and a person's hash changes once an id is assigned.
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "person_id")
	private Long id;

	@Column(name = "name")
	private String name;

	// Cascade ALL: merging a person merges its contact and, through the contact's own cascades,
	// its phone and email.
	@OneToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "contact_id")
	private ContactEntity contact;

	// A bare id with no mapped join, so loading a person never loads a CityEntity.
	@Column(name = "city_id")
	private Long cityId;
}

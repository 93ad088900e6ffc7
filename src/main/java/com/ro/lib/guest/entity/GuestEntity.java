/*
 * Maps guestdb.guest rows linking one client to one person, with when the record was created and
 * the date the person became a guest.
 */
package com.ro.lib.guest.entity;

import com.ro.lib.common.entity.person.PersonEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;

/**
 * A person as the guest of one client.
 */
@Entity
@Table(name = "guest", catalog = "guestdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class GuestEntity {

	/**
	 * A primitive long, so a new guest has id 0, which IdGenerator replaces.
	 */
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "guest_id")
	private long id;

	@Column(name = "client_id")
	private long clientId;

	/**
	 * The writable column for the link; the relation below reuses person_id read-only, so set this
	 * id to change the person.
	 */
	@Column(name = "person_id")
	private Long personId;

	/**
	 * Not insertable or updatable: assigning a different PersonEntity here leaves the stored
	 * person_id unchanged.
	 */
	@ManyToOne
	@JoinColumn(name = "person_id", insertable = false, updatable = false)
	private PersonEntity person;

	@Column(name = "create_timestamp")
	private LocalDateTime createTimestamp;

	@Column(name = "guest_since")
	private LocalDate guestSince;
}

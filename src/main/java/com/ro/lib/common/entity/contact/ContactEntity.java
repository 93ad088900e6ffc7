/*
 * Maps a commondb.contact row that points at one default phone and one default email through
 * foreign-key columns.
 */
package com.ro.lib.common.entity.contact;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * A person's contact details; either default may be null.
 */
@Entity
@Table(name = "contact", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class ContactEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "contact_id")
	private Long id;

	/**
	 * CascadeType.ALL makes persisting or merging a contact also persist or merge its phone, so a
	 * new PhoneEntity needs no separate save.
	 */
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "default_phone_id")
	private PhoneEntity defaultPhone;

	/**
	 * Same cascade for the email; being many-to-one, several contacts may point at one email row.
	 */
	@ManyToOne(cascade = CascadeType.ALL)
	@JoinColumn(name = "default_email_id")
	private EmailEntity defaultEmail;
}

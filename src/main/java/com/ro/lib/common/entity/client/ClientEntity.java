/*
 * Maps one commondb.client row: a generated id plus eight independent text attribute columns, with
 * Lombok supplying accessors, equals, hashCode and toString.
 */
package com.ro.lib.common.entity.client;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * A client owning venues. The eight attributes are client-defined captions shown in reports.
 */
@Entity
@Table(name = "client", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class ClientEntity {

	/**
	 * A primitive long, so a new client starts with id 0; IdGenerator treats 0 as unset and
	 * assigns a fresh IdUtils id, as happens when the example merges an empty ClientEntity.
	 */
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "client_id")
	private long id;

	/**
	 * Each attribute is a separate String that may be null; nothing here ties one to another.
	 */
	@Column(name = "attribute1")
	private String attribute1;

	@Column(name = "attribute2")
	private String attribute2;

	@Column(name = "attribute3")
	private String attribute3;

	@Column(name = "attribute4")
	private String attribute4;

	@Column(name = "attribute5")
	private String attribute5;

	@Column(name = "attribute6")
	private String attribute6;

	@Column(name = "attribute7")
	private String attribute7;

	@Column(name = "attribute8")
	private String attribute8;
}

/*
 * Maps a row of visitdb.visit_referrer, which holds a generated id with a referrer string and its
 * description. VisitEntity loads it through its referrer column.
 */
package com.ro.lib.visit.entity;

import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "visit_referrer", schema = "visitdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
public class VisitReferrerEntity extends BaseEntity {

	// Lombok setter
	public void setId(long id) {
		this.id = id;
	}

	// Lombok setter
	public void setReferrer(String referrer) {
		this.referrer = referrer;
	}

	// Lombok setter
	public void setReferrerDesc(String referrerDesc) {
		this.referrerDesc = referrerDesc;
	}

	/**
	 * Primitive long, so a referrer that has not been saved yet reads 0.
	 */
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "referrer_id")
	private long id;
	@Column(name = "referrer")
	private String referrer;
	@Column(name = "referrer_desc")
	private String referrerDesc;

	// Lombok getter
	public long getId() {
		return this.id;
	}

	// Lombok getter
	public String getReferrer() {
		return this.referrer;
	}

	// Lombok getter
	public String getReferrerDesc() {
		return this.referrerDesc;
	}

}

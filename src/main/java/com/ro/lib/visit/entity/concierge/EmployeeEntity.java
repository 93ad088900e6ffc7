/*
 * JPA entity for an employee of a concierge company, owning the company_id link to CompanyEntity.
 * Equality and hashing use only the id, and toString leaves out the company.
 */
package com.ro.lib.visit.entity.concierge;

import com.fasterxml.jackson.annotation.JsonIgnore;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDateTime;

/**
 * An employee of a concierge company; VisitEntity.employee refers to it.
 */
@Entity
@Table(name = "concierge_employee", schema = "visitdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = { "id", "name", "active" })
public class EmployeeEntity {

	// IdGenerator assigns this on persist, so it is null before the first save.
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "employee_id")
	private Long id;

	// Loaded lazily and left out of JSON, so serializing an employee does not pull in the company
	// or its employees list.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "company_id")
	private CompanyEntity company;

	@Column(name = "name")
	private String name;

	@Column(name = "active")
	private boolean active;

	@Column(name = "update_timestamp")
	private LocalDateTime updateTimestamp;
}

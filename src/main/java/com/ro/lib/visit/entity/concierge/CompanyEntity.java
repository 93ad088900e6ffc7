/*
 * JPA entity for a client's concierge company. Equality and hashing use only the id, and the
 * employees list is the inverse side of EmployeeEntity.company.
 */
package com.ro.lib.visit.entity.concierge;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDateTime;

/**
 * A concierge company of a client, whose employees book for guests.
 */
@Entity
@Table(name = "concierge_company", schema = "visitdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = { "id", "clientId", "name" })
public class CompanyEntity {

	// IdGenerator fills this on persist, so it is null until the company is saved.
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "company_id")
	private Long id;

	@Column(name = "client_id")
	private long clientId;

	@Column(name = "name")
	private String name;

	@Column(name = "update_timestamp")
	private LocalDateTime updateTimestamp;

	// Because of mappedBy, EmployeeEntity.company owns the company_id column, so to link an
	// employee, set the employee's company rather than only adding to this list.
	@OneToMany(mappedBy = "company")
	private List<EmployeeEntity> employees;
}

package com.ro.lib.common.entity.client;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * A visit attribute a venue defines; its comment code names the visit comments it accepts.
 * Linked to its venue through OutletEntity.allVisitAttributes (column venue_id).
 */
@Entity
@Table(name = "visit_attribute", catalog = "commondb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class VisitAttribute {

	/**
	 * Null until the first save, when IdGenerator assigns a new IdUtils id.
	 */
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "visit_attribute_id")
	private Long id;

	@Column(name = "comment_code")
	private String commentCode;
}

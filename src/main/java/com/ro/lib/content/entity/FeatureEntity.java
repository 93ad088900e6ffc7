/*
 * Maps contentdb.feature with only an id, which IdGenerator assigns unless one is already set; it
 * lives in contentdb, not commondb.
 */
package com.ro.lib.content.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

@Entity
@Table(name = "feature", catalog = "contentdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class FeatureEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "feature_id")
	private Long id;
}

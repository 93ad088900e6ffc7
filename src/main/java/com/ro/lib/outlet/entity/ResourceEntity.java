/*
 * Maps a resource row with its generated id and name. Lombok's @Data compares both fields, and
 * that comparison decides which entries the repository's sets keep apart.
 */
package com.ro.lib.outlet.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * A table or other seat unit that visits are assigned to.
 */
@Entity
@Table(name = "resource", catalog = "outletdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class ResourceEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "resource_id")
	private Long id;

	@Column(name = "name")
	private String name;
}

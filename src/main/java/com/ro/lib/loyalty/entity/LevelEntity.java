/*
 * Maps loyaltydb.level: a named level belonging to one loyalty program, with an id IdGenerator
 * assigns unless one is preset.
 */
package com.ro.lib.loyalty.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;

/**
 * A level of a program; ReserveOut names its levels after cities.
 */
@Entity
@Table(name = "level", catalog = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Getter
@Setter
public class LevelEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "level_id")
	private Long id;

	/**
	 * Many levels may point at one program; no cascade, so saving a level never saves its program.
	 */
	@ManyToOne
	@JoinColumn(name = "program_id")
	private ProgramEntity program;

	@Column(name = "name")
	private String name;
}

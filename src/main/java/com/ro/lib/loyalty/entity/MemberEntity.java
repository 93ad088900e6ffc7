/*
 * Maps a row of the loyalty member table: one person's enrollment in one program, with a level, an
 * active flag and the date it began. Ids come from the shared IdGenerator strategy, and Lombok
 * adds only getters and setters.
 */
package com.ro.lib.loyalty.entity;

import com.ro.lib.common.entity.person.PersonEntity;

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
import org.joda.time.LocalDate;

@Entity
@Table(name = "member", catalog = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Getter
@Setter
public class MemberEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "member_id")
	private Long id;

	/**
	 * Many members can point at one program; MemberRepository finds a member by program id and
	 * person through this association.
	 */
	@ManyToOne
	@JoinColumn(name = "program_id")
	private ProgramEntity program;

	@ManyToOne
	@JoinColumn(name = "person_id")
	private PersonEntity person;

	@ManyToOne
	@JoinColumn(name = "level_id")
	private LevelEntity level;

	@Column(name = "active")
	private boolean active;

	@Column(name = "since")
	private LocalDate since;
}

/*
 * Maps one row of visitdb.question: the question text, the venue type it applies to, its answers
 * and timestamps. Loading a question also loads all its answers, and each answer eagerly loads its
 * question back, so the two mappings reference each other. Cascade ALL carries persist, merge,
 * remove and refresh from a question to each answer in answerSet.
 */
package com.ro.lib.visit.entity.review;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ro.lib.common.domain.venue.VenueType;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;

/**
 * Equality, hashCode and toString leave out answerSet: each answer's own include its question,
 * so both sides would recurse.
 */
@Entity
@Table(name = "question", schema = "visitdb")
@NamedQueries({
		// Selects every question with no filter or order.
		@NamedQuery(name = "QuestionEntity.findAll", query = "SELECT q FROM QuestionEntity q") })
@Data
@EqualsAndHashCode(exclude = "answerSet")
@ToString(exclude = "answerSet")
@NoArgsConstructor
public class QuestionEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	// The database assigns the id on insert, so questionId stays null until the entity is
	// persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "question_id")
	private Integer questionId;

	@Column(name = "question_text")
	private String questionText;

	// Stored as the enum constant's name, so renaming a VenueType constant leaves existing rows
	// unreadable.
	@Column(name = "type")
	@Enumerated(value = EnumType.STRING)
	private VenueType venueType;

	// This is the inverse side: answer.question_id is set through AnswerEntity.questionId, so
	// changing this list alone does not link an answer. As a back reference, the list is omitted
	// from a question's JSON.
	@JsonBackReference
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "questionId", fetch = FetchType.EAGER)
	@Fetch(FetchMode.JOIN)
	private List<AnswerEntity> answerSet;

	// Hidden from JSON; nothing here sets either timestamp.
	@JsonIgnore
	@Column(name = "create_timestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date createTimestamp;

	@JsonIgnore
	@Column(name = "update_timestamp")
	@Temporal(TemporalType.TIMESTAMP)
	private Date updateTimestamp;

}

/*
 * Maps one row of visitdb.answer: the text given to one question within a review, plus create and
 * update timestamps. The review loads lazily, while the question loads eagerly through a join, so
 * reading an answer always brings its question with it. For JSON, the question is written as the
 * managed side and the review is skipped as a back reference.
 */
package com.ro.lib.visit.entity.review;

import com.fasterxml.jackson.annotation.JsonBackReference;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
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
 * Equality and hashCode cover every field but the lazy review, including the eager question.
 */
@Entity
@Table(name = "answer", schema = "visitdb")
@NamedQueries({
		// Selects every answer with no filter or order.
		@NamedQuery(name = "AnswerEntity.findAll", query = "SELECT a FROM AnswerEntity a") })
@Data
@EqualsAndHashCode(exclude = "review")
@ToString(exclude = "review")
@NoArgsConstructor
public class AnswerEntity implements Serializable {

	private static final long serialVersionUID = 1L;
	// The database assigns the id on insert, so answerId stays null until the entity is persisted.
	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	@Basic(optional = false)
	@Column(name = "answer_id")
	private Long answerId;

	@Column(name = "question_answer")
	private String questionAnswer;

	// As a back reference, review is left out whenever an answer is written to JSON.
	@JsonBackReference
	@JoinColumn(name = "review_id", referencedColumnName = "review_id")
	@ManyToOne(fetch = FetchType.LAZY)
	private ReviewEntity review;

	// Holds the whole QuestionEntity, not an id. It is the managed side paired with
	// QuestionEntity.answerSet, so the question appears in JSON without its answers.
	@JsonManagedReference
	@JoinColumn(name = "question_id", referencedColumnName = "question_id")
	@ManyToOne(fetch = FetchType.EAGER)
	@Fetch(FetchMode.JOIN)
	private QuestionEntity questionId;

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

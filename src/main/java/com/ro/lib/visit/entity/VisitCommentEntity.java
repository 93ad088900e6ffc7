package com.ro.lib.visit.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.ro.lib.data.BaseEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

/**
 * A coded comment on a visit. A null, empty or COMMENT code is the free-text comment.
 */
@Entity
@Table(name = "visit_comment", schema = "visitdb")
@Getter
@Setter
@EqualsAndHashCode(of = "id", callSuper = false)
@ToString(of = { "id", "code", "comment" })
public class VisitCommentEntity extends BaseEntity {

	// Assigned: creators set IdUtils.newID(), and Hibernate then finds a new comment added to a
	// stored visit transient, which a generated id would make it take for detached.
	@Id
	@Column(name = "comment_id")
	private long id;

	// Kept out of JSON so a visit's comments do not serialize the visit again.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "visit_id")
	private VisitEntity visit;

	// setComment matches this code exactly, case included, against VisitCode names.
	@Column(name = "code")
	private String code;

	@Column(name = "comment")
	private String comment;

	// Holds the request's person id, or the creator for the reference comment.
	@Column(name = "created_by")
	private Long createdBy;
}

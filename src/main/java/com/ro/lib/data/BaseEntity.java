/*
 * Mapped superclass adding create and update timestamp columns to subclass tables; equality
 * compares only these two timestamps, not subclass fields.
 */
package com.ro.lib.data;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

import org.joda.time.LocalDateTime;

/**
 * Shared create/update timestamps. Subclasses declare their own ids.
 */
@MappedSuperclass
@Getter
@Setter
@EqualsAndHashCode
public class BaseEntity {

	@Column(name = "create_timestamp")
	protected LocalDateTime createTimestamp;

	@Column(name = "update_timestamp")
	protected LocalDateTime updateTimestamp;
}

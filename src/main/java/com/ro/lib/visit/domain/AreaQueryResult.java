package com.ro.lib.visit.domain;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;

import org.joda.time.LocalDateTime;

/**
 * One area's answer to an availability query; next and previous are the nearest free times when
 * the area is not available.
 */
@Data
@AllArgsConstructor
public class AreaQueryResult implements Serializable {

	private static final long serialVersionUID = 1L;

	private long areaId;
	/**
	 * RestaurantBookingEngine sets this to true for every area it answers.
	 */
	private boolean active;
	private AreaQueryResultStatus status;
	private String message;
	private LocalDateTime next;
	private LocalDateTime previous;
}

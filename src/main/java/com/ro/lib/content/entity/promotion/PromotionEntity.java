package com.ro.lib.content.entity.promotion;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalTime;

/**
 * A promotion bookable between startTime and endTime of day; an end before the start runs past
 * midnight. Either time may be null.
 */
@Entity
@Table(name = "promotion", catalog = "contentdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class PromotionEntity implements Serializable {

	/**
	 * Change this when the serialized form changes incompatibly.
	 */
	private static final long serialVersionUID = 1L;

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "promotion_id")
	private Long id;

	@Column(name = "title")
	private String title;

	/**
	 * Once stored, only whole seconds survive, because LocalTimeConverter formats HH:mm:ss.
	 */
	@Column(name = "start_time")
	private LocalTime startTime;

	@Column(name = "end_time")
	private LocalTime endTime;
}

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
 * Something a member does that the program rewards. Event-driven actions are named after the
 * event's simple class name.
 */
@Entity
@Table(name = "action", catalog = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Getter
@Setter
public class ActionEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "action_id")
	private Long id;

	/**
	 * No cascade: the program must already be saved when the action is.
	 */
	@ManyToOne
	@JoinColumn(name = "program_id")
	private ProgramEntity program;

	/**
	 * For event actions this must equal the event's simple class name, so renaming an event class
	 * breaks the match.
	 */
	@Column(name = "name")
	private String name;

	// Vouchers issued per unit of quantity recorded.
	@Column(name = "voucher_count")
	private int voucherCount;
}

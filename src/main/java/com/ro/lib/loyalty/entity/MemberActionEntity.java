/*
 * Maps loyaltydb.member_action: one occurrence of an action by a member, with its source id,
 * quantity, reference, extra data and creation time, plus the vouchers it issued. The voucher side
 * is owned by MemberVoucherEntity.memberAction and every operation cascades to it.
 */
package com.ro.lib.loyalty.entity;

import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Getter;
import lombok.Setter;

import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDateTime;

/**
 * One recorded action of a member, with the vouchers it issued.
 */
@Entity
@Table(name = "member_action", catalog = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Getter
@Setter
public class MemberActionEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "member_action_id")
	private Long id;

	@ManyToOne
	@JoinColumn(name = "member_id")
	private MemberEntity member;

	@ManyToOne
	@JoinColumn(name = "action_id")
	private ActionEntity action;

	@Column(name = "source_id")
	private long sourceId;

	/**
	 * A float, so fractional quantities are kept.
	 */
	@Column(name = "quantity")
	private float quantity;

	@Column(name = "reference")
	private String reference;

	// The extra map as JSON.
	@Column(name = "extra", columnDefinition = "TEXT")
	private String extra;

	@Column(name = "create_timestamp")
	private LocalDateTime createTimestamp;

	/**
	 * mappedBy makes each voucher's memberAction field hold the foreign key, so adding a voucher
	 * to this list without setting that field stores no link.
	 */
	@OneToMany(mappedBy = "memberAction", cascade = CascadeType.ALL)
	private List<MemberVoucherEntity> vouchers;
}

/*
 * Maps a voucher row: a code issued by one member action, with its creation time. LoyaltyService
 * builds these in memory and links them to the action before saving it.
 */
package com.ro.lib.loyalty.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;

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
import org.joda.time.LocalDateTime;

@Entity
@Table(name = "member_voucher", catalog = "loyaltydb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Getter
@Setter
public class MemberVoucherEntity {

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "member_voucher_id")
	private Long id;

	/**
	 * Left out of JSON so that a serialized voucher does not lead back into its member action and
	 * the action's voucher list.
	 */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "member_action_id")
	private MemberActionEntity memberAction;

	/**
	 * LoyaltyService fills this with a fresh IdUtils id written in upper-case base 36.
	 */
	@Column(name = "code")
	private String code;

	@Column(name = "create_timestamp")
	private LocalDateTime createTimestamp;
}

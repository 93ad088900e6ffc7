package com.ro.lib.marketing.entity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * The mail a client sends on an event. A row with a null client id is the default for clients
 * that have none of their own.
 */
@Entity
@Table(name = "behavior", catalog = "marketingdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
public class BehaviorEntity {

	// Stored by name, so renaming a constant orphans stored rows; the typos are kept on purpose.
	public enum BehaviorEvent {
		CACNEL_RESERVAION_EVENT,
		MODIFY_RESERVAION_EVENT,
		NEW_RESERVAION_EVENT,
		CONFIRM_RESERVAION_EVENT,
		UPCOMING_RESERVAION_EVENT,
		CLIENT_NEW_RESERVAION_EVENT,
		CLIENT_CANCEL_RESERVAION_EVENT,
		CLIENT_UPDATE_RESERVAION_EVENT,
		CLIENT_ACTION_NEW_RESERVAION_EVENT,
		CLIENT_ACTION_CANCEL_RESERVAION_EVENT,
		CLIENT_ACTION_UPDATE_RESERVAION_EVENT,
		OFFLINE_RESERVATION_EVENT,
		INVITE_A_FRIEND_EVENT,
		CLIENT_GUESTS_BIRTHDAYS_GREETING_EVENT,
		THANK_YOU_FOR_VISIT_EVENT,
		VISIT_RULE_CHANGED,
		CLIENT_NO_SHOW_CANCELATION_EVENT,
		CLIENT_HONORED_RESERVATIONS_EVENT,
		CLIENT_POS_AGGREGATED_ITEMIZED_BILL_EVENT,
		CLIENT_RANGE_STATUS_REPORT,
		CLIENT_TODAYS_EXPECTED_VISITS_EVENT,
		CLIENT_TOTAL_COVERS_ANALYSIS_EVENT
	}

	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "behavior_id")
	private long id;

	/**
	 * Null marks the default row that findOneByClientIdIsNullAndEvent returns.
	 */
	@Column(name = "client_id")
	private Long clientId;

	/**
	 * Reordering the constants is harmless, since the name and not the position is stored.
	 */
	@Column(name = "event")
	@Enumerated(EnumType.STRING)
	private BehaviorEvent event;

	/**
	 * Checked when sending; an inactive row sends no mail.
	 */
	@Column(name = "active")
	private boolean active;

	/**
	 * A null subject or text is sent as empty.
	 */
	@Column(name = "subject")
	private String subject;

	/**
	 * A TEXT column, so mail bodies are not held to a short varchar length.
	 */
	@Column(name = "text", columnDefinition = "TEXT")
	private String text;
}

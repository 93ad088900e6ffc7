package com.ro.lib.content.entity;

import com.ro.lib.common.entity.client.ClientEntity;

import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Inheritance;
import javax.persistence.InheritanceType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

import lombok.Data;

import org.hibernate.annotations.GenericGenerator;

/**
 * A listed place; venue_id is the id of the outlet it lists. Subtypes share the table and are told
 * apart by place_type.
 */
@Entity
@Table(name = "place", catalog = "contentdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Inheritance(strategy = InheritanceType.SINGLE_TABLE)
@DiscriminatorColumn(name = "place_type")
@DiscriminatorValue("PLACE")
@Data
public class PlaceEntity {

	/**
	 * Primitive long: 0 means unsaved, so IdGenerator gives a new id.
	 */
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "place_id")
	private long id;

	@Column(name = "name")
	private String name;

	// Nullable: updateOnlineReservations skips places without a venue.
	@Column(name = "venue_id")
	private Long venueId;

	// Maintained by the updateOnlineReservations native query.
	@Column(name = "online_reservations")
	private Integer onlineReservations;

	/**
	 * The client table is in commondb, so this join crosses catalogs on the same server.
	 */
	@ManyToOne
	@JoinColumn(name = "client_id")
	private ClientEntity client;
}

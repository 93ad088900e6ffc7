package com.ro.lib.outlet.entity;

import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.client.VisitAttribute;

import java.util.List;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Fetch;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalTime;

/**
 * A bookable venue of a client. Null open or close time means always open.
 */
@Entity
@Table(name = "outlet", catalog = "outletdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@Data
@EqualsAndHashCode(of = "id")
@ToString(of = { "id", "name" })
public class OutletEntity {

	// Compared by id alone, so two unsaved outlets with id 0 count as equal in a set.
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "outlet_id")
	private long id;

	@Column(name = "name")
	private String name;

	// The venue's own address, target of the client notification mails.
	@Column(name = "email")
	private String email;

	// A joda DateTimeZone id such as "Asia/Dubai".
	@Column(name = "date_time_zone")
	private String dateTimeZone;

	@ManyToOne
	@JoinColumn(name = "client_id")
	private ClientEntity client;

	@Column(name = "engine_type")
	@Enumerated(EnumType.STRING)
	private EngineType engineType;

	@Column(name = "open_time")
	private LocalTime openTime;

	@Column(name = "close_time")
	private LocalTime closeTime;

	@Column(name = "partially_offline")
	private boolean partiallyOffline;

	// Loaded with the outlet by separate selects, so both lists are usable outside a session.
	@OneToMany(fetch = FetchType.EAGER)
	@JoinColumn(name = "venue_id")
	@Fetch(FetchMode.SELECT)
	private List<VisitAttribute> allVisitAttributes;

	// Fetched eagerly like allVisitAttributes. mappedBy makes AreaEntity.outlet the owning side,
	// so an area added only to this list is not linked on save.
	@OneToMany(mappedBy = "outlet", fetch = FetchType.EAGER)
	@Fetch(FetchMode.SELECT)
	private List<AreaEntity> areas;
}

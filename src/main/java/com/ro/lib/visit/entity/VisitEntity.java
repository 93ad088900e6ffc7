/*
 * Maps a row of visitdb.visit to a Hibernate entity, and Envers records its changes, inherited
 * BaseEntity fields included. Several columns are mapped twice, once as a raw id and once as a
 * relation, and only one side of each pair is writable, so callers must set the writable side.
 * Before each insert and update, updateStatuses fills null flags with false and keeps the
 * partially-seated and waiting flags in step with status. isArrived relies on the declaration
 * order of VisitStatus, and three native SQL queries on the class report on visits or write
 * per-venue counts into contentdb.place.
 */
package com.ro.lib.visit.entity;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonManagedReference;
import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.contact.CountryEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.data.BaseEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.util.IdUtils;
import com.ro.lib.visit.entity.check.VisitCheckEntity;
import com.ro.lib.visit.entity.concierge.EmployeeEntity;
import com.ro.lib.visit.entity.review.ReviewEntity;

import java.util.List;
import java.util.Set;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedNativeQueries;
import javax.persistence.NamedNativeQuery;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.NotFound;
import org.hibernate.annotations.NotFoundAction;
import org.hibernate.envers.AuditOverride;
import org.hibernate.envers.Audited;
import org.hibernate.envers.NotAudited;
import org.hibernate.envers.RelationTargetAuditMode;
import org.joda.time.LocalDateTime;

@Entity
@Table(name = "visit", schema = "visitdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@NamedNativeQueries({
	// reservationsHistogram takes start and end dates as ?1 and ?2 and returns one total for each
	// calendar day of planned arrival, skipping null arrivals. basicVisitsStatistics takes the
	// venue as ?1 and a range as ?2 and ?3, matched on actual arrival or else planned arrival. It
	// groups by status together with whether each of the four covers and arrival columns is null,
	// so one status can split into up to 16 rows.
	@NamedNativeQuery(name = "reservationsHistogram", query = "SELECT count(*) 'total', date(arrival) 'date' FROM visitdb.visit "
			+ "where  date(arrival) between ?1 and ?2 and arrival is not null "
			+ "group by date(arrival) order by date(arrival) "),
	@NamedNativeQuery(name = "basicVisitsStatistics", query = "SELECT count(visit_id), sum(covers), sum(actual_covers), status, arrival " + "FROM visitdb.visit "
			+ " WHERE coalesce(actual_arrival, arrival) between ?2 and ?3 and venue_id = ?1 " + "GROUP BY status, actual_covers is null, covers is null, actual_arrival is null, arrival is null"),
	@NamedNativeQuery(name = "updateOnlineReservations", query = "UPDATE  contentdb.place p " + "JOIN" + " (SELECT vis.venue_id vis_venue_id, count(vis.venue_id) online_res_count "
			+ "FROM visitdb.visit vis" + "  WHERE vis.status = 'DEPARTED' and vis.source = 'RESERVEOUT'"
			+ " GROUP BY vis_venue_id) v" + " ON p.venue_id = v.vis_venue_id" + " SET p.online_reservations = online_res_count"
			+ " WHERE p.venue_id IS NOT NULL;") })
@Audited
@AuditOverride(forClass = BaseEntity.class, isAudited = true)
public class VisitEntity extends BaseEntity {

	// Stored by name because medium uses EnumType.STRING, so renaming a constant orphans rows
	// already saved with the old name, while reordering constants is harmless.
	public enum VisitMedium {
		TERMINAL,
		WEBSITE,
		FACEBOOK,
		MOBILE,
		MOBILE_SITE,
		WIDGET,
		ADMIN,
		API,
		WIDGET_MOBILE,
		WIDGET_APP,
		POS_FEED
	}

	// Also stored by name; updateOnlineReservations matches RESERVEOUT as literal text in SQL, so
	// renaming it changes what that query counts.
	public enum VisitSource {
		RESERVEOUT, PARTNER, CLIENT, RESERVEOUT_RESPAK
	}

	// Primitive long, so an entity not yet saved reads 0; equals and hashCode both use this value.
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "visit_id")
	private long id;

	// Read-only side of client_id: the column is written from clientId, so setClient alone never
	// changes the stored client. It is lazy and left out of JSON.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "client_id", insertable = false, updatable = false)
	@NotAudited
	private ClientEntity client;

	@Column(name = "client_id")
	@NotAudited
	private long clientId;

	// Read-only side of venue_id: here the column is written from the venue relation below, the
	// reverse of the client pair, so setVenueId does not change the stored row.
	@JsonIgnore
	@Column(name = "venue_id", insertable = false, updatable = false)
	@NotAudited
	private long venueId;

	// Writable side of venue_id. It is loaded eagerly, the ManyToOne default, and it is left out
	// of JSON.
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "venue_id")
	@NotAudited
	private OutletEntity venue;

	@Column(name = "area_id")
	private long areaId;

	// Stored by name, so reordering VisitStatus leaves stored rows intact but changes what
	// isArrived returns.
	@Column(name = "status")
	@Enumerated(EnumType.STRING)
	private VisitStatus status;

	@Column(name = "covers")
	private Integer covers;

	@Column(name = "actual_covers")
	private Integer actualCovers;

	@Column(name = "arrival")
	private LocalDateTime arrival;

	@Column(name = "actual_arrival")
	private LocalDateTime actualArrival;

	@Column(name = "departure")
	private LocalDateTime departure;

	@Column(name = "actual_departure")
	private LocalDateTime actualDeparture;

	// Read-only relation; person_id is written from personId, and getGuestEmail walks this
	// relation.
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "person_id", updatable = false, insertable = false)
	@NotAudited
	private PersonEntity person;

	@Column(name = "person_id")
	private Long personId;

	@Column(name = "guest_name")
	private String guestName;

	// Read-only relation; the column is written from guestPhoneCountryId.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "guest_phone_country_id", updatable = false, insertable = false)
	@NotAudited
	private CountryEntity guestPhoneCountry;

	@Column(name = "guest_phone_country_id")
	private Integer guestPhoneCountryId;

	@Column(name = "guest_phone_number")
	private Long guestPhoneNumber;

	@Column(name = "source")
	@Enumerated(EnumType.STRING)
	private VisitSource source;

	@Column(name = "medium")
	@Enumerated(EnumType.STRING)
	private VisitMedium medium;

	@Column(name = "channel")
	private String channel;

	// A referrer id with no matching visit_referrer row yields null instead of an error. It is
	// loaded with the visit, and Envers stores the reference without needing an audit table for
	// VisitReferrerEntity.
	@NotFound(action = NotFoundAction.IGNORE)
	@ManyToOne(fetch = FetchType.EAGER)
	@JoinColumn(name = "referrer")
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	private VisitReferrerEntity referrer;

	// Managed side of the JSON pair with VisitResourceEntity.visit: a visit's JSON includes its
	// resources, but the resources do not repeat the visit. Saving or deleting the visit does the
	// same to its resources.
	@JsonManagedReference
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "visit", orphanRemoval = true, fetch = FetchType.LAZY)
	private Set<VisitResourceEntity> assignedResources;

	@Column(name = "seated_resource")
	private Long seatedResource;

	// Like assignedResources, removing a comment from the list deletes its row.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "visit", orphanRemoval = true, fetch = FetchType.LAZY)
	@NotAudited
	private List<VisitCommentEntity> comments;

	@Column(name = "update_source")
	private Long updateSource;

	@Column(name = "promotion_id")
	private Long promotionId;

	@Column(name = "partially_seated")
	private Boolean partiallySeated;

	@Column(name = "waiting")
	private Boolean visitWait;

	@Column(name = "manager_touched")
	private Boolean managerTouched;

	@Column(name = "influencer_table")
	private Boolean influencerTable;

	// Joined through the reference column. Only refresh cascades, so saving the visit never saves
	// or deletes the employee.
	@JsonIgnore
	@OneToOne(cascade = { CascadeType.REFRESH })
	@JoinColumn(name = "reference")
	@Audited(targetAuditMode = RelationTargetAuditMode.NOT_AUDITED)
	private EmployeeEntity employee;

	@Column(name = "created_by")
	private Long createdBy;

	@Column(name = "updated_by")
	private Long updatedBy;

	// Persisting or deleting the visit does the same to its review, and the review is not loaded
	// until first accessed.
	@JsonIgnore
	@OneToOne(cascade = CascadeType.ALL, fetch = FetchType.LAZY)
	@JoinColumn(name = "visit_review_id")
	@NotAudited
	private ReviewEntity visitReview;

	// Unlike comments, removing a check from this list leaves its row in place; only operations on
	// the visit itself cascade.
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "visit", orphanRemoval = false, fetch = FetchType.LAZY)
	@NotAudited
	private List<VisitCheckEntity> visitChecks;

	@NotAudited
	@Column(name = "feedback_id")
	private Long feedbackId;

	// Starts at 0 for new visits, so it is null only after setTotalPrice(null) or when a null is
	// loaded from the column.
	@NotAudited
	@Column(name = "total_price")
	private Float totalPrice = 0f;

	// Declaration order matters: isArrived treats every constant from ARRIVED onward as arrived,
	// so a new constant's position decides how it is classified.
	public enum VisitStatus {
		CANCELLED, NO_SHOW, WAITING_LIST, PENDING, CONFIRMED, WRONG_NUMBER, NO_ANSWER, LATE, CC_SENT_OUT, CC_RECEIVED, READY_TABLE, WAITING, ARRIVED, PARTIALLY_ARRIVED, MANAGER_TOUCHED, PARTIALLY_SEATED, SEATED, ENTREE, DESSERT, INFLUENCER_TABLE, CHECK_PRINTED, ORDERED, SERVED, PAID, BUS_TABLE, DEPARTED, TURN_DOWN;

		public String getText() {
			// For example, PARTIALLY_SEATED becomes "partially-seated".
			return this.name().toLowerCase().replace('_', '-');
		}

	}

	public LocalDateTime getRealArrivalDateTime() {
		// Prefers the recorded arrival and falls back to the planned one, the same rule
		// basicVisitsStatistics applies with coalesce.
		return getActualArrival() == null ? getArrival() : getActualArrival();
	}

	public String getHumanReadableId() {
		return IdUtils.getHumanReadableId(id);
	}

	// This and the next single-status checks call equals on the constant, so a null status gives
	// false instead of an exception.
	public boolean isWaitingList() {
		return VisitStatus.WAITING_LIST.equals(status);
	}

	public boolean isCancelled() {
		return VisitStatus.CANCELLED.equals(status);
	}

	public boolean isNoShow() {
		return VisitStatus.NO_SHOW.equals(status);
	}

	public boolean isWrongNumber() {
		return VisitStatus.WRONG_NUMBER.equals(status);
	}

	public boolean isNoAnswer() {
		return VisitStatus.NO_ANSWER.equals(status);
	}

	// Every status declared from ARRIVED onwards counts as arrived
	public boolean isArrived() {
		// status must be non-null here, because calling ordinal on null throws a
		// NullPointerException.
		return this.status.ordinal() >= VisitStatus.ARRIVED.ordinal();
	}

	public boolean isExptected() {
		// True only for PENDING and CONFIRMED; every other status, null included, gives false.
		return VisitStatus.PENDING.equals(status) || VisitStatus.CONFIRMED.equals(status);
	}

	/**
	 * Returns the visitor's default email address.
	 * 
	 * @return the email address, or null if the visitor has none
	 */
	public String getGuestEmail() {
		// Each link in the chain is checked, so a missing person, contact or default email gives
		// null instead of an exception.
		if (person != null && person.getContact() != null && person.getContact().getDefaultEmail() != null) {
			return person.getContact().getDefaultEmail().getEmailAddress();
		}
		return null;

	}

	// Runs before every insert and update. After it runs, all four Boolean flags are non-null,
	// which the boolean columns receive.
	@PrePersist
	@PreUpdate
	public void updateStatuses() {
		if (partiallySeated == null) {
			partiallySeated = false;
		} else if (partiallySeated) {
			status = VisitStatus.PARTIALLY_SEATED;
		}

		if (visitWait == null) {
			visitWait = false;
		} else if (visitWait) {
			status = VisitStatus.WAITING;
		}

		if (managerTouched == null) {
			managerTouched = false;
		}
		if (influencerTable == null) {
			influencerTable = false;
		}

		// Reverse direction: when status was set to PARTIALLY_SEATED or WAITING directly, the
		// matching flag is raised, so flag and status agree either way.
		if (status == VisitStatus.PARTIALLY_SEATED) {
			partiallySeated = true;
			status = VisitStatus.PARTIALLY_SEATED;
		}

		if (status == VisitStatus.WAITING) {
			visitWait = true;
			status = VisitStatus.WAITING;
		}
	}

	public void prePersist() {
		// Keeps the first creation time once set and refreshes the update time on every call.
		if (createTimestamp == null) {
			createTimestamp = new LocalDateTime(System.currentTimeMillis());
		}

		updateTimestamp = new LocalDateTime(System.currentTimeMillis());
	}

	// Lombok getter
	public long getId() {
		return this.id;
	}

	// Lombok getter
	public ClientEntity getClient() {
		return this.client;
	}

	// Lombok getter
	public long getClientId() {
		return this.clientId;
	}

	// Lombok getter
	public long getVenueId() {
		return this.venueId;
	}

	// Lombok getter
	public OutletEntity getVenue() {
		return this.venue;
	}

	// Lombok getter
	public long getAreaId() {
		return this.areaId;
	}

	// Lombok getter
	public VisitStatus getStatus() {
		return this.status;
	}

	// Lombok getter
	public Integer getCovers() {
		return this.covers;
	}

	// Lombok getter
	public Integer getActualCovers() {
		return this.actualCovers;
	}

	// Lombok getter
	public LocalDateTime getArrival() {
		return this.arrival;
	}

	// Lombok getter
	public LocalDateTime getActualArrival() {
		return this.actualArrival;
	}

	// Lombok getter
	public LocalDateTime getDeparture() {
		return this.departure;
	}

	// Lombok getter
	public LocalDateTime getActualDeparture() {
		return this.actualDeparture;
	}

	// Lombok getter
	public PersonEntity getPerson() {
		return this.person;
	}

	// Lombok getter
	public Long getPersonId() {
		return this.personId;
	}

	// Lombok getter
	public String getGuestName() {
		return this.guestName;
	}

	// Lombok getter
	public CountryEntity getGuestPhoneCountry() {
		return this.guestPhoneCountry;
	}

	// Lombok getter
	public Integer getGuestPhoneCountryId() {
		return this.guestPhoneCountryId;
	}

	// Lombok getter
	public Long getGuestPhoneNumber() {
		return this.guestPhoneNumber;
	}

	// Lombok getter
	public VisitSource getSource() {
		return this.source;
	}

	// Lombok getter
	public VisitMedium getMedium() {
		return this.medium;
	}

	// Lombok getter
	public String getChannel() {
		return this.channel;
	}

	// Lombok getter
	public VisitReferrerEntity getReferrer() {
		return this.referrer;
	}

	// Lombok getter
	public Set<VisitResourceEntity> getAssignedResources() {
		return this.assignedResources;
	}

	// Lombok getter
	public Long getSeatedResource() {
		return this.seatedResource;
	}

	// Lombok getter
	public List<VisitCommentEntity> getComments() {
		return this.comments;
	}

	// Lombok getter
	public Long getUpdateSource() {
		return this.updateSource;
	}

	// Lombok getter
	public Long getPromotionId() {
		return this.promotionId;
	}

	// Lombok getter
	public Boolean getPartiallySeated() {
		return this.partiallySeated;
	}

	// Lombok getter
	public Boolean getVisitWait() {
		return this.visitWait;
	}

	// Lombok getter
	public Boolean getManagerTouched() {
		return this.managerTouched;
	}

	// Lombok getter
	public Boolean getInfluencerTable() {
		return this.influencerTable;
	}

	// Lombok getter
	public EmployeeEntity getEmployee() {
		return this.employee;
	}

	// Lombok getter
	public Long getCreatedBy() {
		return this.createdBy;
	}

	// Lombok getter
	public Long getUpdatedBy() {
		return this.updatedBy;
	}

	// Lombok getter
	public ReviewEntity getVisitReview() {
		return this.visitReview;
	}

	// Lombok getter
	public List<VisitCheckEntity> getVisitChecks() {
		return this.visitChecks;
	}

	// Lombok getter
	public Long getFeedbackId() {
		return this.feedbackId;
	}

	// Lombok getter
	public Float getTotalPrice() {
		return this.totalPrice;
	}

	// Lombok setter
	public void setId(long id) {
		this.id = id;
	}

	// Lombok setter
	public void setClient(ClientEntity client) {
		// Changes only the in-memory relation; the stored client_id comes from clientId.
		this.client = client;
	}

	// Lombok setter
	public void setClientId(long clientId) {
		this.clientId = clientId;
	}

	// Lombok setter
	public void setVenueId(long venueId) {
		this.venueId = venueId;
	}

	// Lombok setter
	public void setVenue(OutletEntity venue) {
		// This is what changes venue_id on save; the venueId field is not touched by this call.
		this.venue = venue;
	}

	// Lombok setter
	public void setAreaId(long areaId) {
		this.areaId = areaId;
	}

	// Lombok setter
	public void setStatus(VisitStatus status) {
		this.status = status;
	}

	// Lombok setter
	public void setCovers(Integer covers) {
		this.covers = covers;
	}

	// Lombok setter
	public void setActualCovers(Integer actualCovers) {
		this.actualCovers = actualCovers;
	}

	// Lombok setter
	public void setArrival(LocalDateTime arrival) {
		this.arrival = arrival;
	}

	// Lombok setter
	public void setActualArrival(LocalDateTime actualArrival) {
		this.actualArrival = actualArrival;
	}

	// Lombok setter
	public void setDeparture(LocalDateTime departure) {
		this.departure = departure;
	}

	// Lombok setter
	public void setActualDeparture(LocalDateTime actualDeparture) {
		this.actualDeparture = actualDeparture;
	}

	// Lombok setter
	public void setPerson(PersonEntity person) {
		// Does not change person_id; set personId as well so that the stored row matches.
		this.person = person;
	}

	// Lombok setter
	public void setPersonId(Long personId) {
		this.personId = personId;
	}

	// Lombok setter
	public void setGuestName(String guestName) {
		this.guestName = guestName;
	}

	// Lombok setter
	public void setGuestPhoneCountry(CountryEntity guestPhoneCountry) {
		this.guestPhoneCountry = guestPhoneCountry;
	}

	// Lombok setter
	public void setGuestPhoneCountryId(Integer guestPhoneCountryId) {
		this.guestPhoneCountryId = guestPhoneCountryId;
	}

	// Lombok setter
	public void setGuestPhoneNumber(Long guestPhoneNumber) {
		this.guestPhoneNumber = guestPhoneNumber;
	}

	// Lombok setter
	public void setSource(VisitSource source) {
		this.source = source;
	}

	// Lombok setter
	public void setMedium(VisitMedium medium) {
		this.medium = medium;
	}

	// Lombok setter
	public void setChannel(String channel) {
		this.channel = channel;
	}

	// Lombok setter
	public void setReferrer(VisitReferrerEntity referrer) {
		this.referrer = referrer;
	}

	// Lombok setter
	public void setAssignedResources(Set<VisitResourceEntity> assignedResources) {
		this.assignedResources = assignedResources;
	}

	// Lombok setter
	public void setSeatedResource(Long seatedResource) {
		this.seatedResource = seatedResource;
	}

	// Lombok setter
	public void setComments(List<VisitCommentEntity> comments) {
		this.comments = comments;
	}

	// Lombok setter
	public void setUpdateSource(Long updateSource) {
		this.updateSource = updateSource;
	}

	// Lombok setter
	public void setPromotionId(Long promotionId) {
		this.promotionId = promotionId;
	}

	// Lombok setter
	public void setPartiallySeated(Boolean partiallySeated) {
		// Setting false stops the flag from forcing PARTIALLY_SEATED on later saves, but it does
		// not change the current status.
		this.partiallySeated = partiallySeated;
	}

	// Lombok setter
	public void setVisitWait(Boolean visitWait) {
		this.visitWait = visitWait;
	}

	// Lombok setter
	public void setManagerTouched(Boolean managerTouched) {
		this.managerTouched = managerTouched;
	}

	// Lombok setter
	public void setInfluencerTable(Boolean influencerTable) {
		this.influencerTable = influencerTable;
	}

	// Lombok setter
	public void setEmployee(EmployeeEntity employee) {
		this.employee = employee;
	}

	// Lombok setter
	public void setCreatedBy(Long createdBy) {
		this.createdBy = createdBy;
	}

	// Lombok setter
	public void setUpdatedBy(Long updatedBy) {
		this.updatedBy = updatedBy;
	}

	// Lombok setter
	public void setVisitReview(ReviewEntity visitReview) {
		this.visitReview = visitReview;
	}

	// Lombok setter
	public void setVisitChecks(List<VisitCheckEntity> visitChecks) {
		this.visitChecks = visitChecks;
	}

	// Lombok setter
	public void setFeedbackId(Long feedbackId) {
		this.feedbackId = feedbackId;
	}

	// Lombok setter
	public void setTotalPrice(Float totalPrice) {
		this.totalPrice = totalPrice;
	}

	// Lombok equals override
	@Override
	public boolean equals(final Object o) {
		if (o == this)
			return true;
		if (!(o instanceof VisitEntity))
			return false;
		final VisitEntity other = (VisitEntity) o;
		if (!other.canEqual(this))
			return false;
		// Both BaseEntity equality and the id must match, so two unsaved visits with id 0 are
		// equal only if their BaseEntity parts are.
		if (!super.equals(o))
			return false;
		if (this.getId() != other.getId())
			return false;
		return true;
	}

	// Lombok helper for equals override
	protected boolean canEqual(final Object other) {
		return other instanceof VisitEntity;
	}

	// Lombok hashcode override
	@Override
	public int hashCode() {
		final int PRIME = 59;
		int result = 1;
		// Mixes the BaseEntity hash with the id folded to 32 bits. For example, if id is 5 then
		// (id >>> 32) ^ id is 5, so the result is (59 + super.hashCode()) * 59 + 5.
		result = result * PRIME + super.hashCode();
		final long id = this.getId();
		result = result * PRIME + (int) (id >>> 32 ^ id);
		return result;
	}

	// Lombok toString override
	@Override
	public String toString() {
		// Prints only scalar fields, so calling it never loads a lazy relation or recurses into
		// assigned resources.
		return "VisitEntity(id=" + this.getId() + ", clientId=" + this.getClientId() + ", status=" + this.getStatus() + ", covers=" + this.getCovers() + ", guestName=" + this.getGuestName()
				+ ")";
	}
}

package com.ro.lib.visit.entity.rule;

import com.ro.lib.util.temporal.TemporalRule;
import com.ro.lib.util.temporal.TemporalRuleXmlParser;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.DiscriminatorColumn;
import javax.persistence.DiscriminatorType;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.PostLoad;
import javax.persistence.PrePersist;
import javax.persistence.PreUpdate;
import javax.persistence.Table;
import javax.persistence.Transient;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import org.hibernate.annotations.Cache;
import org.hibernate.annotations.CacheConcurrencyStrategy;
import org.hibernate.annotations.GenericGenerator;
import org.joda.time.LocalDateTime;

@Entity
@Table(name = "visit_rule", schema = "visitdb")
@GenericGenerator(name = "IdGenerator", strategy = "com.ro.lib.data.IdGenerator")
@DiscriminatorColumn(name = "type", discriminatorType = DiscriminatorType.STRING)
@Cacheable
@Cache(usage = CacheConcurrencyStrategy.READ_WRITE, region = "ro_single_cache_store")
@Data
@EqualsAndHashCode
@ToString
public abstract class VisitRuleEntity implements Comparable<VisitRuleEntity> {

	/**
	 * shared instance of a TemporalRuleXmlParser which gets the string temporal rules xml
	 * and parses them into objects
	 */
	@Transient
	protected static final TemporalRuleXmlParser temporaRuleXmlParser = new TemporalRuleXmlParser();

	/**
	 * the unique id of the rule
	 */
	@Id
	@GeneratedValue(generator = "IdGenerator")
	@Column(name = "rule_id")
	protected long id;

	/**
	 * the id of the rule's venue
	 */
	@Column(name = "venue_id")
	protected long venueId;

	/**
	 * the name/title of the rule
	 */
	@Column(name = "title")
	private String title;

	/**
	 * the id of the rule's area
	 */
	@Column(name = "area_id")
	protected long areaId;

	/**
	 * a boolean flag indicating whether this rule is active or not
	 */
	@Column(name = "active")
	protected boolean active;

	/**
	 * if there are more than one this value determines the order at which the rule should be evaluated
	 */
	@Column(name = "evaluation_order")
	protected int evaluationOrder;

	/**
	 * an xml string representing the rule's temporal rule which dictates the times this
	 * rule applies at
	 */
	@Column(name = "temporal_rule")
	protected String temporalRule;

	/**
	 * this is the message associated with this rule (if any)
	 */
	@Column(name = "message")
	protected String message;

	/**
	 * indicates the type of the rule specific sub-classes
	 *
	 * @see ReservationRuleType
	 */
	@Column(name = "type", insertable = false, updatable = false)
	protected String type;

	/**
	 * associate the rule with a category which can be used to group it with other rules
	 */
	@Column(name = "category")
	private String category = "DEFAULT";


	/**
	 * a jexl expression or script which, if present, is evaluated to determine whether this rule is being
	 * enforced or not.
	 */
	@Column(name = "evaluate_expression", columnDefinition = "TEXT default null")
	private String evaluateExpression;

	/**
	 * a script which, if present, is evaluated when the rule is being applied
	 */
	@Column(name = "apply_expression", columnDefinition = "TEXT default null")
	private String applyExpression;


	/**
	 * the timestamp when this rule was last updated
	 */
	@Column(name = "update_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
	protected LocalDateTime updateTimestamp;

	/**
	 * the timestamp when this rule was created
	 */
	@Column(name = "create_timestamp", columnDefinition = "TIMESTAMP DEFAULT CURRENT_TIMESTAMP")
	protected LocalDateTime createTimestamp;

	/**
	 * the parsed temporal rule object used to check when the rule applies
	 */
	@Transient
	protected TemporalRule temporalRuleObj;

	/**
	 * Rebuilds the transient parsed form after loading, since only the XML string is stored.
	 */
	@PostLoad
	public void postLoad() {
		temporalRuleObj = TemporalRuleXmlParser.instance.parseTemporalRulesXml(temporalRule);
	}

	public void setTemporalRule(String temporalRule) {
		this.temporalRule = temporalRule;
		// Keeps the parsed object in step with the XML, so isApplicable sees the new schedule
		// straight away.
		this.temporalRuleObj = TemporalRuleXmlParser.instance.parseTemporalRulesXml(this.temporalRule);
	}

	/**
	 * A null argument throws here, because toXML is called on it.
	 */
	public void setTemporalRuleObj(TemporalRule temporalRule) {
		this.temporalRuleObj = temporalRule;
		this.temporalRule = temporalRule.toXML();
	}

	@PrePersist
	public void prePersist() {
		// Create and update timestamps start equal on first save.
		this.createTimestamp = updateTimestamp = new LocalDateTime(System.currentTimeMillis());
		// Parsed again before each write so the transient object matches the XML being stored.
		this.temporalRuleObj = TemporalRuleXmlParser.instance.parseTemporalRulesXml(temporalRule);
	}

	@PreUpdate
	public void preUpdate() {
		this.updateTimestamp = new LocalDateTime(System.currentTimeMillis());
		this.temporalRuleObj = TemporalRuleXmlParser.instance.parseTemporalRulesXml(temporalRule);
	}

	/**
	 * An inactive rule never applies; an active rule with no parsed temporal rule applies at any
	 * time.
	 */
	public boolean isApplicable(final LocalDateTime forDate) {
		return active && (temporalRuleObj == null || temporalRuleObj.isOcurring(forDate));
	}


	@Override
	public int compareTo(VisitRuleEntity o) {
		return Integer.compare(evaluationOrder, o.evaluationOrder);

	}

	public static enum ReservationRuleType {
		CLOSING_RULE,
		STATE_RULE,
		PROPERTY_RULE,
		CONDITION_RULE
	}

}

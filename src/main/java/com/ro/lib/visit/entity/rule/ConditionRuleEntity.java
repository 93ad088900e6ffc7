/*
 * Condition rule: rows with discriminator CONDITION_RULE load as this subtype, which adds no
 * fields.
 */
package com.ro.lib.visit.entity.rule;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("CONDITION_RULE")
public class ConditionRuleEntity extends VisitRuleEntity {
}

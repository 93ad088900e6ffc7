/*
 * State rule: rows with discriminator STATE_RULE load as this subtype, which adds no fields.
 */
package com.ro.lib.visit.entity.rule;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("STATE_RULE")
public class StateRuleEntity extends VisitRuleEntity {
}

/*
 * Closing rule: rows with discriminator CLOSING_RULE load as this subtype, which adds no fields.
 */
package com.ro.lib.visit.entity.rule;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("CLOSING_RULE")
public class ClosingRuleEntity extends VisitRuleEntity {
}

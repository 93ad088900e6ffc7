/*
 * Property rule: rows with discriminator PROPERTY_RULE load as this subtype, which adds no fields.
 */
package com.ro.lib.visit.entity.rule;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("PROPERTY_RULE")
public class PropertyRuleEntity extends VisitRuleEntity {
}

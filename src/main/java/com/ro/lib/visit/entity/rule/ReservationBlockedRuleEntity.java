/*
 * Reservation-blocked rule: rows with discriminator RESERVATION_BLOCKED_RULE load as this subtype,
 * which adds no fields.
 */
package com.ro.lib.visit.entity.rule;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

@Entity
@DiscriminatorValue("RESERVATION_BLOCKED_RULE")
public class ReservationBlockedRuleEntity extends VisitRuleEntity {
}

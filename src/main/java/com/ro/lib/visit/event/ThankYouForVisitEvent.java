/*
 * An event subclass of AbstractReservationEvent with no fields of its own, so its equality and
 * hashing ignore superclass state.
 */
package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class ThankYouForVisitEvent extends AbstractReservationEvent {
    private static final long serialVersionUID = -7764471218000324392L;
}

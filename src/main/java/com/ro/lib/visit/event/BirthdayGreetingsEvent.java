/*
 * Marker event with no state of its own, mailed by default to the visit's guest email.
 */
package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class BirthdayGreetingsEvent extends AbstractReservationEvent {
    private static final long serialVersionUID = 5878381508936888251L;
}

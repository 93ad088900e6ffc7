/*
 * Marker event with no state of its own, addressed by default to the visit's guest email.
 */
package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class ConfirmReservationEvent extends AbstractReservationEvent {
    private static final long serialVersionUID = 6234884741817817890L;
}

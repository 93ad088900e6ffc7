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
public class ModifyReservationEvent extends AbstractReservationEvent {
    private static final long serialVersionUID = 8270789835320792135L;
}

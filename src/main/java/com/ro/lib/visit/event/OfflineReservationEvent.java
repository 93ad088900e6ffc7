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
public class OfflineReservationEvent extends AbstractReservationEvent {
    private static final long serialVersionUID = 1117454487997023402L;
}

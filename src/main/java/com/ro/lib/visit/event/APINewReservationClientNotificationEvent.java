/*
 * Marker event with no state of its own; as a client event, it goes to the venue's email rather
 * than the guest's.
 */
package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class APINewReservationClientNotificationEvent extends AbstractClientReservationEvent {
    private static final long serialVersionUID = 6713286578549350300L;
}

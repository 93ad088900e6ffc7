/*
 * Marker event with no state of its own; as a client event, it is mailed to the venue's email, not
 * the guest's.
 */
package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class APICancelReservationClientNotificationEvent extends AbstractClientReservationEvent {
    private static final long serialVersionUID = 7594259795429942193L;
}

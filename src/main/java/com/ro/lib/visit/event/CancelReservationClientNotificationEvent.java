/*
 * Marker event with no state of its own; as a client event, it is mailed to the venue's address,
 * not the guest's.
 */
package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class CancelReservationClientNotificationEvent extends AbstractClientReservationEvent {
    private static final long serialVersionUID = 2717864930983075208L;
}

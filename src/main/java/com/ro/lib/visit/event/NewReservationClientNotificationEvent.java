/*
 * Marker event with no state of its own; as a client event, it is mailed to the venue's address
 * instead.
 */
package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class NewReservationClientNotificationEvent extends AbstractClientReservationEvent {
    private static final long serialVersionUID = 3885747546791405365L;
}

/*
 * Marker event with no state of its own; its inherited mail target is the venue's email address,
 * not the guest's.
 */
package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class APIModifyReservationClientNotificationEvent extends AbstractClientReservationEvent {
    private static final long serialVersionUID = 4379758092125035384L;
}

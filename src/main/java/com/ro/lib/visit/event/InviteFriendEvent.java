/*
 * Marker event with no state of its own, mailed by default to the visit's guest email address.
 */
package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class InviteFriendEvent extends AbstractReservationEvent {
    private static final long serialVersionUID = 6105842434390023796L;
}

/*
 * A serializable client-facing reservation update event with no fields of its own; Lombok builds
 * equality and hashing without superclass fields.
 */
package com.ro.lib.visit.event;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class UpdateReservationClientNotificationEvent extends AbstractClientReservationEvent implements Serializable {
    private static final long serialVersionUID = 8023127823830009463L;
}

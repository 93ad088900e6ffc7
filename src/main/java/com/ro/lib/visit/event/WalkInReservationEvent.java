package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class WalkInReservationEvent extends AbstractReservationEvent {
    private static final long serialVersionUID = -5584117658200560883L;
}

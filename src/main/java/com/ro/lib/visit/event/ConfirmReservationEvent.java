package com.ro.lib.visit.event;

public class ConfirmReservationEvent extends AbstractReservationEvent {
	private static final long serialVersionUID = 6234884741817817890L;
}

package com.ro.lib.visit.event;

public class NewReservationEvent extends AbstractReservationEvent {
	private static final long serialVersionUID = 1427682481146215756L;
}

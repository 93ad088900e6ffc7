package com.ro.lib.visit.event;

public class ModifyReservationEvent extends AbstractReservationEvent {
	private static final long serialVersionUID = 8270789835320792135L;
}

package com.ro.lib.visit.event;

public class CancelReservationEvent extends AbstractReservationEvent {
	private static final long serialVersionUID = 1849719869236259722L;
}

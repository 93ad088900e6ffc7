package com.ro.lib.visit.event;

public class OfflineReservationEvent extends AbstractReservationEvent {
	private static final long serialVersionUID = 1117454487997023402L;
}

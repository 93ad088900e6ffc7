package com.ro.lib.visit.event;

public class APINewReservationClientNotificationEvent extends AbstractClientReservationEvent {
	private static final long serialVersionUID = 6713286578549350300L;
}

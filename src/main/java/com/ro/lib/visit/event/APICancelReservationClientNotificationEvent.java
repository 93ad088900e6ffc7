package com.ro.lib.visit.event;

public class APICancelReservationClientNotificationEvent extends AbstractClientReservationEvent {
	private static final long serialVersionUID = 7594259795429942193L;
}

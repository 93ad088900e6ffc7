package com.ro.lib.visit.event;

public class CancelReservationClientNotificationEvent extends AbstractClientReservationEvent {
	private static final long serialVersionUID = 2717864930983075208L;
}

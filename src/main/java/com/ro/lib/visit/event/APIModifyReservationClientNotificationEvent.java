package com.ro.lib.visit.event;

public class APIModifyReservationClientNotificationEvent extends AbstractClientReservationEvent {
	private static final long serialVersionUID = 4379758092125035384L;
}

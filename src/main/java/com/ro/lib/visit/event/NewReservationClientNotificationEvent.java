package com.ro.lib.visit.event;

public class NewReservationClientNotificationEvent extends AbstractClientReservationEvent {
	private static final long serialVersionUID = 3885747546791405365L;
}

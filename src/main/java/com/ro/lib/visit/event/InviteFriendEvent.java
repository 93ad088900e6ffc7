package com.ro.lib.visit.event;

public class InviteFriendEvent extends AbstractReservationEvent {
	private static final long serialVersionUID = 6105842434390023796L;
}

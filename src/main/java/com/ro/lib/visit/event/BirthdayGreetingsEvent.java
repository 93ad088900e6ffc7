package com.ro.lib.visit.event;

public class BirthdayGreetingsEvent extends AbstractReservationEvent {
	private static final long serialVersionUID = 5878381508936888251L;
}

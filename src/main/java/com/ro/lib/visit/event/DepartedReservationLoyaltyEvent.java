package com.ro.lib.visit.event;

/**
 * A visit has departed. The simple class name is the stored loyalty action name.
 */
public class DepartedReservationLoyaltyEvent extends AbstractReservationEvent {
	private static final long serialVersionUID = 1716085349264735090L;
}

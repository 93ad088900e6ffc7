package com.ro.lib.visit.event;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * A visit has departed. The simple class name is the stored loyalty action name.
 */
@Data
@EqualsAndHashCode(callSuper=false)
@ToString
public class DepartedReservationLoyaltyEvent extends AbstractReservationEvent {
    /**
     * Renaming this class changes the loyalty action name it is stored under.
     */
    private static final long serialVersionUID = 1716085349264735090L;
}

/*
 * Converts an UpcomingReservationEvent into a BehaviorEntity for the visit's client with the
 * UPCOMING_RESERVAION_EVENT behavior, relying on the two-argument getBehaviorEntity inherited from
 * AbstractBehaviorEventListener.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.UpcomingReservationEvent;

import org.springframework.stereotype.Component;

@Component
public class UpcomingReservationEventListener extends AbstractBehaviorEventListener<UpcomingReservationEvent> {
    /**
     * Registers UPCOMING_RESERVAION_EVENT with the superclass; the override below repeats this
     * constant, and the two must stay identical.
     */
    public UpcomingReservationEventListener() {
        super(BehaviorEvent.UPCOMING_RESERVAION_EVENT);
    }

    /**
     * Requires a non-null visit, because the client is read through it.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(UpcomingReservationEvent event) {
        return getBehaviorEntity(event.getVisit().getClient(), BehaviorEvent.UPCOMING_RESERVAION_EVENT);
    }

}

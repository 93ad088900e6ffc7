/*
 * Resolves a HonoredReservationsListEvent to a BehaviorEntity for its place's client with
 * CLIENT_HONORED_RESERVATIONS_EVENT, using the two-argument getBehaviorEntity inherited from
 * AbstractBehaviorEventListener.
 */
package com.ro.lib.visit.event.listener.reports;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.reports.HonoredReservationsListEvent;

import org.springframework.stereotype.Component;

@Component
public class HonoredReservationsEventReportListener extends AbstractBehaviorEventListener<HonoredReservationsListEvent> {
    /**
     * CLIENT_HONORED_RESERVATIONS_EVENT is given to the superclass here and reused below, so keep
     * both occurrences identical.
     */
    public HonoredReservationsEventReportListener() {
        super(BehaviorEvent.CLIENT_HONORED_RESERVATIONS_EVENT);
    }

    /**
     * The client is reached through getPlace, so a null place throws NullPointerException.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(HonoredReservationsListEvent event) {
        return getBehaviorEntity(event.getPlace().getClient(), BehaviorEvent.CLIENT_HONORED_RESERVATIONS_EVENT);
    }

}

/*
 * Maps an OfflineReservationEvent to a BehaviorEntity for the client of its visit under
 * OFFLINE_RESERVATION_EVENT, delegating the actual entity creation to the inherited
 * getBehaviorEntity overload.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.OfflineReservationEvent;

import org.springframework.stereotype.Component;

@Component
public class OfflineReservationEventListener extends AbstractBehaviorEventListener<OfflineReservationEvent> {
    /**
     * The behavior passed to the superclass must equal the one used in getBehaviorEntity so both
     * refer to one event kind.
     */
    public OfflineReservationEventListener() {
        super(BehaviorEvent.OFFLINE_RESERVATION_EVENT);
    }

    /**
     * The client is taken from the visit, so the visit must be non-null.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(OfflineReservationEvent event) {
        return getBehaviorEntity(event.getVisit().getClient(), BehaviorEvent.OFFLINE_RESERVATION_EVENT);
    }

}

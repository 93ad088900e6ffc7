/*
 * Records a cancellation behavior whenever a reservation cancel event is published, with the
 * cancel kind handed to the base listener. The behavior entity comes from the client of the
 * event's visit.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.CancelReservationEvent;

import org.springframework.stereotype.Component;

@Component
public class CancelReservationEventListener extends AbstractBehaviorEventListener<CancelReservationEvent> {
    
    public CancelReservationEventListener() {
        super(BehaviorEntity.BehaviorEvent.CACNEL_RESERVAION_EVENT);
    }
    
    @Override
    public BehaviorEntity getBehaviorEntity(CancelReservationEvent event) {
        // The event must carry a visit; the kind matches the constructor's.
        return (getBehaviorEntity(event.getVisit().getClient(), BehaviorEntity.BehaviorEvent.CACNEL_RESERVAION_EVENT));
    }
}

/*
 * Records a client behavior each time a client cancels a reservation through the API, as a Spring
 * bean. The base listener receives the cancel kind at construction, and the entity is built from
 * the client on the event's visit.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.APICancelReservationClientNotificationEvent;

import org.springframework.stereotype.Component;

@Component
public class APICancelReservationClientNotificationEventListener extends AbstractBehaviorEventListener<APICancelReservationClientNotificationEvent> {
    
    public APICancelReservationClientNotificationEventListener() {
        super(BehaviorEntity.BehaviorEvent.CLIENT_ACTION_CANCEL_RESERVAION_EVENT);
    }
    
    @Override
    public BehaviorEntity getBehaviorEntity(APICancelReservationClientNotificationEvent event) {
        // The event must carry a visit with a client; the same behavior kind as the constructor is
        // passed so both stay in step.
        return (getBehaviorEntity(event.getVisit().getClient(), BehaviorEntity.BehaviorEvent.CLIENT_ACTION_CANCEL_RESERVAION_EVENT));
    }
}

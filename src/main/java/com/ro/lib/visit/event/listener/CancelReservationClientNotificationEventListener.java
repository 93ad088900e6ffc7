/*
 * Records a client-side cancellation behavior when a client cancel notification event arrives. The
 * base listener gets this kind at construction, and the behavior entity is built from the client
 * of the event's visit.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.CancelReservationClientNotificationEvent;

import org.springframework.stereotype.Component;

@Component
public class CancelReservationClientNotificationEventListener extends AbstractBehaviorEventListener<CancelReservationClientNotificationEvent> {
    
    public CancelReservationClientNotificationEventListener() {
        super(BehaviorEntity.BehaviorEvent.CLIENT_CANCEL_RESERVAION_EVENT);
    }
    
    @Override
    public BehaviorEntity getBehaviorEntity(CancelReservationClientNotificationEvent event) {
        // Requires a visit with a client on the event; uses the constructor's kind.
        return (getBehaviorEntity(event.getVisit().getClient(), BehaviorEntity.BehaviorEvent.CLIENT_CANCEL_RESERVAION_EVENT));
    }
}

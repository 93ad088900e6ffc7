/*
 * Records a client behavior each time a client makes a new reservation through the API, as a
 * Spring bean. The base listener gets the new-reservation kind at construction, and the entity
 * comes from the visit's client.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.APINewReservationClientNotificationEvent;

import org.springframework.stereotype.Component;

@Component
public class APINewReservationClientNotificationEventListener extends AbstractBehaviorEventListener<APINewReservationClientNotificationEvent> {
    
    public APINewReservationClientNotificationEventListener() {
        super(BehaviorEntity.BehaviorEvent.CLIENT_ACTION_NEW_RESERVAION_EVENT);
    }
    
    @Override
    public BehaviorEntity getBehaviorEntity(APINewReservationClientNotificationEvent event) {
        // The event must carry a visit; the behavior kind matches the one given to the base
        // constructor.
        return (getBehaviorEntity(event.getVisit().getClient(), BehaviorEntity.BehaviorEvent.CLIENT_ACTION_NEW_RESERVAION_EVENT));
    }
}

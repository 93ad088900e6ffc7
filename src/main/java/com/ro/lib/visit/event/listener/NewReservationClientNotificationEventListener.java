/*
 * Turns a NewReservationClientNotificationEvent into a BehaviorEntity for the client on the
 * event's visit, using the CLIENT_NEW_RESERVAION_EVENT behavior through getBehaviorEntity
 * inherited from AbstractBehaviorEventListener.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.NewReservationClientNotificationEvent;

import org.springframework.stereotype.Component;

@Component
public class NewReservationClientNotificationEventListener extends AbstractBehaviorEventListener<NewReservationClientNotificationEvent> {
    /**
     * Keep this constant the same as the one passed in getBehaviorEntity below, so the superclass
     * and the override name one behavior.
     */
    public NewReservationClientNotificationEventListener() {
        super(BehaviorEvent.CLIENT_NEW_RESERVAION_EVENT);
    }

    /**
     * Reads event, then visit, then client; a null visit throws NullPointerException before the
     * inherited call runs.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(NewReservationClientNotificationEvent event) {
        return getBehaviorEntity(event.getVisit().getClient(), BehaviorEvent.CLIENT_NEW_RESERVAION_EVENT);
    }

}

/*
 * Builds a BehaviorEntity from an UpdateReservationClientNotificationEvent, tied to the client of
 * the event's visit and to CLIENT_UPDATE_RESERVAION_EVENT, by calling the inherited two-argument
 * getBehaviorEntity.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.UpdateReservationClientNotificationEvent;

import org.springframework.stereotype.Component;

@Component
public class UpdateReservationClientNotificationEventListener extends AbstractBehaviorEventListener<UpdateReservationClientNotificationEvent> {
    /**
     * Passes CLIENT_UPDATE_RESERVAION_EVENT to the superclass; getBehaviorEntity below uses the
     * same value, so change both together.
     */
    public UpdateReservationClientNotificationEventListener() {
        super(BehaviorEvent.CLIENT_UPDATE_RESERVAION_EVENT);
    }

    /**
     * Follows event to visit to client, so a null visit raises NullPointerException here.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(UpdateReservationClientNotificationEvent event) {
        return getBehaviorEntity(event.getVisit().getClient(), BehaviorEvent.CLIENT_UPDATE_RESERVAION_EVENT);
    }

}

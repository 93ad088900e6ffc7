/*
 * Resolves a NewReservationEvent to a BehaviorEntity for the visit's client, tagged
 * NEW_RESERVAION_EVENT, by handing both to the inherited two-argument getBehaviorEntity.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.NewReservationEvent;

import org.springframework.stereotype.Component;

@Component
public class NewReservationEventListener extends AbstractBehaviorEventListener<NewReservationEvent> {
    /**
     * The same NEW_RESERVAION_EVENT constant goes to the superclass here and to the lookup below,
     * and both must match.
     */
    public NewReservationEventListener() {
        super(BehaviorEvent.NEW_RESERVAION_EVENT);
    }

    /**
     * Expects the event to carry a non-null visit, since the client is reached through it.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(NewReservationEvent event) {
        return getBehaviorEntity(event.getVisit().getClient(), BehaviorEvent.NEW_RESERVAION_EVENT);
    }

}

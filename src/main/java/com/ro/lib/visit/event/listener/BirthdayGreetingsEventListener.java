/*
 * Records a birthday-greeting behavior for the client when a birthday greetings event arrives.
 * Unlike the reservation listeners, it takes the client from the event's place rather than from a
 * visit.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.BirthdayGreetingsEvent;

import org.springframework.stereotype.Component;

@Component
public class BirthdayGreetingsEventListener extends AbstractBehaviorEventListener<BirthdayGreetingsEvent> {
    
    public BirthdayGreetingsEventListener() {
        super(BehaviorEntity.BehaviorEvent.CLIENT_GUESTS_BIRTHDAYS_GREETING_EVENT);
    }

    @Override
    public BehaviorEntity getBehaviorEntity(BirthdayGreetingsEvent event) {
        // The place, not a visit, supplies the client here, so the event must carry a place.
        return (getBehaviorEntity(event.getPlace().getClient(), BehaviorEntity.BehaviorEvent.CLIENT_GUESTS_BIRTHDAYS_GREETING_EVENT));
    }
}

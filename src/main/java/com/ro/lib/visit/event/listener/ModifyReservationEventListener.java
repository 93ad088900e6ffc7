package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.ModifyReservationEvent;

import org.springframework.stereotype.Component;

@Component
public class ModifyReservationEventListener extends AbstractBehaviorEventListener<ModifyReservationEvent> {
    
    public ModifyReservationEventListener() {
        super(BehaviorEntity.BehaviorEvent.MODIFY_RESERVAION_EVENT);
    }
    
    @Override
    public BehaviorEntity getBehaviorEntity(ModifyReservationEvent event) {
        return (getBehaviorEntity(event.getVisit().getClient(), BehaviorEntity.BehaviorEvent.MODIFY_RESERVAION_EVENT));
    }
}

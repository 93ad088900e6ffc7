package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.InviteFriendEvent;

import org.springframework.stereotype.Component;

@Component
public class InviteFriendEventListener extends AbstractBehaviorEventListener<InviteFriendEvent> {
    
    public InviteFriendEventListener() {
        super(BehaviorEntity.BehaviorEvent.INVITE_A_FRIEND_EVENT);
    }
    
    @Override
    public BehaviorEntity getBehaviorEntity(InviteFriendEvent event) {
        return (getBehaviorEntity(event.getVisit().getClient(), BehaviorEntity.BehaviorEvent.INVITE_A_FRIEND_EVENT));
    }
}

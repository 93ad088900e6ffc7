/*
 * Produces a BehaviorEntity for VISIT_RULE_CHANGED when a VisitRuleChangedEvent arrives, without
 * tying it to any client, through the one-argument getBehaviorEntity inherited from
 * AbstractBehaviorEventListener.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.VisitRuleChangedEvent;

import org.springframework.stereotype.Component;

@Component
public class VisitRuleChangedNotificationEventListener extends AbstractBehaviorEventListener<VisitRuleChangedEvent> {
    /**
     * Hands VISIT_RULE_CHANGED to the superclass, matching the constant used in getBehaviorEntity
     * below.
     */
    public VisitRuleChangedNotificationEventListener() {
        super(BehaviorEvent.VISIT_RULE_CHANGED);
    }

    /**
     * Reads nothing from the event: the entity is built from the behavior constant alone, with no
     * client argument.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(VisitRuleChangedEvent event) {
        return getBehaviorEntity(BehaviorEvent.VISIT_RULE_CHANGED);
    }

}

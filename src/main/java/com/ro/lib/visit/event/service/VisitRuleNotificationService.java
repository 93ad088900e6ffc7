/*
 * Wraps a changed visit rule and its venue in a VisitRuleChangedEvent addressed to a configured
 * recipient. The event is then published through Spring's application event publisher, which
 * Spring injects through the ApplicationEventPublisherAware callback before any send.
 */
package com.ro.lib.visit.event.service;

import com.ro.lib.common.entity.venue.VenueEntity;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;
import com.ro.lib.visit.event.VisitRuleChangedEvent;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;

@Component
public class VisitRuleNotificationService implements ApplicationEventPublisherAware {

    private ApplicationEventPublisher applicationEventPublisher;
    /**
     * Read from the ro.rules.blocking.email property, falling back to the default given in the
     * annotation when the property is unset.
     */
    @Value("${ro.rules.blocking.email:dev@tablebook.example}")
    public String roBlockingRulesEmail;

    public void sendCommunication(VisitRuleEntity visitRule, VenueEntity venue, BehaviorEntity.BehaviorEvent behaviorEvent) {
        VisitRuleChangedEvent event = new VisitRuleChangedEvent(roBlockingRulesEmail);
        if (event != null) {
            event.setRule(visitRule);
            event.setVenue(venue);
            sendCommunication(event);
        }
    }

    public void sendCommunication(CommApplicationEvent event) {
        applicationEventPublisher.publishEvent(event);
    }

    /**
     * Until Spring calls this, the publisher is null and any send fails.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}

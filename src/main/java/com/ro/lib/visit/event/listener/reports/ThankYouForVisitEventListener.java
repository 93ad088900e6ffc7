/*
 * Maps a ThankYouForVisitEvent to a BehaviorEntity for the visit's client under
 * THANK_YOU_FOR_VISIT_EVENT, calling the inherited two-argument getBehaviorEntity.
 */
package com.ro.lib.visit.event.listener.reports;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.ThankYouForVisitEvent;

import org.springframework.stereotype.Component;

@Component
public class ThankYouForVisitEventListener extends AbstractBehaviorEventListener<ThankYouForVisitEvent> {
    /**
     * THANK_YOU_FOR_VISIT_EVENT registered here must match the constant passed in
     * getBehaviorEntity below.
     */
    public ThankYouForVisitEventListener() {
        super(BehaviorEvent.THANK_YOU_FOR_VISIT_EVENT);
    }

    /**
     * Unlike the other listeners in this package, it reads the client through getVisit instead of
     * getPlace, so it needs a non-null visit.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(ThankYouForVisitEvent event) {
        return getBehaviorEntity(event.getVisit().getClient(), BehaviorEvent.THANK_YOU_FOR_VISIT_EVENT);
    }

}

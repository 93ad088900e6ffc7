/*
 * Maps a CanceledAndNotShownListEvent to a BehaviorEntity under CLIENT_NO_SHOW_CANCELATION_EVENT
 * for the client of the event's place, not a visit, via the inherited two-argument
 * getBehaviorEntity.
 */
package com.ro.lib.visit.event.listener.reports;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.reports.CanceledAndNotShownListEvent;

import org.springframework.stereotype.Component;

@Component
public class CanceledAndNotShownListEventListener extends AbstractBehaviorEventListener<CanceledAndNotShownListEvent> {
    /**
     * The superclass gets CLIENT_NO_SHOW_CANCELATION_EVENT, the same constant the override passes,
     * and the two must match.
     */
    public CanceledAndNotShownListEventListener() {
        super(BehaviorEvent.CLIENT_NO_SHOW_CANCELATION_EVENT);
    }

    /**
     * The client comes from getPlace rather than getVisit, so the event needs a non-null place.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(CanceledAndNotShownListEvent event) {
        return getBehaviorEntity(event.getPlace().getClient(), BehaviorEvent.CLIENT_NO_SHOW_CANCELATION_EVENT);
    }

}

/*
 * Resolves a TodaysExpectedVisitsListEvent to a BehaviorEntity for the client of its place, tagged
 * CLIENT_TODAYS_EXPECTED_VISITS_EVENT, through the two-argument getBehaviorEntity inherited from
 * AbstractBehaviorEventListener.
 */
package com.ro.lib.visit.event.listener.reports;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.reports.TodaysExpectedVisitsListEvent;

import org.springframework.stereotype.Component;

@Component
public class TodaysExpectedVisitsListEventListener extends AbstractBehaviorEventListener<TodaysExpectedVisitsListEvent> {
    /**
     * The superclass and the override below use one constant, CLIENT_TODAYS_EXPECTED_VISITS_EVENT,
     * and it must stay the same in both.
     */
    public TodaysExpectedVisitsListEventListener() {
        super(BehaviorEvent.CLIENT_TODAYS_EXPECTED_VISITS_EVENT);
    }

    /**
     * Reads the client through the event's place, so the place must be non-null.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(TodaysExpectedVisitsListEvent event) {
        return getBehaviorEntity(event.getPlace().getClient(), BehaviorEvent.CLIENT_TODAYS_EXPECTED_VISITS_EVENT);
    }

}

/*
 * Builds a BehaviorEntity from a RangeStatusReportEvent, keyed to the place's client and
 * CLIENT_RANGE_STATUS_REPORT, using the inherited two-argument getBehaviorEntity.
 */
package com.ro.lib.visit.event.listener.reports;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.reports.RangeStatusReportEvent;

import org.springframework.stereotype.Component;

@Component
public class RangeStatusEventReportListener extends AbstractBehaviorEventListener<RangeStatusReportEvent> {
    /**
     * CLIENT_RANGE_STATUS_REPORT goes to the superclass and is repeated in the override, so change
     * the two together.
     */
    public RangeStatusEventReportListener() {
        super(BehaviorEvent.CLIENT_RANGE_STATUS_REPORT);
    }

    /**
     * Goes through getPlace to the client, so a null place raises NullPointerException.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(RangeStatusReportEvent event) {
        return getBehaviorEntity(event.getPlace().getClient(), BehaviorEvent.CLIENT_RANGE_STATUS_REPORT);
    }

}

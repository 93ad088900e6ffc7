/*
 * Turns a TotalCoversAnalysisReportEvent into a BehaviorEntity with
 * CLIENT_TOTAL_COVERS_ANALYSIS_EVENT for the place's client, delegating entity creation to the
 * inherited two-argument getBehaviorEntity.
 */
package com.ro.lib.visit.event.listener.reports;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.reports.TotalCoversAnalysisReportEvent;

import org.springframework.stereotype.Component;

@Component
public class TotalCoversAnalysisEventReportListener extends AbstractBehaviorEventListener<TotalCoversAnalysisReportEvent> {
    /**
     * Gives CLIENT_TOTAL_COVERS_ANALYSIS_EVENT to the superclass; getBehaviorEntity repeats it, so
     * update both together.
     */
    public TotalCoversAnalysisEventReportListener() {
        super(BehaviorEvent.CLIENT_TOTAL_COVERS_ANALYSIS_EVENT);
    }

    /**
     * Goes from event to place to client, so a null place throws NullPointerException before
     * delegation.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(TotalCoversAnalysisReportEvent event) {
        return getBehaviorEntity(event.getPlace().getClient(), BehaviorEvent.CLIENT_TOTAL_COVERS_ANALYSIS_EVENT);
    }

}

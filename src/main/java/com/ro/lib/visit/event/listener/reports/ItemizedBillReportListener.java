/*
 * Converts an ItemizedBillReportEvent into a BehaviorEntity under
 * CLIENT_POS_AGGREGATED_ITEMIZED_BILL_EVENT for the client of the event's place, delegating to the
 * inherited getBehaviorEntity overload.
 */
package com.ro.lib.visit.event.listener.reports;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.event.reports.ItemizedBillReportEvent;

import org.springframework.stereotype.Component;

@Component
public class ItemizedBillReportListener extends AbstractBehaviorEventListener<ItemizedBillReportEvent> {
    /**
     * Passes the same behavior constant that getBehaviorEntity uses below, and the two must stay
     * in step.
     */
    public ItemizedBillReportListener() {
        super(BehaviorEvent.CLIENT_POS_AGGREGATED_ITEMIZED_BILL_EVENT);
    }

    /**
     * Takes the client from the place, not a visit, so the event must carry a non-null place.
     */
    @Override
    public BehaviorEntity getBehaviorEntity(ItemizedBillReportEvent event) {
        return getBehaviorEntity(event.getPlace().getClient(), BehaviorEvent.CLIENT_POS_AGGREGATED_ITEMIZED_BILL_EVENT);
    }

}

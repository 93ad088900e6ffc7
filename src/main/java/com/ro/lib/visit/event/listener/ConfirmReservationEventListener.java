/*
 * Handles reservation confirmations in two stages, asynchronously. It first lets the base listener
 * record the confirm behavior for the visit's client. Then, only for visits whose source is
 * RESERVEOUT and that have a person, it ensures the person is a member of the fixed loyalty
 * program, enrolling them if needed. It records the fixed voucher action against that member,
 * using the visit as reference. It also publishes one VoucherEvent per voucher the action
 * produced, through the publisher Spring injects.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.MemberVoucherEntity;
import com.ro.lib.loyalty.event.VoucherEvent;
import com.ro.lib.loyalty.helper.ReserveOutLoyaltyHelper;
import com.ro.lib.loyalty.repo.ActionRepository;
import com.ro.lib.loyalty.repo.MemberRepository;
import com.ro.lib.loyalty.service.LoyaltyService;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.AbstractBehaviorEventListener;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.event.ConfirmReservationEvent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class ConfirmReservationEventListener extends AbstractBehaviorEventListener<ConfirmReservationEvent> implements ApplicationEventPublisherAware {
    /**
     * Set by Spring through setApplicationEventPublisher before events are delivered; it is used
     * to publish one VoucherEvent per voucher.
     */
    private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private LoyaltyService loyaltyService;

    @Autowired
    private MemberRepository memberRepository;

    @Autowired
    private ReserveOutLoyaltyHelper reserveOutLoyaltyHelper;

    @Autowired
    private ActionRepository actionRepository;

    public ConfirmReservationEventListener() {
        super(BehaviorEntity.BehaviorEvent.CONFIRM_RESERVAION_EVENT);
    }
    
    @Override
    public BehaviorEntity getBehaviorEntity(ConfirmReservationEvent event) {
        return (getBehaviorEntity(event.getVisit().getClient(), BehaviorEntity.BehaviorEvent.CONFIRM_RESERVAION_EVENT));
    }

    /**
     * With async execution enabled, this runs off the publisher's thread, so failures here do not
     * reach the code that published the confirmation.
     */
    @Override
    @Async
    public void onApplicationEvent(ConfirmReservationEvent event) {
        // Runs first so the confirm behavior is recorded for every confirmation, including those
        // that skip the loyalty steps below.
        super.onApplicationEvent(event);
        // Visits from other sources, or with no person ID, get only the behavior record.
        if (event.getVisit().getSource() == VisitEntity.VisitSource.RESERVEOUT && event.getVisit().getPersonId() != null) {
            PersonEntity person = event.getVisit().getPerson();
            MemberEntity member = memberRepository.findOneByProgramIdAndPerson(ReserveOutLoyaltyHelper.RO_LOYALTY_PROGRAM_ID, person);
            // Enrolls a person who has no membership yet, at the level the helper works out for
            // them, so the action below always has a member.
            if (member == null) {
                member = loyaltyService.addProgramMember(ReserveOutLoyaltyHelper.RO_LOYALTY_PROGRAM_ID, event.getVisit().getPerson(), reserveOutLoyaltyHelper.getPersonLevel(person));
            }
            // Looks up the voucher action by its fixed ID rather than by name; the result is
            // passed on unchecked.
            ActionEntity action = actionRepository.findOne(ReserveOutLoyaltyHelper.RO_LOYALTY_VOUCHER_ACTION_ID);

            Map<String, String> extra = new HashMap<>();
            // The venue ID goes in as a string, for example a place with ID 42 gives venueId "42".
            extra.put("venueId", String.valueOf(event.getPlace().getId()));
            
            // The visit ID, as a string, is the reference for this member action.
            MemberActionEntity memberAction = loyaltyService.addMemberAction(ReserveOutLoyaltyHelper.RO_LOYALTY_SOURCE_ID, member, action, String.valueOf(event.getVisit().getId()), extra);
            List<MemberVoucherEntity> vouchers = memberAction.getVouchers();
            // A null or empty voucher list publishes nothing; otherwise each voucher gets its own
            // event, which shares the same member action.
            if (vouchers != null && vouchers.size() > 0) {
                for (MemberVoucherEntity memberVoucher : vouchers) {
                    VoucherEvent vEvent = new VoucherEvent();
                    vEvent.setMemberAction(memberAction);
                    vEvent.setMemberVoucher(memberVoucher);
                    applicationEventPublisher.publishEvent(vEvent);
                }
            }
            
        }
    }

    /**
     * Spring calls this callback to supply the publisher used for VoucherEvents.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}

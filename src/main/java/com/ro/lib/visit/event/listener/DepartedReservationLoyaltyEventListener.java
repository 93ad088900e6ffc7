/*
 * Grants a loyalty action when a visit ends, asynchronously. It acts only if the visit is DEPARTED
 * and did not come from the CLIENT source, and only if the visit's person is already a member of
 * the fixed loyalty program. The action is found by the event's simple class name within the
 * member's program and recorded with weight 1.0 and the visit ID as reference. Non-members are
 * never enrolled here, and any exception is printed and swallowed.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.helper.ReserveOutLoyaltyHelper;
import com.ro.lib.loyalty.repo.ActionRepository;
import com.ro.lib.loyalty.repo.MemberRepository;
import com.ro.lib.loyalty.service.LoyaltyService;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.event.DepartedReservationLoyaltyEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class DepartedReservationLoyaltyEventListener implements ApplicationListener<DepartedReservationLoyaltyEvent>, ApplicationEventPublisherAware {
    
    @Autowired
    private MemberRepository memberRepository;

    @Autowired
    private ActionRepository actionRepository;

    @Autowired
    private LoyaltyService loyaltyService;

    private ApplicationEventPublisher applicationEventPublisher;

    @Override
    @Async
    public void onApplicationEvent(DepartedReservationLoyaltyEvent event) {
        try {
            // Events for visits in any other status are ignored, so publishing this event early
            // grants nothing.
            if (event.getVisit().getStatus() != VisitEntity.VisitStatus.DEPARTED) {
                return;
            }
            // Visits whose source is CLIENT are excluded from the loyalty grant.
            if (event.getVisit().getSource() == VisitEntity.VisitSource.CLIENT) {
                return;
            }
            // The visit's person is looked up in the fixed program; no membership means no action.
            MemberEntity member = memberRepository.findOneByProgramIdAndPerson(ReserveOutLoyaltyHelper.RO_LOYALTY_PROGRAM_ID, event.getVisit().getPerson());
            if (member != null) {
                System.out.println(event.getClass().getSimpleName());
                // The action name is the event's simple class name,
                // "DepartedReservationLoyaltyEvent", so the program needs an action with exactly
                // that name.
                ActionEntity action = actionRepository.findOneByProgramAndName(member.getProgram(), event.getClass().getSimpleName());
                if (action != null) {
                    // Records the action with weight 1.0f and the visit ID as reference; the last
                    // two arguments are left null.
                    loyaltyService.addMemberAction(ReserveOutLoyaltyHelper.RO_LOYALTY_SOURCE_ID, member, action, 1.0f, Long.toString(event.getVisit().getId()), null, null);
                }
            }
            
            
        } catch (Exception ex) {
            // Errors are only printed, so a failed grant leaves no other trace and is not retried.
            ex.printStackTrace();
        }
    }

    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}

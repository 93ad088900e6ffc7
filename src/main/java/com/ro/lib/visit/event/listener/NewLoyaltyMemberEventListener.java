/*
 * Enrolls a new person in the fixed loyalty program and grants a sign-up action, asynchronously.
 * The membership level is chosen by matching a level name in the program to the display name of
 * the person's city. A member is created only when the program, the level and an action named
 * after the event's simple class name all exist. Any failure is printed and swallowed.
 */
package com.ro.lib.visit.event.listener;

import com.ro.lib.common.entity.contact.CityEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.repo.CityRepository;
import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.MemberEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;
import com.ro.lib.loyalty.helper.ReserveOutLoyaltyHelper;
import com.ro.lib.loyalty.repo.ActionRepository;
import com.ro.lib.loyalty.repo.LevelRepository;
import com.ro.lib.loyalty.repo.MemberRepository;
import com.ro.lib.loyalty.repo.ProgramRepository;
import com.ro.lib.loyalty.service.LoyaltyService;
import com.ro.lib.visit.event.NewLoyaltyMemberEvent;

import org.joda.time.LocalDate;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.context.ApplicationListener;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class NewLoyaltyMemberEventListener implements ApplicationListener<NewLoyaltyMemberEvent>, ApplicationEventPublisherAware {
    
    @Autowired
    private ProgramRepository programRepository;
    
    @Autowired
    private MemberRepository memberRepository;
    
    @Autowired
    private LevelRepository levelRepository;
    
    @Autowired
    private ActionRepository actionRepository;

    @Autowired
    private CityRepository cityRepository;

    @Autowired
    private LoyaltyService loyaltyService;
    
    private ApplicationEventPublisher applicationEventPublisher;

    
    @Override
    @Async
    public void onApplicationEvent(NewLoyaltyMemberEvent event) {
        try {
            PersonEntity person = event.getPerson();
            // The program is looked up by the helper's fixed ID; if it is absent, nothing happens.
            ProgramEntity program = programRepository.findOne(ReserveOutLoyaltyHelper.RO_LOYALTY_PROGRAM_ID);
            // The city is looked up by the person's city ID. If no city matches, the next step
            // throws inside the try, so no member is created.
            CityEntity city = cityRepository.findOne(person.getCityId());
            if (program != null) {
                // The level name must equal the city's display name; for example, a city shown as
                // "Paris" needs a level named "Paris" in the program.
                LevelEntity level = levelRepository.findOneByProgramAndName(program, city.getDisplayName());
                if (level != null) {
                    System.out.println(event.getClass().getSimpleName());
                    // The action name is the event's simple class name, "NewLoyaltyMemberEvent".
                    ActionEntity action = actionRepository.findOneByProgramAndName(program, event.getClass().getSimpleName());
                    if (action != null) {
                        // The member is built only after program, level and action are all found,
                        // so nothing is saved when any of them is missing.
                        MemberEntity member = new MemberEntity();
                        member.setActive(true);
                        member.setLevel(level);
                        member.setPerson(event.getPerson());
                        member.setProgram(program);
                        // Membership starts on the current local date.
                        member.setSince(new LocalDate());
                        // Saving and flushing writes the member first, and the returned entity is
                        // used from here on. This is the instance addMemberAction receives.
                        member = memberRepository.saveAndFlush(member);
                        // Grants the sign-up action with weight 1.0f and no reference or extras.
                        loyaltyService.addMemberAction(ReserveOutLoyaltyHelper.RO_LOYALTY_SOURCE_ID, member, action, 1.0f, null, null, null);
                    }
                }
            }
            
            
        } catch (Exception ex) {
            // Exceptions are printed and dropped; a failure after the save can leave the member
            // without the action.
            ex.printStackTrace();
        }
    }

    /**
     * Spring supplies the publisher through this callback.
     */
    @Override
    public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
        this.applicationEventPublisher = applicationEventPublisher;
    }
}

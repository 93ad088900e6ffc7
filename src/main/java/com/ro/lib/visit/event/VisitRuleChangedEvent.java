/*
 * A reservation event that carries a changed visit rule and its venue, and is addressed to an
 * explicit email address fixed at construction instead of any address the base event supplies.
 */
package com.ro.lib.visit.event;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.venue.VenueEntity;
import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(callSuper=false)
public class VisitRuleChangedEvent extends AbstractReservationEvent {
    private static final long serialVersionUID = 4959696820791868604L;
    private String targetEmail;
    
    private VisitRuleEntity rule;
    
    private VenueEntity venue;
    
    public VisitRuleChangedEvent(String targetEmail) {
        this.targetEmail = targetEmail;
    }
    
    /**
     * Builds a fresh EmailEntity on every call, holding only the stored address; a null
     * targetEmail yields an entity with a null address.
     */
    @Override
    public EmailEntity getEmailTarget() {
        EmailEntity email = new EmailEntity();
        email.setEmailAddress(targetEmail);
        return email;
    }
}

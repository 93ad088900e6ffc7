package com.ro.lib.visit.event;

import com.ro.lib.common.entity.contact.EmailEntity;

/**
 * A reservation communication for the client, mailed to the venue's own address.
 */
public abstract class AbstractClientReservationEvent extends AbstractReservationEvent {

    private static final long serialVersionUID = 5871270853340982746L;

    @Override
    public EmailEntity getEmailTarget() {
        // Null when the visit, its venue or the venue's email is missing.
        return toEmail(getVisit() == null || getVisit().getVenue() == null ? null : getVisit().getVenue().getEmail());
    }
}

/*
 * Base for reservation communications that carry a visit and its guest, place and area, with
 * switches for email and SMS. The mail target is the visit's guest address unless a subclass
 * overrides it.
 */
package com.ro.lib.visit.event;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.content.entity.PlaceEntity;
import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.visit.entity.VisitEntity;

import java.util.HashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

/**
 * A reservation communication, mailed to the guest.
 */
@Getter
@Setter
public abstract class AbstractReservationEvent extends CommApplicationEvent {

    private static final long serialVersionUID = -3119534360418524166L;

    private String baseURL;
    private VisitEntity visit;
    private PlaceEntity place;
    private String token;
    private GuestEntity guest;
    /**
     * Both channels start enabled, and a sender can switch either one off per event.
     */
    private boolean sendEmail = true;
    private boolean sendSms = true;
    private AreaEntity area;
    private Map<String, String> extraInfo = new HashMap<>();

    /**
     * A repeated key replaces the earlier value.
     */
    public void addExtraInfo(String key, String value) {
        extraInfo.put(key, value);
    }

    /**
     * Null when there is no visit or the visit has no guest email; client events override this to
     * use the venue's address.
     */
    @Override
    public EmailEntity getEmailTarget() {
        return toEmail(visit == null ? null : visit.getGuestEmail());
    }

    /**
     * Wraps a non-null address in a new EmailEntity that has only the address set; a null address
     * gives no target.
     */
    protected static EmailEntity toEmail(String address) {
        if (address == null) {
            return null;
        }
        EmailEntity email = new EmailEntity();
        email.setEmailAddress(address);
        return email;
    }
}

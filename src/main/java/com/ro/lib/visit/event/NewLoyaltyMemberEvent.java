package com.ro.lib.visit.event;

import com.ro.lib.common.entity.person.PersonEntity;

import lombok.Getter;
import lombok.Setter;

import org.springframework.context.ApplicationEvent;

/**
 * A person joins the loyalty program. The simple class name is the stored loyalty action name.
 */
@Getter
@Setter
public class NewLoyaltyMemberEvent extends ApplicationEvent {

    private static final long serialVersionUID = 6046127410532717187L;

    /**
     * Null until a sender sets it after construction.
     */
    private PersonEntity person;

    public NewLoyaltyMemberEvent() {
        // ApplicationEvent rejects a null source, so every instance uses this fixed string.
        super("ro-lib");
    }
}

package com.ro.lib.visit.event;

import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;

import lombok.Getter;
import lombok.Setter;

/**
 * A person joins the loyalty program. The simple class name is the stored loyalty action name.
 */
@Getter
@Setter
public class NewLoyaltyMemberEvent extends CommApplicationEvent {

	private static final long serialVersionUID = 6046127410532717187L;

	private PersonEntity person;

	@Override
	public EmailEntity getEmailTarget() {
		return person == null || person.getContact() == null ? null : person.getContact().getDefaultEmail();
	}
}

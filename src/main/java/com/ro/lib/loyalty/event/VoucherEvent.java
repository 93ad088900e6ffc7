package com.ro.lib.loyalty.event;

import com.ro.lib.loyalty.entity.MemberActionEntity;
import com.ro.lib.loyalty.entity.MemberVoucherEntity;

import lombok.Getter;
import lombok.Setter;

import org.springframework.context.ApplicationEvent;

/**
 * A voucher was issued to a member by a member action.
 */
@Getter
@Setter
public class VoucherEvent extends ApplicationEvent {

	private static final long serialVersionUID = -4308532165072811246L;

	private MemberActionEntity memberAction;
	private MemberVoucherEntity memberVoucher;

	public VoucherEvent() {
		// The source is a fixed string because the event is built empty and filled in through
		// setters.
		super("ro-lib");
	}
}

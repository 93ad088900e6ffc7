package com.ro.lib.marketing.event;

import com.ro.lib.common.entity.contact.EmailEntity;

import org.springframework.context.ApplicationEvent;

/**
 * An event that sends a communication. The source is fixed, because the events are built empty
 * and filled in through setters.
 */
public abstract class CommApplicationEvent extends ApplicationEvent {

	private static final long serialVersionUID = 2471369850127793411L;

	/**
	 * Every event shares this one source, so listeners cannot tell senders apart by it.
	 */
	public CommApplicationEvent() {
		super("ro-lib");
	}

	/**
	 * @return where the mail goes, or null when there is no address
	 */
	public abstract EmailEntity getEmailTarget();
}

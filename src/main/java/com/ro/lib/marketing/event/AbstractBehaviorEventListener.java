/*
 * Turns an application event into one mail. A subclass picks the behavior row for the event; the
 * listener then checks that the row is active and that the event has an address. It fills the
 * subject and text templates from the event's bean properties and sends the message. Report
 * events, those extending AbstractVisitsListEvent, first generate an XLS file and attach it.
 * Reservation events with email sending turned off are dropped before any lookup.
 */
package com.ro.lib.marketing.event;

import com.ro.lib.common.entity.client.ClientEntity;
import com.ro.lib.common.entity.contact.EmailEntity;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;
import com.ro.lib.marketing.repo.BehaviorRepository;
import com.ro.lib.visit.event.AbstractReservationEvent;
import com.ro.lib.visit.event.reports.AbstractVisitsListEvent;

import java.io.File;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeansException;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationListener;
import org.springframework.mail.MailException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.util.PropertyPlaceholderHelper;

/**
 * Mails the behavior configured for an event to the event's email target. ${...} placeholders in
 * the behavior's subject and text are filled from the event's properties, for example
 * ${visit.guestName} or ${extraInfo[key]}; a placeholder that does not resolve stays as written.
 */
public abstract class AbstractBehaviorEventListener<E extends CommApplicationEvent> implements ApplicationListener<E> {

	/**
	 * The final true leaves unresolvable placeholders as written instead of failing. No
	 * default-value separator is set, so a colon is part of the property path.
	 */
	private static final PropertyPlaceholderHelper placeholders = new PropertyPlaceholderHelper("${", "}", null, true);

	protected final BehaviorEvent behaviorEvent;

	@Autowired
	private BehaviorRepository behaviorRepository;

	@Autowired
	private JavaMailSender mailSender;

	@Value("${ro.mail.from}")
	private String mailFrom;

	public AbstractBehaviorEventListener(BehaviorEvent behaviorEvent) {
		this.behaviorEvent = behaviorEvent;
	}

	/**
	 * Returns the behavior to mail for this event, or null to send nothing.
	 */
	public abstract BehaviorEntity getBehaviorEntity(E event);

	/**
	 * The client's own behavior for the event, else the client-less default.
	 */
	protected BehaviorEntity getBehaviorEntity(ClientEntity client, BehaviorEvent event) {
		BehaviorEntity behavior = null;
		if (client != null) {
			// The client's own row comes first; the repository returns null when the client has
			// none.
			behavior = behaviorRepository.findOneByClientIdAndEvent(client.getId(), event);
		}
		return behavior != null ? behavior : getBehaviorEntity(event);
	}

	protected BehaviorEntity getBehaviorEntity(BehaviorEvent event) {
		return behaviorRepository.findOneByClientIdIsNullAndEvent(event);
	}

	@Override
	public void onApplicationEvent(E event) {
		if (event instanceof AbstractReservationEvent && !((AbstractReservationEvent) event).isSendEmail()) {
			return;
		}
		BehaviorEntity behavior = getBehaviorEntity(event);
		// A client's inactive row is not replaced by the default, because the fallback runs only
		// when the client row is absent.
		if (behavior == null || !behavior.isActive()) {
			return;
		}
		EmailEntity target = event.getEmailTarget();
		if (target == null || StringUtils.isBlank(target.getEmailAddress())) {
			return;
		}
		// Only MessagingException and MailException are caught below; any other runtime exception,
		// for example from report generation, leaves this method.
		try {
			// Only report events build a multipart message, which the attachment needs; the others
			// are simple UTF-8 messages.
			boolean report = event instanceof AbstractVisitsListEvent;
			MimeMessage message = mailSender.createMimeMessage();
			MimeMessageHelper helper = new MimeMessageHelper(message, report, "UTF-8");
			helper.setFrom(mailFrom);
			helper.setTo(target.getEmailAddress());
			helper.setSubject(generateContent(behavior.getSubject(), event));
			// With one argument, setText sends the filled template as plain text, not HTML.
			helper.setText(generateContent(behavior.getText(), event));
			if (report) {
				AbstractVisitsListEvent reportEvent = (AbstractVisitsListEvent) event;
				// The report file is generated first, so the path read next points at a written
				// file.
				reportEvent.generateXLSReport();
				File file = new File(reportEvent.getAttachmentPath());
				helper.addAttachment(file.getName(), file);
			}
			mailSender.send(message);
		} catch (MessagingException | MailException e) {
			// A failed mail does not stop the event's other work.
			e.printStackTrace();
		}
	}

	private String generateContent(String template, E event) {
		final BeanWrapper properties = PropertyAccessorFactory.forBeanPropertyAccess(event);
		// A null template becomes empty text, so a behavior with no subject still sends, with an
		// empty subject.
		return placeholders.replacePlaceholders(StringUtils.defaultString(template), new PropertyPlaceholderHelper.PlaceholderResolver() {
			@Override
			public String resolvePlaceholder(String name) {
				try {
					// A missing property, or a null partway along the path, raises a
					// BeansException and resolves to null, which leaves the placeholder as
					// written. A null final value does the same.
					Object value = properties.getPropertyValue(name);
					return value != null ? value.toString() : null;
				} catch (BeansException e) {
					return null;
				}
			}
		});
	}
}

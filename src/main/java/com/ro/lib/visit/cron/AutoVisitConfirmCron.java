/*
 * Confirms pending reservations shortly before arrival. It finds PENDING visits from the
 * RESERVEOUT source that arrive within eight hours of the server clock and keeps only those of a
 * fixed set of venues. It confirms each one whose venue-local time has passed arrival minus
 * HOURS_MARGIN. Each confirmed visit is saved and flushed, and then a confirm-reservation
 * notification is sent. The notification carries a session token for the visit's person when one
 * can be created.
 */
package com.ro.lib.visit.cron;

import com.ro.lib.auth.service.AuthenticationService;
import com.ro.lib.auth.service.SessionAuthenticationToken;
import com.ro.lib.content.service.RestaurantService;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.event.service.ReservationNotificationService;
import com.ro.lib.visit.repo.VisitRepository;

import java.util.List;

import org.joda.time.DateTimeZone;
import org.joda.time.LocalDateTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("autoVisitConfirmCron")
public class AutoVisitConfirmCron {

	/**
	 * Hours before arrival from which a visit is confirmed: an arrival at 20:00 gives a threshold
	 * of 17:00.
	 */
	private static final int HOURS_MARGIN = 3;
	
	private static final int TIMEZONE_COVERS_MARGIN = 5;
	
	@Autowired
	private VisitRepository visitRepository;
	
	@Autowired
	private RestaurantService restaurantService;
	
	@Autowired
	private AuthenticationService authenticationService;
	
	@Autowired
	private ReservationNotificationService notificationService;
	
	/**
	 * Moves PENDING reservations of the listed venues to CONFIRMED once the
	 * venue's local time is past HOURS_MARGIN hours before arrival.
	 */
	public void autoConfirmVisits() {
		// The eight-hour bound is read in the JVM default zone, not the venue's, so the exact
		// per-venue cut-off is applied in the loop.
		List<VisitEntity> visits = visitRepository.findBySourceAndStatusAndLessThanArrival(
				VisitEntity.VisitSource.RESERVEOUT,
				VisitEntity.VisitStatus.PENDING,
				LocalDateTime.now().plusHours(8));
		
		for (VisitEntity visit : visits) {
			long venueId = visit.getVenue().getId();
			// Only the six venue ids listed go on; visits of every other venue stay PENDING.
			if (venueId != 490001l && venueId != 740001l && venueId != 750001l && venueId != 810001l
					&& venueId != 620001l && venueId != 109001l) {
				continue;
			}
			DateTimeZone timezone = DateTimeZone.forID(visit.getVenue().getDateTimeZone());
			LocalDateTime currentDayInTimeZone = new LocalDateTime(timezone);
			LocalDateTime arrivalInTimeZone = new LocalDateTime(visit.getArrival()).minusHours(HOURS_MARGIN);
			
			// The check is strictly after, so at exactly 17:00 venue time a 20:00 arrival is left
			// for a later call.
			if (currentDayInTimeZone.isAfter(arrivalInTimeZone)) {
				visit.setStatus(VisitEntity.VisitStatus.CONFIRMED);
				visitRepository.saveAndFlush(visit);
				fireEvent(visit);
			}
		}
	}
	
	/**
	 * Runs the same comparison for one fixed arrival in one fixed zone, with the default zone set
	 * to UTC, and prints when it would confirm.
	 */
	public static void main(String[] args) {
		DateTimeZone.setDefault(DateTimeZone.forID("UTC"));

		DateTimeZone timezone = DateTimeZone.forID("Asia/Dubai");
		LocalDateTime currentDayInTimeZone = new LocalDateTime(timezone);
		LocalDateTime arrivalInTimeZone = new LocalDateTime(new LocalDateTime(2013, 10, 8, 20, 0)).minusHours(HOURS_MARGIN);
		if (currentDayInTimeZone.isAfter(arrivalInTimeZone)) {
			System.out.println("DO CONFIRM");
		}
		
	}
	
	private void fireEvent(VisitEntity visit) {
		String tokenString = "";
		// With no person, or when token creation throws, tokenString stays empty and the
		// notification is still sent.
		try {
			if (visit.getPerson() != null) {
				SessionAuthenticationToken token = authenticationService.createSessionAuthenticationToken(visit
				.getPerson().getId());
				tokenString = token.getToken();
			}
		} catch (Exception e) {
			// the notification is sent without a token
		}
		notificationService.sendCommunication(visit, "http://booking.example", tokenString, BehaviorEntity.BehaviorEvent.CONFIRM_RESERVAION_EVENT);
	}
	
}

package com.ro.lib.visit.event.service;

import com.ro.lib.auth.service.AuthContext;
import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.content.service.RestaurantService;
import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.guest.service.GuestService;
import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.event.CommApplicationEvent;
import com.ro.lib.outlet.repo.AreaRepository;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.event.APICancelReservationClientNotificationEvent;
import com.ro.lib.visit.event.APIModifyReservationClientNotificationEvent;
import com.ro.lib.visit.event.APINewReservationClientNotificationEvent;
import com.ro.lib.visit.event.AbstractReservationEvent;
import com.ro.lib.visit.event.CancelReservationClientNotificationEvent;
import com.ro.lib.visit.event.CancelReservationEvent;
import com.ro.lib.visit.event.ConfirmReservationEvent;
import com.ro.lib.visit.event.ModifyReservationEvent;
import com.ro.lib.visit.event.NewReservationClientNotificationEvent;
import com.ro.lib.visit.event.NewReservationEvent;
import com.ro.lib.visit.event.OfflineReservationEvent;
import com.ro.lib.visit.event.UpcomingReservationEvent;
import com.ro.lib.visit.event.UpdateReservationClientNotificationEvent;

import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationEventPublisherAware;
import org.springframework.stereotype.Component;

/**
 * Publishes reservation communication events
 *
 */
@Component
public class ReservationNotificationService implements ApplicationEventPublisherAware {
	private ApplicationEventPublisher applicationEventPublisher;

    @Autowired
    private GuestService guestService;
    @Autowired
    private RestaurantService restaurantService;
    @Autowired
    private AreaRepository areaRepository;

    @Autowired
	private AuthContext authContext;

    /**
     * Uses the authentication token of the current context
     * @param visitEntity - visit information
     * @param baseUrl - Base URL which will be used for content generation
     * @param behaviorEvents - Optional event to send communication about
     */
    public void sendCommunication(VisitEntity visitEntity, String baseUrl, BehaviorEntity.BehaviorEvent... behaviorEvents) {
        // The token comes from the current authentication context, so callers outside a request
        // context should pass one explicitly.
        String token = authContext.getAuthenticationToken();
        sendCommunication(visitEntity, baseUrl, token, null, behaviorEvents);
    }

    /**
     *
     * @param visitEntity - visit information
     * @param baseUrl - Base URL which will be used for content generation
     * @param authToken - authentication token of the  initiator user
     * @param behaviorEvents - Optional event to send communication about
     */
    public void sendCommunication(VisitEntity visitEntity, String baseUrl, String authToken, BehaviorEntity.BehaviorEvent... behaviorEvents) {
        // Both SMS and email are sent by default.
        sendCommunication(visitEntity, baseUrl, authToken, null, true, true, behaviorEvents);
    }

    /**
     *
     * @param visitEntity - visit information
     * @param baseUrl - Base URL which will be used for content generation
     * @param behaviorEvents - Optional event to send communication about
     * @param extra - Map of additional data used later in content generation
     */
    public void sendCommunication(VisitEntity visitEntity, String baseUrl, Map<String, String> extra, BehaviorEntity.BehaviorEvent... behaviorEvents) {
        // Same as the token-passing variant, with the token taken from the current authentication
        // context.
        String token = authContext.getAuthenticationToken();
        sendCommunication(visitEntity, baseUrl, token, extra, behaviorEvents);
    }

    /**
     *
     * @param visitEntity - visit information
     * @param baseUrl - Base URL which will be used for content generation
     * @param authToken - authentication token of the  initiator user
     * @param behaviorEvents - Optional event to send communication about
     * @param extra - Map of additional data used later in content generation
     */
    public void sendCommunication(VisitEntity visitEntity, String baseUrl, String authToken, Map<String, String> extra, BehaviorEntity.BehaviorEvent... behaviorEvents) {
        sendCommunication(visitEntity, baseUrl, authToken, extra, true, true, behaviorEvents);
    }

    /**
     *
     * @param visitEntity - visit information
     * @param baseUrl - Base URL which will be used for content generation
     * @param authToken - authentication token of the  initiator user
     * @param behaviorEvents - Optional event to send communication about
     * @param sendEmail - weather to send communication email or not
     * @param sendSms - weather to send communication sms or not
     */
    public void sendCommunication(VisitEntity visitEntity, String baseUrl, String authToken, boolean sendSms, boolean sendEmail, BehaviorEntity.BehaviorEvent... behaviorEvents) {
        // Parameter order here is sendSms before sendEmail; swapping the two booleans switches
        // channels without any compile error.
        sendCommunication(visitEntity, baseUrl, authToken, null, sendSms, sendEmail, behaviorEvents);
    }

    /**
     *
     * @param visitEntity - visit information
     * @param baseUrl - Base URL which will be used for content generation
     * @param authToken - authentication token of the  initiator user
     * @param behaviorEvents - Optional event to send communication about
     * @param sendEmail - weather to send communication email or not
     * @param sendSms - weather to send communication sms or not
     */
    public void sendCommunication(VisitEntity visitEntity, String baseUrl, String authToken, Map<String, String> extra, boolean sendSms, boolean sendEmail, BehaviorEntity.BehaviorEvent... behaviorEvents) {
        // Guest stays null for visits without a person id; events then carry no guest.
        GuestEntity guest = null;
        if (visitEntity.getPersonId() != null) {
            guest = guestService.getGuest(visitEntity.getClientId(), visitEntity.getPersonId());
        }
        // Venue must be non-null; it is dereferenced here and again below.
        RestaurantEntity restaurantEntity = restaurantService.getById(visitEntity.getVenue().getId());

        // Partially offline venues always get an extra offline event appended to the requested
        // ones, even when none were requested.
        if (visitEntity.getVenue().isPartiallyOffline()) {
            behaviorEvents= ArrayUtils.addAll(behaviorEvents, BehaviorEntity.BehaviorEvent.OFFLINE_RESERVATION_EVENT);
        }

        // One separate event is published per behavior event; each gets its own event object.
        for (BehaviorEntity.BehaviorEvent behaviorEvent: behaviorEvents) {
            AbstractReservationEvent event = getEventObject(behaviorEvent);
            if (event != null) {
                event.setBaseURL(baseUrl);
                event.setVisit(visitEntity);
                event.setPlace(restaurantEntity);
                event.setToken(authToken);
                event.setGuest(guest);
                event.setSendEmail(sendEmail);
                event.setSendSms(sendSms);
                // The area is looked up again for every event in the loop.
                event.setArea(areaRepository.findOne(visitEntity.getAreaId()));

                // Extra entries are copied into each event individually, so every published event
                // carries all of them.
                if (extra != null) {
                    for (Map.Entry<String, String> entry : extra.entrySet()) {
                        event.addExtraInfo(entry.getKey(), entry.getValue());
                    }
                }

                sendCommunication(event);
            }
        }
    }

    public void sendCommunication(CommApplicationEvent event) {
        applicationEventPublisher.publishEvent(event);
    }

    /**
     * Returns a new event for each call; behavior events not listed here give null and are skipped
     * by the caller.
     */
    private AbstractReservationEvent getEventObject(BehaviorEntity.BehaviorEvent event) {
        switch (event) {
            case CACNEL_RESERVAION_EVENT:
                return new CancelReservationEvent();
            case MODIFY_RESERVAION_EVENT:
                return new ModifyReservationEvent();
            case NEW_RESERVAION_EVENT:
                return new NewReservationEvent();
            case CONFIRM_RESERVAION_EVENT:
                return new ConfirmReservationEvent();
            case UPCOMING_RESERVAION_EVENT:
                return new UpcomingReservationEvent();
            case CLIENT_NEW_RESERVAION_EVENT:
                return new NewReservationClientNotificationEvent();
            case CLIENT_CANCEL_RESERVAION_EVENT:
                return new CancelReservationClientNotificationEvent();
            case CLIENT_UPDATE_RESERVAION_EVENT:
                return new UpdateReservationClientNotificationEvent();
            case CLIENT_ACTION_NEW_RESERVAION_EVENT:
                return new APINewReservationClientNotificationEvent();
            case CLIENT_ACTION_CANCEL_RESERVAION_EVENT:
                return new APICancelReservationClientNotificationEvent();
            case CLIENT_ACTION_UPDATE_RESERVAION_EVENT:
                return new APIModifyReservationClientNotificationEvent();
            case OFFLINE_RESERVATION_EVENT:
                return new OfflineReservationEvent();
        }
        // Reached for any enum value without a case, so new reservation behavior events need a
        // case here to be published.
        return null;
    }

    @Override
	public void setApplicationEventPublisher(ApplicationEventPublisher applicationEventPublisher) {
		this.applicationEventPublisher = applicationEventPublisher;
	}
}

/*
 * Books restaurant visits through a remote HTTP availability-and-booking API and keeps a matching
 * local visit record. availability first asks the API for the exact requested slot. Only when no
 * slot matches does it fetch the hour on either side, and it returns the matching slots flagged as
 * available or not. reserve checks for overlapping visits and for the person's phone and email,
 * reruns availability, then calls createVisitEntity. createVisitEntity syncs the visit's comments,
 * books remotely, stores the returned booking id as a RESPAK comment and saves. cancelVisit
 * cancels by that stored id, and createForceVisitEntity saves a visit locally without any remote
 * call.
 */
package com.ro.lib.visit.booking.engine;

import com.ro.lib.common.entity.client.VisitAttribute;
import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.common.repo.PersonRepository;
import com.ro.lib.content.entity.PropertyEntity;
import com.ro.lib.content.repo.PlaceRepository;
import com.ro.lib.content.repo.PropertyRepository;
import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.guest.repo.GuestRepository;
import com.ro.lib.outlet.entity.AreaEntity;
import com.ro.lib.outlet.entity.OutletEntity;
import com.ro.lib.outlet.repo.OutletRepository;
import com.ro.lib.respak.objects.AffiliateRestaurantAvailabilityItem;
import com.ro.lib.respak.objects.BookingResult;
import com.ro.lib.respak.objects.FetchAffiliateAvailabilityResult;
import com.ro.lib.respak.objects.Timeslot;
import com.ro.lib.util.IdUtils;
import com.ro.lib.util.JsonUtils;
import com.ro.lib.util.ReservationAlreadyExistsAtTheSameTimeException;
import com.ro.lib.util.ReservationIsNotAvailableException;
import com.ro.lib.util.ReservationTimeAlreadyElapsedException;
import com.ro.lib.util.UserWithoutPhoneNumberException;
import com.ro.lib.visit.booking.query.BookingQuery;
import com.ro.lib.visit.booking.query.BookingRequest;
import com.ro.lib.visit.booking.query.HostedBookingRequest;
import com.ro.lib.visit.booking.query.RespakBookingRequest;
import com.ro.lib.visit.domain.AreaQueryResultStatus;
import com.ro.lib.visit.domain.ReservationQueryResult;
import com.ro.lib.visit.domain.RespakAvailableTimeSlot;
import com.ro.lib.visit.domain.RespakReservationQueryResult;
import com.ro.lib.visit.domain.RespakResultStatus;
import com.ro.lib.visit.domain.rule.VisitState;
import com.ro.lib.visit.entity.VisitCommentEntity;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitReferrerEntity;
import com.ro.lib.visit.repo.VisitReferrerRepository;
import com.ro.lib.visit.repo.VisitRepository;
import com.ro.lib.visit.service.AvailabilityResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.LocalDate;
import org.joda.time.LocalDateTime;
import org.joda.time.format.DateTimeFormat;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Scope;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Component;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriComponentsBuilder;

@Component("respakBookingEngine")
@Scope(value = "prototype")
@Data
public class RespakBookingEngine implements BookingEngine{
	/**
	 * Venue this instance serves. Its zone ID defines "now" for the past-time checks, and its
	 * client supplies the client id written on visits and guests.
	 */
	private OutletEntity outlet;
	
	@Autowired
	private GuestRepository guestRepo;

    @Autowired
    private VisitRepository visitRepo;
    
    @Autowired
    private OutletRepository		outletRepo;
    
    @Autowired
    private PersonRepository		personRepo;
    
    @Autowired
    private PlaceRepository placeRepository;

	@Autowired
	private PropertyRepository propertyRepository;

    @Autowired
	private VisitReferrerRepository	visitReferrerRepo;
	
	/**
	 * Sent as the APIKey query parameter on every remote call: availability, booking and
	 * cancellation.
	 */
	@Value("${respak.apikey}")
	private String			respakApiKey;
	
	/**
	 * Base address; "/FetchAvailability", "/MakeBooking" and "/CancelBooking" are appended to it.
	 */
	@Value("${respak.url}")
	private String			respakUrl;


	/**
	 * Stores the venue used by every later call; the repositories and configured values are
	 * injected fields, not constructor arguments.
	 */
	public RespakBookingEngine(OutletEntity outlet) {
	    this.outlet = outlet;
	}

    /**
     * Returns null without calling Respak when the start time is already in the past in the
     * venue's zone, so callers must be ready for null. Each end sends its own date, so the window
     * may run past midnight.
     */
    private FetchAffiliateAvailabilityResult getFetchAffiliateAvailabilityResult(LocalDateTime startTime, LocalDateTime endTime, BookingQuery query){
		// The venue's RESPAK property value is sent as the remote restaurantID. It is looked up
		// before the time check, even when no request is made.
		PropertyEntity propertyEntity = propertyRepository.findOneByVenueIdAndKey(query.getVenueId(), "RESPAK");
        FetchAffiliateAvailabilityResult fetchAffiliateAvailabilityResult = null;
        // The start time is read as wall-clock time in the venue's zone. A start of 18:00 checked
        // at a venue time of 18:05 is in the past, so the method returns null.
        DateTimeZone  tz        = DateTimeZone.forID(this.outlet.getDateTimeZone());
        DateTime venueNow = new DateTime(tz);
        DateTime queryStart = startTime.toDateTime(tz);
        if(!queryStart.isBefore(venueNow)) {
        RestTemplate restTemplate = new RestTemplate();
        // Dates go out as MM-dd-yyyy and times as HH:mm:ss, so a 19:30 start is sent as startTime
        // "19:30:00". The party size is the query's cover count.
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(this.respakUrl + "/FetchAvailability")
                .queryParam("APIKey", this.respakApiKey)
                .queryParam("startDate", startTime.toString("MM-dd-yyyy"))
                .queryParam("endDate", endTime.toString("MM-dd-yyyy"))
                .queryParam("startTime", startTime.toString("HH:mm:ss"))
                .queryParam("endTime", endTime.toString("HH:mm:ss"))
                .queryParam("partySize", String.valueOf(query.getCovers()))
                .queryParam("restaurantID", propertyEntity.getValue());

        // Asks for JSON; the request is a GET with no body, so the content type carries nothing.
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        HttpEntity<?> response = restTemplate.exchange(builder.build().toString(), HttpMethod.GET, requestEntity,
                String.class);
        // The body is read as a String and decoded into the result type by JsonUtils.
        fetchAffiliateAvailabilityResult =JsonUtils.instance.decode(response.getBody()
                .toString(), FetchAffiliateAvailabilityResult.class);
        }
        return fetchAffiliateAvailabilityResult;
    }

	/**
	 * Returns a RespakReservationQueryResult whose status is AVAILABLE when the exact arrival
	 * matches a remote slot, otherwise NOT_AVAILABLE with slots one hour later and earlier.
	 * reserve casts the result to that type.
	 */
	@AvailabilityResult
	@Override
    public ReservationQueryResult availability(BookingQuery query, VisitEntity existing){
		DateTimeZone  tz        = DateTimeZone.forID(this.outlet.getDateTimeZone());
		DateTime venueNow = new DateTime(tz);
		DateTime queryStart = query.getArrival().toDateTime(tz);
        // This check runs before the first fetch. Because of it, that fetch cannot return null,
        // which is why its result is read below without a null check.
        if(queryStart.isBefore(venueNow)) {
            throw new ReservationTimeAlreadyElapsedException("The provided query time has already passed");
        }


        // Passing the arrival as both ends asks for that single instant, on one date.
        FetchAffiliateAvailabilityResult fetchAffiliateAvailabilityResult = getFetchAffiliateAvailabilityResult(query.getArrival(), query.getArrival(), query);
		AffiliateRestaurantAvailabilityItem result = new AffiliateRestaurantAvailabilityItem();
		// Exact-time matches, matches one hour later and matches one hour earlier. Only the first
		// list decides availability.
		List<Timeslot> timeslots = new ArrayList<>();
		List<Timeslot> nxtTimeslots = new ArrayList<>();
        List<Timeslot> prevTimeslots = new ArrayList<>();
		// Only the first restaurant item in the reply is read; an empty item list leaves timeslots
		// empty and leads to the wider fetch.
		if(fetchAffiliateAvailabilityResult.getRestaurantAvailabilityItem().size() > 0) {
            for (Timeslot timeslot : fetchAffiliateAvailabilityResult.getRestaurantAvailabilityItem().get(0).getTimeslots()) {
                result.setName(fetchAffiliateAvailabilityResult.getRestaurantAvailabilityItem().get(0).getName());
                result.setRestaurantID(fetchAffiliateAvailabilityResult.getRestaurantAvailabilityItem().get(0).getRestaurantID());
                // Remote slot times are compared as ISO-8601 duration text. An arrival of 19:30
                // gives "PT19H30M", and an arrival of 19:00 gives "PT19H", with the minutes part
                // dropped.
                String minutes =  query.getArrival().getMinuteOfHour() == 0 ? "" : query.getArrival().toString("mm") +"M";
                // A slot matches when its time equals the arrival and the covers fall within its
                // party-size range, both ends inclusive. For example, 4 covers match a slot
                // allowing 2 to 6.
                if (timeslot.getTime().equals("PT" + query.getArrival().toString("HH") + "H" +minutes) &&
                        query.getCovers() <= timeslot.getMaxPartySize() &&
                        query.getCovers() >= timeslot.getMinPartySize()) {
                    // Overwrites the decoded slot's date and time with yyyy-MM-dd and HH:mm text;
                    // the slot parsing further down relies on exactly these patterns.
                    timeslot.setDate(query.getArrival().toString("yyyy-MM-dd"));
                    timeslot.setTime(query.getArrival().toString("HH:mm"));
                    timeslot.setPartySize(query.getCovers());
                    // Adds the slot only when no slot already in the list is equal by
                    // Timeslot.equals, so repeated entries in the reply are kept once.
                    boolean exist = false;
                    for(Timeslot ts : timeslots){
                        if(ts.equals(timeslot)){
                            exist =true;
                        }
                    }
                    if(!exist) {
                        timeslots.add(timeslot);
                    }
                }

            }
        }

		// The wider fetch runs only when no exact slot was found. Each end keeps its own date, so
		// an arrival of 23:30 asks for 22:30 to 00:30 of the next day.
		if(timeslots.size() == 0)
		{
            fetchAffiliateAvailabilityResult = getFetchAffiliateAvailabilityResult(query.getArrival().minusHours(1), query.getArrival().plusHours(1), query);
            // Null here means arrival minus one hour is already past in the venue zone. With an
            // arrival of 18:20 and a venue time of 18:00, the fetch is skipped and both neighbour
            // lists stay empty.
            if (fetchAffiliateAvailabilityResult != null && fetchAffiliateAvailabilityResult.getRestaurantAvailabilityItem().size()>0) {
                for (Timeslot timeslot : fetchAffiliateAvailabilityResult.getRestaurantAvailabilityItem().get(0).getTimeslots()) {
                    result.setName(fetchAffiliateAvailabilityResult.getRestaurantAvailabilityItem().get(0).getName());
                    result.setRestaurantID(fetchAffiliateAvailabilityResult.getRestaurantAvailabilityItem().get(0).getRestaurantID());
                    // The neighbour searches keep the arrival's minutes. An arrival of 19:30 looks
                    // for "PT20H30M" after it and "PT18H30M" before it.
                    String minutes =  query.getArrival().getMinuteOfHour() == 0 ? "" : query.getArrival().toString("mm") +"M";
                    if (timeslot.getTime().equals("PT" + query.getArrival().plusHours(1).toString("HH") + "H" +minutes) &&
                            query.getCovers() <= timeslot.getMaxPartySize() &&
                            query.getCovers() >= timeslot.getMinPartySize()) {

                        // The slot keeps the arrival's date while its time becomes the later hour
                        // in HH:mm form.
                        timeslot.setDate(query.getArrival().toString("yyyy-MM-dd"));
                        timeslot.setTime(query.getArrival().plusHours(1).toString("HH:mm"));
                        timeslot.setPartySize(query.getCovers());
                        boolean exist = false;
                        for (Timeslot ts : nxtTimeslots) {
                            if (ts.equals(timeslot)) {
                                exist = true;
                            }
                        }
                        if (!exist) {
                            nxtTimeslots.add(timeslot);
                        }
                    }

                    // Runs on the same slot object after the later-hour check. A slot rewritten
                    // there now holds HH:mm text and can no longer equal a "PT…" string, so it
                    // lands in one list only.
                    if (timeslot.getTime().equals("PT" + query.getArrival().minusHours(1).toString("HH") + "H" +minutes) &&
                            query.getCovers() <= timeslot.getMaxPartySize() &&
                            query.getCovers() >= timeslot.getMinPartySize()) {
                        // Same rewrite as above but with the earlier hour, so the parsing below
                        // accepts the slot.
                        timeslot.setDate(query.getArrival().toString("yyyy-MM-dd"));
                        timeslot.setTime(query.getArrival().minusHours(1).toString("HH:mm"));
                        timeslot.setPartySize(query.getCovers());
                        boolean exist = false;
                        for (Timeslot ts : prevTimeslots) {
                            if (ts.equals(timeslot)) {
                                exist = true;
                            }
                        }
                        if (!exist) {
                            prevTimeslots.add(timeslot);
                        }
                    }

                }
		    }
        }

        // The result echoes the query's venue, covers, arrival and departure whatever the outcome.
        RespakReservationQueryResult respakReservationQueryResult = new RespakReservationQueryResult(
                query.getVenueId(),
                query.getCovers(),
                query.getArrival(),
                query.getDeparture());

		// When no exact slot exists, only the neighbour lists are filled. When one exists, the
		// wider fetch never ran, so only the main list is filled.
		if(timeslots.size() == 0){
			respakReservationQueryResult.setAvailability(RespakResultStatus.NOT_AVAILABLE);
			List<RespakAvailableTimeSlot> nxtRespakAvailableTimeSlotList = new ArrayList<>();
			for(Timeslot ts: nxtTimeslots){
				// The time and the date are parsed separately with the patterns written earlier.
				// The time value therefore carries the formatter's default date, and the date
				// value carries midnight.
				RespakAvailableTimeSlot respakAvailableTimeSlot = new RespakAvailableTimeSlot(
						ts.getSpecialOfferID(),
						LocalDateTime.parse(ts.getTime(), DateTimeFormat.forPattern("HH:mm")),
						LocalDateTime.parse(ts.getDate(), DateTimeFormat.forPattern("yyyy-MM-dd")),
						ts.getDiscountDetails(),
						ts.getDiscountSummary(),
						ts.getNotes()
				);
				nxtRespakAvailableTimeSlotList.add(respakAvailableTimeSlot);
			}
			// The later-hour alternatives are set even when empty, so callers get a list rather
			// than nothing.
			respakReservationQueryResult.setNextRespakAvailableTimeSlot(nxtRespakAvailableTimeSlotList);

			List<RespakAvailableTimeSlot> prevRespakAvailableTimeSlotList = new ArrayList<>();
			for(Timeslot ts: prevTimeslots){
				RespakAvailableTimeSlot respakAvailableTimeSlot = new RespakAvailableTimeSlot(
						ts.getSpecialOfferID(),
						LocalDateTime.parse(ts.getTime(), DateTimeFormat.forPattern("HH:mm")),
						LocalDateTime.parse(ts.getDate(), DateTimeFormat.forPattern("yyyy-MM-dd")),
						ts.getDiscountDetails(),
						ts.getDiscountSummary(),
						ts.getNotes()
				);
				prevRespakAvailableTimeSlotList.add(respakAvailableTimeSlot);
			}
			// The earlier-hour alternatives, built the same way from prevTimeslots.
			respakReservationQueryResult.setPrevRespakAvailableTimeSlot(prevRespakAvailableTimeSlotList);

		} else if(timeslots.size() != 0) {
            // Slots that match the requested arrival exactly are reported as available.
            respakReservationQueryResult.setAvailability(RespakResultStatus.AVAILABLE);
			List<RespakAvailableTimeSlot> respakAvailableTimeSlotList = new ArrayList<>();
			for(Timeslot ts: timeslots){
				RespakAvailableTimeSlot respakAvailableTimeSlot = new RespakAvailableTimeSlot(
						ts.getSpecialOfferID(),
						LocalDateTime.parse(ts.getTime(), DateTimeFormat.forPattern("HH:mm")),
						LocalDateTime.parse(ts.getDate(), DateTimeFormat.forPattern("yyyy-MM-dd")),
						ts.getDiscountDetails(),
						ts.getDiscountSummary(),
						ts.getNotes()
				);
				respakAvailableTimeSlotList.add(respakAvailableTimeSlot);
			}
			// Only this list is set on the available path; the next and previous lists are not
			// assigned here.
			respakReservationQueryResult.setRespakAvailableTimeSlot(respakAvailableTimeSlotList);
		}
		return respakReservationQueryResult;
	}

    /**
     * Returns null: this engine has no area lookup.
     */
    @Override
    public AreaEntity getAreaEntity(long areaId) {
        return null;
    }

    /**
     * Returns null for any status; area status is not computed by this engine.
     */
    @Override
    public AreaQueryResultStatus getStatus(AreaAvailabilityStatus status, boolean isClosed) {
        return null;
    }

    /**
     * Returns null; alternatives come only from the lists that availability builds.
     */
    @Override
    public LocalDateTime getNextAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaManager, LocalDateTime forwardLimit, int minutesIncrement) {
        return null;
    }

    /**
     * Returns null, as with the next-availability search.
     */
    @Override
    public LocalDateTime getPreviousAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaManager, LocalDateTime backwardLimit, int minutesIncrement) {
        return null;
    }

    /**
     * Returns null; the promotion search is not run here.
     */
    @Override
    public LocalDateTime getPreviousAvailabilityForPromotion(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaManager, LocalDateTime backwardLimit, LocalDateTime forwordLimit, int minutesIncrement) {
	    return null;
    }

    /**
     * Returns null, as with the previous promotion search.
     */
    @Override
    public LocalDateTime getNextAvailabilityForPromotion(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaManager, LocalDateTime backwardLimit, LocalDateTime forwordLimit, int minutesIncrement) {
	    return null;
    }

    /**
     * Returns null; current area availability is not computed here.
     */
    @Override
    public AreaAvailabilityResult getCurrentAvailability(BookingQuery query, VisitEntity existing, GuestEntity guest, long areaId, AreaVisitManager areaManager){
		return null;
	}

    /**
     * Normal booking: not forced, and no update source.
     */
    @Override
    public VisitEntity reserve(BookingRequest request, VisitEntity existing) {
        return reserve(request, existing, false, null);
    }

    /**
     * Passes the force flag and update source through to the four-argument reserve.
     */
    @Override
    public VisitEntity forceReserve(BookingRequest request, VisitEntity existing, Long updateSource) {
        return reserve(request, existing, true, updateSource);
    }

    /**
     * Checks, in order, for overlapping visits, for the person's phone and email, and for live
     * availability, then books through createVisitEntity. Any failed check throws before anything
     * is saved or sent for booking.
     */
    @Override
    public VisitEntity reserve(BookingRequest request, VisitEntity existing, boolean forceReserve, Long updateSource) {

        // Visits of the same person in a 90-minute window either side of the start. A 19:00 start
        // searches from 17:30 to 20:30.
        List<VisitEntity> visitEntities = visitRepo.getPersonVisits(request.getPersonId(),request.getStart().minusMinutes(90), request.getStart().plusMinutes(90));
        // Requests flagged for multiple reservations skip the overlap checks entirely.
        if(!request.multipleReservation) {
            // For a new booking, any visit found in the window is treated as an overlap.
            if(existing == null && visitEntities != null && !visitEntities.isEmpty()) {
                throw new ReservationAlreadyExistsAtTheSameTimeException("It seems that you already have a reservation that overlaps this one. " +
                        "Please cancel or update that reservation.");
            } else {
                // For an edit, the visit being edited is skipped by id. Each other visit uses its
                // planned arrival, or its actual arrival when no planned one is set.
                if(existing != null) {
                    for (VisitEntity visitEntity: visitEntities) {
                        if(visitEntity.getId() != existing.getId()) {
                            LocalDateTime arrival = visitEntity.getArrival() == null ? visitEntity.getActualArrival():visitEntity.getArrival();
                            LocalDateTime existingArrival = existing.getArrival() == null ? existing.getActualArrival():existing.getArrival();

                            if(arrival.isEqual(existingArrival) ||
                                    (arrival.isAfter(existingArrival.minusMinutes(90)) || arrival.isBefore(existingArrival.plusMinutes(90)))){
                                throw new ReservationAlreadyExistsAtTheSameTimeException("It seems that you already have a reservation that overlaps this one. " +
                                        "Please cancel or update that reservation.");
                            }
                        }
                    }
                }
            }
        }

        // The default phone and default email must both be set; a missing one throws before the
        // remote calls, which need both.
        PersonEntity personEntity = personRepo.findOne(request.getPersonId());
        if(personEntity.getContact().getDefaultPhone() == null) {
            throw new UserWithoutPhoneNumberException("Please enter a valid phone number.");
        }

        if(personEntity.getContact().getDefaultEmail() == null) {
            throw new UserWithoutPhoneNumberException("Please enter a valid email.");
        }

        // Reruns availability for the request's own query, so a past arrival throws
        // ReservationTimeAlreadyElapsedException from there, and a missing exact slot is refused
        // here.
        RespakReservationQueryResult respakReservationQueryResult = (RespakReservationQueryResult)availability(request.getReservationQuery(), existing);
        if(!respakReservationQueryResult.getAvailability().equals(RespakResultStatus.AVAILABLE)){
            throw new ReservationIsNotAvailableException("Reservation is not available");
        }

        // Called with isWaitingList false, so the saved visit is PENDING.
        return createVisitEntity(request, existing, request.getReservationQuery(), false);

    }

    /**
     * Tells built-in comment codes from venue-specific attribute codes; the comment handling below
     * relies on this split.
     */
    public boolean visitCodeContains(String value ) {
        return VisitCode.visitCodeContains(value);
    }

    /**
     * Builds or updates the local visit, books it with Respak, and saves it. For an existing
     * visit, the old Respak booking is cancelled once the new one is made.
     */
    @Override
    public VisitEntity createVisitEntity(BookingRequest request, VisitEntity existing, BookingQuery query, boolean isWaitingList){
		// The RESPAK property value becomes the restaurantID sent to MakeBooking.
		PropertyEntity propertyEntity = propertyRepository.findOneByVenueIdAndKey(query.getVenueId(), "RESPAK");

		RespakBookingRequest respakBookingRequest = null;

		// The discount and special-offer fields for MakeBooking are read from this cast request.
		if(request instanceof RespakBookingRequest) {
            respakBookingRequest = (RespakBookingRequest) request;
        }

        VisitEntity visitEntity = null;

	    if(existing != null) {
            // The stored visit is reloaded by id, so comment changes act on the persisted list
            // rather than on the caller's copy.
            visitEntity = visitRepo.findOne(existing.getId());

            // Comments are indexed for lookup. A code outside VisitCode goes under its own code
            // and also under "ClientVisitAttribute", where the last one seen wins. A null code
            // goes under COMMENT, and a VisitCode code goes under its name. For codes ABC and
            // SMOKING, this gives the keys ClientVisitAttribute, ABC and SMOKING.
            Map<String, VisitCommentEntity> commentsMap = new HashMap<>();

            for (VisitCommentEntity visitCommentEntity : visitEntity.getComments()) {
                if (visitCommentEntity.getCode() != null && !visitCodeContains(visitCommentEntity.getCode())) {
                    commentsMap.put("ClientVisitAttribute", visitCommentEntity);
                    commentsMap.put(visitCommentEntity.getCode(), visitCommentEntity);
                } else if (visitCommentEntity.getCode() == null) {
                    commentsMap.put(VisitCode.COMMENT.name(), visitCommentEntity);
                }else {
                    commentsMap.put(visitCommentEntity.getCode(), visitCommentEntity);
                }
            }

            // The smoking comment has three outcomes: a non-empty value updates the existing
            // comment, a non-empty value with no comment adds one, and an empty value removes the
            // existing one.
            if(request.getSmokingArea() != null && !request.getSmokingArea().isEmpty() &&
                    commentsMap.containsKey(VisitCode.SMOKING.name())) {
                updateComment(VisitCode.SMOKING.name(), request.getSmokingArea(), commentsMap.get(VisitCode.SMOKING.name()), request, query);
            }

            if(request.getSmokingArea() != null && !request.getSmokingArea().isEmpty() &&
                    !commentsMap.containsKey(VisitCode.SMOKING.name())) {
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity, VisitCode.SMOKING.name(), request.getSmokingArea(), request, query);
                visitEntity.getComments().add(visitCommentEntity);
            }

            if((request.getSmokingArea() == null || request.getSmokingArea().isEmpty()) &&
                commentsMap.containsKey(VisitCode.SMOKING.name())) {
                VisitCommentEntity visitCommentEntity = commentsMap.get(VisitCode.SMOKING.name());
                visitEntity.getComments().remove(visitCommentEntity);
            }


            // The free-text comment follows the same update, add and remove rule as smoking.
            if(request.getComment() != null && !request.getComment().isEmpty() &&
                    commentsMap.containsKey(VisitCode.COMMENT.name())) {
                updateComment(VisitCode.COMMENT.name(), request.getComment(), commentsMap.get(VisitCode.COMMENT.name()), request, query);
            }

            if(request.getComment() != null && !request.getComment().isEmpty() &&
                    !commentsMap.containsKey(VisitCode.COMMENT.name()) ) {
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity, VisitCode.COMMENT.name(), request.getComment(), request, query);
                visitEntity.getComments().add(visitCommentEntity);
            }

            if((request.getComment() == null || request.getComment().isEmpty()) &&
                    commentsMap.containsKey(VisitCode.COMMENT.name())) {

                VisitCommentEntity visitCommentEntity = commentsMap.get(VisitCode.COMMENT.name());
                visitEntity.getComments().remove(visitCommentEntity);
            }

            // The single-attribute field is used only when the attribute map is null or empty.
            // updateComment then sets both the code and the text to the attribute value.
            if(request.getClientVisitAttributes() == null || request.getClientVisitAttributes().isEmpty()) {
                if (request.getClientVisitAttribute() != null && !request.getClientVisitAttribute().isEmpty() &&
                        commentsMap.containsKey("ClientVisitAttribute")) {
                    updateComment(request.getClientVisitAttribute(), request.getClientVisitAttribute(), commentsMap.get("ClientVisitAttribute"), request, query);
                } else if ((request.getClientVisitAttribute() != null && !request.getClientVisitAttribute().isEmpty()) &&
                        !commentsMap.containsKey("ClientVisitAttribute")) {
                    VisitCommentEntity visitCommentEntity = createNewComment(visitEntity, request.getClientVisitAttribute(), request.getClientVisitAttribute(), request, query);
                    visitEntity.getComments().add(visitCommentEntity);
                } else if ((request.getClientVisitAttribute() == null || request.getClientVisitAttribute().isEmpty()) &&
                        commentsMap.containsKey("ClientVisitAttribute")) {
                    VisitCommentEntity visitCommentEntity = commentsMap.get("ClientVisitAttribute");
                    visitEntity.getComments().remove(visitCommentEntity);
                }
            }

            // Syncs the map of attributes against the venue's defined codes, using the index built
            // above.
            handleClientVisitAttributes(request, query, visitEntity, visitEntity.getComments(), commentsMap);
            visitEntity.setUpdatedBy(request.getPersonId());
        } else {
            // New visit: the id is assigned only just before saving, after the remote booking
            // succeeds.
            visitEntity = new VisitEntity();
            visitEntity.setCreateTimestamp(new LocalDateTime());

            List<VisitCommentEntity> comments = new ArrayList<>();
            if (request.getSmokingArea() != null && !request.getSmokingArea().isEmpty()) {
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity, VisitCode.SMOKING.name(), request.getSmokingArea(), request, query);
                comments.add(visitCommentEntity);
            }
            if(request.getComment() != null && !request.getComment().isEmpty()) {
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity, VisitCode.COMMENT.name(), request.getComment(), request, query);
                comments.add(visitCommentEntity);
            }

            // A promotion sets the promotion id and also records its title as a PROMOTION comment.
            if(request.getPromotion() != null) {
                visitEntity.setPromotionId(request.getPromotion().getId());

                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity, VisitCode.PROMOTION.name(), request.getPromotion().getTitle(), request, query);
                comments.add(visitCommentEntity);
            }
            if((request.getClientVisitAttribute() != null && !request.getClientVisitAttribute().isEmpty())){
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity, request.getClientVisitAttribute(), request.getClientVisitAttribute(), request, query);
                comments.add(visitCommentEntity);
            }

            // An empty index means every valid code in the request is added as a new comment.
            handleClientVisitAttributes(request, query, visitEntity, comments, new HashMap<>());

            visitEntity.setComments(comments);
            visitEntity.setMedium(request.medium);
            visitEntity.setSource(request.source);
        }

        // The person is taken from the query's person id, while reserve checked the request's.
        PersonEntity personEntity = personRepo.findOne(query.getPersonId());

        // A custom guest name is used only for multiple-reservation requests that give one;
        // otherwise the person's own name is used.
        if(request.isMultipleReservation()) {
            if(request.getGuestName() != null && !request.getGuestName().isEmpty()) {
                visitEntity.setGuestName(request.guestName);
            }else {
                visitEntity.setGuestName(personEntity.getName());
            }
        }else {
            visitEntity.setGuestName(personEntity.getName());
        }


        // Reads the default phone that reserve required, so a direct caller must ensure it exists.
        visitEntity.setGuestPhoneNumber(personEntity.getContact().getDefaultPhone().getNumber());
        visitEntity.setAreaId(request.areaId);
        visitEntity.setClientId(outlet.getClient().getId());
        visitEntity.setClient(outlet.getClient());
        visitEntity.setCovers(request.covers);
        visitEntity.setArrival(request.start);
        visitEntity.setDeparture(request.end);
        // A referrer of 0 means none, and it clears any referrer already on an edited visit.
        if(request.referrer != 0) {
            visitEntity.setReferrer(visitReferrerRepo.findOne(request.referrer));
        }
        else {
            visitEntity.setReferrer(null);
        }
        if (isWaitingList) {
            visitEntity.setStatus(VisitEntity.VisitStatus.WAITING_LIST);
        } else {
            visitEntity.setStatus(VisitEntity.VisitStatus.PENDING);
        }
        visitEntity.setVenue(outletRepo.findOne(request.getVenueId()));
        visitEntity.setCreatedBy(request.getPersonId());
        visitEntity.setPersonId(request.getPersonId());
        visitEntity.setPerson(personEntity);
        // The update source is the requesting person here, not the updateSource argument of
        // reserve.
        visitEntity.setUpdateSource(request.getPersonId());


        // One guest record per client and person. It is created and flushed when missing, so it
        // exists even if the booking below is refused.
        GuestEntity guestEntity = guestRepo.getClientGuest(this.outlet.getClient().getId(), visitEntity.getPersonId());
        if (guestEntity == null) {
            guestEntity = new GuestEntity();
            guestEntity.setClientId(this.outlet.getClient().getId());
            guestEntity.setCreateTimestamp(new LocalDateTime());
            guestEntity.setGuestSince(new LocalDate());
            guestEntity.setPerson(personEntity);
            guestEntity.setPersonId(visitEntity.getPersonId());
            guestEntity = guestRepo.saveAndFlush(guestEntity);
        }

        visitEntity.setPerson(guestEntity.getPerson());

        // Everything before the last space-separated word is the first name. "Ana Maria Lopez"
        // gives "Ana Maria" and "Lopez", while a single word "Ana" gives an empty first name and
        // "Ana" as the last name.
        String firstName = "";
        String[] nameParts = guestEntity.getPerson().getName().split(" ");
        for(int i=0;i<nameParts.length;i++){
            if(i==nameParts.length-1){
                break;
            }
            firstName+=nameParts[i]+" ";
        }
        String lastName=nameParts[nameParts.length-1].trim();


		// Notes are built from the comments as synced above, so edits made in this call are
		// included.
		String respakNotes = getRespakComments(visitEntity);
		HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
		RestTemplate restTemplate = new RestTemplate();
		// Respak has no update call here, so an edit makes a fresh booking and then cancels the
		// stored one, whose RESPAK comment is removed so that only the new booking id is kept.
		String bookingId = null;
		// For an edit, bookingId starts as an empty string, not null, so the cancel step below
		// runs on every edit even when no RESPAK comment exists.
		VisitCommentEntity respakComment = null;
		if(existing!=null){
			bookingId = "";
			for(VisitCommentEntity vComment: visitEntity.getComments()){
				if(VisitCode.RESPAK.name().equals(vComment.getCode())){
					bookingId = vComment.getComment();
					respakComment = vComment;
					break;
				}
			}
		}
		// Empty discount fields fall back to a single space, and a missing special offer falls
		// back to "0". The phone is sent as "00", then the calling code, then the number, so code
		// 44 and number 123456 give "0044123456".
		UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(this.respakUrl + "/MakeBooking")
				.queryParam("APIKey", this.respakApiKey)
				.queryParam("restaurantID", propertyEntity.getValue())
				.queryParam("date", visitEntity.getArrival().toString("MM-dd-yyyy"))
				.queryParam("time", visitEntity.getArrival().toString("HH:mm:ss"))
				.queryParam("partySize", visitEntity.getCovers())
				.queryParam("notes", respakNotes)
				.queryParam("discountDetails", (respakBookingRequest.getDiscountDetails() != null && !respakBookingRequest.getDiscountDetails().isEmpty()) ?
						respakBookingRequest.getDiscountDetails() : " " )
				.queryParam("specialOfferID", (respakBookingRequest.getSpecialOfferID() != null && !respakBookingRequest.getSpecialOfferID().isEmpty()) ?
						respakBookingRequest.getSpecialOfferID() : "0")
				.queryParam("title", " " )
				.queryParam("firstName", firstName.trim())
				.queryParam("lastName", lastName.trim())
				.queryParam("phoneType", "2")
				.queryParam("phoneNumber", "00" + guestEntity.getPerson().getContact().getDefaultPhone().getCountry().getCallingCode() + guestEntity.getPerson().getContact().getDefaultPhone().getNumber() )
				.queryParam("email", guestEntity.getPerson().getContact().getDefaultEmail().getEmailAddress() )
				.queryParam("discountSummary", (respakBookingRequest.getDiscountSummary() != null && !respakBookingRequest.getDiscountSummary().isEmpty()) ?
						respakBookingRequest.getDiscountSummary() : " ");
		HttpEntity<?> response = restTemplate.exchange(builder.build().toString(), HttpMethod.GET, requestEntity,
				String.class);
		// A GET with query parameters carries the whole booking; the reply body is decoded as a
		// BookingResult.
		BookingResult bookingResult = JsonUtils.instance.decode(response.getBody().toString(), BookingResult.class);

        // A result of the text "false" throws with the remote error, or with a default message
        // when the error is empty. Nothing is saved in that case.
        if("false".equals(bookingResult.getResult())){
		    if(!bookingResult.getError().isEmpty()) {
                throw new ReservationIsNotAvailableException(bookingResult.getError());
            } else {
                throw new ReservationIsNotAvailableException("Reservation is not available");
            }
        }

		// The old booking is cancelled only once the new one is made, so a refused edit keeps it
		// and its comment. The cancel reply is not inspected.
		if(bookingId!=null){
			visitEntity.getComments().remove(respakComment);
			UriComponentsBuilder cancelBuilder = UriComponentsBuilder.fromHttpUrl(this.respakUrl + "/CancelBooking")
					.queryParam("APIKey", this.respakApiKey)
					.queryParam("bookingID", bookingId);
			restTemplate.exchange(cancelBuilder.build().toString(), HttpMethod.GET, requestEntity,
					String.class);
		}

		// The new remote booking id is stored as a RESPAK comment; cancelVisit and later edits
		// read it back.
		VisitCommentEntity visitCommentEntity = createNewComment(visitEntity, VisitCode.RESPAK.name(), bookingResult.getBookingInfoItem().getBookingID().toString(), request, query);

		// The loaded list is kept even when emptied: comments are orphan-removed, so replacing it fails.
		if(visitEntity.getComments() != null){
			visitEntity.getComments().add(visitCommentEntity);
		}else{
			List<VisitCommentEntity> comments = new ArrayList<>();
			comments.add(visitCommentEntity);
			visitEntity.setComments(comments);
		}

        // Edited visits keep their id; only new ones get a fresh id.
        if(existing==null){
            visitEntity.setId(IdUtils.newID());
        }
		// Saving flushes the visit and its comments in one step after the remote booking is done.
		return visitRepo.saveAndFlush(visitEntity);
	}

    /**
     * Syncs attribute comments with the request's map, limited to the codes the venue defines.
     * Empty codes and unknown codes are skipped. A request without a map has none to sync.
     */
    private void handleClientVisitAttributes(BookingRequest request, BookingQuery query, VisitEntity visitEntity, List<VisitCommentEntity> comments, Map<String, VisitCommentEntity>commentsMap){
        // A null map returns early; an empty map still runs the removal loop, which drops every
        // defined attribute comment.
        if (request.getClientVisitAttributes() == null)
            return;
        // The venue's own attribute definitions decide which codes may become comments.
        List<VisitAttribute> allVisitAttributes = outletRepo.findOne(request.getVenueId()).getAllVisitAttributes();
        Set<String> allClientVisitAttributeCodes = new HashSet<>();
        for (VisitAttribute visitAttribute : allVisitAttributes){
            allClientVisitAttributeCodes.add(visitAttribute.getCommentCode());
        }

        Set<String> newClientVisitAttributeCodes = new HashSet<>();
        for (Map.Entry<String,String> newClientVisitAttribute : request.getClientVisitAttributes().entrySet()){
            String commentCode = newClientVisitAttribute.getKey();
            String comment = newClientVisitAttribute.getValue();

            // filter null or empty code
            if (StringUtils.isEmpty(commentCode)){
                continue;
            }
            // filter codes the venue doesn't define
            if (!allClientVisitAttributeCodes.contains(commentCode)){
                continue;
            }
            newClientVisitAttributeCodes.add(commentCode);
            // A code already indexed is rewritten in place; otherwise a new comment is added to
            // the list passed in.
            if (commentsMap.containsKey(commentCode)){
                updateComment(commentCode,comment, commentsMap.get(commentCode), request, query);
            }else{
                VisitCommentEntity visitCommentEntity = createNewComment(visitEntity, commentCode, comment, request, query);
                comments.add(visitCommentEntity);
            }
        }

        // Defined codes absent from the request have their comments removed. For a code with no
        // indexed comment, the lookup gives null.
        for (String clientVisitAttributeCode : allClientVisitAttributeCodes){
            if (!newClientVisitAttributeCodes.contains(clientVisitAttributeCode)){
                comments.remove(commentsMap.get(clientVisitAttributeCode));
            }
        }
    }

    /**
     * Joins the notes sent to the remote booking in comment-list order. A SMOKING comment
     * contributes its code, not its text, and a COMMENT contributes its text. SMOKING followed by
     * COMMENT "window" gives "SMOKING,window", with the trailing comma cut.
     */
    private String getRespakComments(VisitEntity visitEntity){
		String respakComments = "";
		for(VisitCommentEntity visitComment: visitEntity.getComments()){
		    if(VisitCode.SMOKING.name().equals(visitComment.getCode())){
		        respakComments+=visitComment.getCode()+",";
            }
		    if(VisitCode.COMMENT.name().equals(visitComment.getCode())){
                respakComments+=visitComment.getComment()+",";
            }
        }
		if(!respakComments.isEmpty()) {
		    return respakComments.substring(0, respakComments.lastIndexOf(","));
        }
		return "";
	}

    /**
     * The timestamp is the request's start time, not the current time, and the author is reset to
     * the query's person.
     */
    private void updateComment(String commentCode, String comment, VisitCommentEntity visitCommentEntity, BookingRequest request, BookingQuery query) {
        visitCommentEntity.setCreatedBy(query.getPersonId());
        visitCommentEntity.setUpdateTimestamp(request.start);
        visitCommentEntity.setCode(commentCode);
        visitCommentEntity.setComment(comment);
    }

    /**
     * Only links the comment to the visit; the caller must add it to the visit's comment list.
     */
    private VisitCommentEntity createNewComment(VisitEntity visitEntity, String commentCode, String comment, BookingRequest request, BookingQuery query) {
        VisitCommentEntity visitCommentEntity = new VisitCommentEntity();
        visitCommentEntity.setCode(commentCode);
        visitCommentEntity.setId(IdUtils.newID());
        visitCommentEntity.setCreatedBy(query.getPersonId());
        visitCommentEntity.setCreateTimestamp(request.start);
        visitCommentEntity.setUpdateTimestamp(request.start);
        visitCommentEntity.setComment(comment);
        visitCommentEntity.setVisit(visitEntity);
        return visitCommentEntity;
    }

    /**
     * Cancels the remote booking named by the first RESPAK comment, drops that comment and saves.
     * With no RESPAK comment, an empty bookingID is sent and nothing is removed. The reply is not
     * read, and the visit status is not changed.
     */
    public void cancelVisit(VisitEntity visitEntity){

        String bookingId = "";
        VisitCommentEntity respakComment = null;
        for(VisitCommentEntity vComment: visitEntity.getComments()){
            if(VisitCode.RESPAK.name().equals(vComment.getCode())){
                bookingId = vComment.getComment();
                respakComment = vComment;
                break;
            }
        }
        visitEntity.getComments().remove(respakComment);
        HttpHeaders requestHeaders = new HttpHeaders();
        requestHeaders.setAccept(Arrays.asList(MediaType.APPLICATION_JSON));
        requestHeaders.setContentType(MediaType.APPLICATION_JSON);

        HttpEntity<?> requestEntity = new HttpEntity<Object>(requestHeaders);
        RestTemplate restTemplate = new RestTemplate();
        UriComponentsBuilder builder = UriComponentsBuilder.fromHttpUrl(this.respakUrl + "/CancelBooking")
                .queryParam("APIKey", this.respakApiKey)
                .queryParam("bookingID", bookingId);
        restTemplate.exchange(builder.build().toString(), HttpMethod.GET, requestEntity,
                String.class);
        visitRepo.saveAndFlush(visitEntity);
    }

    /**
     * Writes the visit locally only, with no availability check, overlap check or remote booking.
     * A new visit gets its id at once.
     */
    @Override
    public VisitEntity createForceVisitEntity(HostedBookingRequest request, VisitEntity existing, BookingQuery query, Long updateSource) {

        VisitEntity visitEntity = null;
        if(existing != null) {
            visitEntity = visitRepo.findOne(existing.getId());
            visitEntity.setUpdatedBy(request.getPersonId());
        } else {
            visitEntity = new VisitEntity();
            visitEntity.setId(IdUtils.newID());
            visitEntity.setCreateTimestamp(new LocalDateTime());
            visitEntity.setMedium(request.medium);
            visitEntity.setSource(request.source);
        }

        // Works on the loaded list when there is one, so comments are changed in place.
        List<VisitCommentEntity> comments = visitEntity.getComments();
        if (comments == null) {
            comments = new ArrayList<>();
        }

        // A blank smoking value leaves any existing smoking comment untouched. Otherwise the
        // SMOKING comment is found or created, and its text is set with the current time.
        if (StringUtils.isNotBlank(request.getSmokingArea())) {
            VisitCommentEntity visitCommentEntity = null;
            if (visitEntity.getComments() != null) {
                for (VisitCommentEntity comment : visitEntity.getComments()) {
                    if ("SMOKING".equals(comment.getCode())) {
                        visitCommentEntity = comment;
                        break;
                    }
                }
            }

            if (visitCommentEntity == null) {
                visitCommentEntity = new VisitCommentEntity();
                visitCommentEntity.setId(IdUtils.newID());
                visitCommentEntity.setCode(VisitCode.SMOKING.name());
                visitCommentEntity.setCreatedBy(query.getPersonId());
                visitCommentEntity.setVisit(visitEntity);
                visitCommentEntity.setCreateTimestamp(request.start);
                comments.add(visitCommentEntity);
            }

            visitCommentEntity.setUpdateTimestamp(new LocalDateTime(System.currentTimeMillis()));
            visitCommentEntity.setComment(request.getSmokingArea());
        }

        // A null comment leaves everything as it is. A blank one clears the text of the matching
        // comment to "" rather than removing it. Otherwise the trimmed text is stored. A comment
        // counts as matching when its code is null, COMMENT or empty.
        if (request.getComment() != null) {
            VisitCommentEntity visitCommentEntity = null;
            if (visitEntity.getComments() != null) {
                for (VisitCommentEntity comment : visitEntity.getComments()) {
                    if (comment.getCode() == null || comment.getCode().equals(VisitCode.COMMENT.name()) || comment.getCode().equals("")) {
                        visitCommentEntity = comment;
                        break;
                    }

                }
            }

            if (StringUtils.isNotBlank(request.getComment())) {

                if (visitCommentEntity == null) {
                    visitCommentEntity = new VisitCommentEntity();
                    visitCommentEntity.setId(IdUtils.newID());
                    visitCommentEntity.setCode(VisitCode.COMMENT.name());
                    visitCommentEntity.setCreatedBy(query.getPersonId());
                    visitCommentEntity.setCreateTimestamp(request.start);
                    visitCommentEntity.setVisit(visitEntity);
                    comments.add(visitCommentEntity);
                }

                visitCommentEntity.setUpdateTimestamp(new LocalDateTime(System.currentTimeMillis()));
                visitCommentEntity.setComment(request.getComment().trim());

            } else if (visitCommentEntity != null) {
                visitCommentEntity.setUpdateTimestamp(new LocalDateTime(System.currentTimeMillis()));
                visitCommentEntity.setComment("");
            }
        }

        visitEntity.setComments(comments);

        // The guest name is always replaced, even with null, while the phone is replaced only when
        // one is given.
        visitEntity.setGuestName(request.guestName);
        if (request.guestPhone != null) {
            visitEntity.setGuestPhoneNumber(request.guestPhone);
        }
        visitEntity.setAreaId(request.areaId);
        visitEntity.setClientId(outlet.getClient().getId());
        visitEntity.setClient(outlet.getClient());
        if(request.referrer != 0) {
            visitEntity.setReferrer(visitReferrerRepo.findOne(request.referrer));
        }
        else {
            visitEntity.setReferrer(null);
        }

        // Bookings that are not walk-ins keep an existing status unless waiting-listed, and set
        // the planned covers and arrival. Walk-ins become ARRIVED when no status exists yet, and
        // set the actual covers and arrival instead.
        if(request.getWalkin() == null || !request.getWalkin()) {
            if (request.isWaitingList())
                visitEntity.setStatus(VisitEntity.VisitStatus.WAITING_LIST);
            else if (visitEntity.getStatus() != null)
                visitEntity.setStatus(visitEntity.getStatus());
            else
                visitEntity.setStatus(VisitEntity.VisitStatus.PENDING);
            visitEntity.setCovers(request.covers);
            visitEntity.setArrival(request.start);
        } else {

            if(visitEntity.getStatus() == null) {
                visitEntity.setStatus(VisitEntity.VisitStatus.ARRIVED);
            }else{
                visitEntity.setStatus(visitEntity.getStatus());
            }
            visitEntity.setActualCovers(request.covers);
            visitEntity.setActualArrival(request.start);

        }
        visitEntity.setDeparture(request.end);

        // The person is optional. Without a person id, no person is attached and no guest record
        // is looked up or created.
        PersonEntity personEntity = null;
        if (request.getPersonId() != null) {
            personEntity = personRepo.findOne(request.getPersonId());
            visitEntity.setPerson(personEntity);
        }
        visitEntity.setVenue(outletRepo.findOne(request.getVenueId()));
        // Creator and update source come from the request and the caller, not from the person.
        visitEntity.setCreatedBy(request.getCreatedBy());
        visitEntity.setPersonId(request.getPersonId());
        visitEntity.setUpdateSource(updateSource);


        GuestEntity guestEntity = null;
        if (visitEntity.getPersonId() != null) {
            // Same guest lookup as in createVisitEntity, keyed by the outlet's client and the
            // person.
            guestEntity = guestRepo.getClientGuest(this.outlet.getClient().getId(), visitEntity.getPersonId());
            if (guestEntity == null) {
                guestEntity = new GuestEntity();
                guestEntity.setClientId(this.outlet.getClient().getId());
                guestEntity.setCreateTimestamp(new LocalDateTime());
                guestEntity.setGuestSince(new LocalDate());
                guestEntity.setPerson(personEntity);
                guestEntity.setPersonId(visitEntity.getPersonId());
                guestEntity = guestRepo.saveAndFlush(guestEntity);
            }
            visitEntity.setPerson(guestEntity.getPerson());
        }

        return visitRepo.saveAndFlush(visitEntity);
    }

    /**
     * Returns null; this engine manages no areas.
     */
    @Override
    public AreaVisitManager getAreaReservationManager(long areaId) {
        return null;
    }

    /**
     * Returns null for any time; no venue state is computed here.
     */
    @Override
    public VisitState getVenueReservationState(LocalDateTime localDateTime) { return null; }
}

/*
 * Booking request variant that adds four mutable text fields, set through setters after
 * construction. Its two constructors forward to the base constructors that take either a single
 * attribute string or an attribute map, the map form with a null employee. Lombok builds equality,
 * hashing and the text output from the base-class versions plus the four added fields.
 * getReservationQuery builds the same query as the base class and leaves the added fields out of
 * it.
 */
package com.ro.lib.visit.booking.query;

import com.ro.lib.content.entity.promotion.PromotionEntity;
import com.ro.lib.visit.entity.VisitEntity;

import java.io.Serializable;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import org.joda.time.LocalDateTime;

@EqualsAndHashCode(callSuper = true)
@ToString(callSuper = true)
public class RespakBookingRequest extends BookingRequest implements Serializable {

    private static final long serialVersionUID = -848002501165786020L;

    /**
     * Forwards to the base form with plain comment and smoking strings, so channel and the
     * attribute map end up null.
     */
    public RespakBookingRequest(final long visitId, final long venueId, final long areaId,
                                final LocalDateTime start, final LocalDateTime end,
                                final int covers, final boolean waitingList,
                                final Long personId, final PromotionEntity promotion,
                                final VisitEntity.VisitSource source, final VisitEntity.VisitMedium medium,
                                final long referrer, final String comment,
                                final String smokingArea, final boolean multipleReservation,
                                final String guestName, final Long guestPhone, final Boolean walkin,
                                final String clientVisitAttribute) {
        super(
                visitId,
                venueId,
                areaId,
                start,
                end,
                covers,
                waitingList,
                personId,
                promotion,
                source,
                medium,
                referrer,
                comment,
                smokingArea,
                multipleReservation,
                guestName,
                guestPhone,
                walkin,
                clientVisitAttribute);
    }

    /**
     * These four fields are neither final nor set by any constructor, so they start null. They
     * take part in equals and hashCode, so setting one after the object is stored in a hash-based
     * collection changes its hash.
     */
    @Getter @Setter private String specialOfferID;
    @Getter @Setter private String discountDetails;
    @Getter @Setter private String notes;
    @Getter @Setter private String discountSummary;

    /**
     * Map form: the base constructor reads comment and smokingArea from the map, and null is
     * passed as the employee.
     */
    public RespakBookingRequest(final long visitId, final long venueId, final long areaId,
                                final LocalDateTime start, final LocalDateTime end,
                                final int covers, final boolean waitingList,
                                final Long personId, final PromotionEntity promotion,
                                final VisitEntity.VisitSource source, final VisitEntity.VisitMedium medium,
                                final long referrer, final boolean multipleReservation,
                                final String guestName, final Long guestPhone, final Boolean walkin,
                                final Map<String, String> clientVisitAttributes
    ) {
        super(
                visitId,
                venueId,
                areaId,
                start,
                end,
                covers,
                waitingList,
                personId,
                promotion,
                source,
                medium,
                referrer,
                multipleReservation,
                guestName,
                guestPhone,
                walkin,
                clientVisitAttributes,
                null);
    }


    /**
     * Copies the same nine values as the base method into a fresh query. areaId, waitingList,
     * source, channel and the four added fields are not carried over.
     */
    @Override
    public BookingQuery getReservationQuery() {

        final BookingQuery reservationQuery = new BookingQuery();
        reservationQuery.setVenueId(venueId);
        reservationQuery.setArrival(start);
        reservationQuery.setDeparture(end);
        reservationQuery.setCovers(covers);
        reservationQuery.setPersonId(personId);
        reservationQuery.setVisitId(visitId);
        reservationQuery.setVisitMedium(medium);
        reservationQuery.setReferrer(referrer);
        reservationQuery.setPromotion(promotion);

        return reservationQuery;
    }

}

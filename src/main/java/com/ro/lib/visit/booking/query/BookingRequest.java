/*
 * Holds one booking request as a set of public final fields, built by one of three constructors
 * that differ in how the free text and extra attributes arrive. The first takes plain comment and
 * smoking strings plus a single attribute string, the second reads the comment and smoking
 * preference from an attribute map, and the third is like the first but adds a channel. Any field
 * a constructor does not take is set to null. Lombok generates a getter for each field and equals
 * and hashCode over all instance fields. getReservationQuery copies a subset of these values into
 * a fresh BookingQuery.
 */
package com.ro.lib.visit.booking.query;

import com.ro.lib.content.entity.promotion.PromotionEntity;
import com.ro.lib.visit.booking.engine.VisitCode;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.concierge.EmployeeEntity;

import java.io.Serializable;
import java.util.Map;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import org.joda.time.LocalDateTime;

@Getter
@EqualsAndHashCode
public class BookingRequest implements Serializable {

    /**
     * Fixed so that serialized requests stay readable as long as the field layout stays
     * compatible.
     */
    private static final long serialVersionUID = -848002501165786020L;

    public final long visitId;
    public final long venueId;
    /**
     * Boxed Long, but every constructor takes a primitive long for it, so areaId is never null
     * when built through them.
     */
    public final Long areaId;
    public final LocalDateTime start;
    public final LocalDateTime end;
    /**
     * Stored as passed: no constructor checks that covers is positive or that start comes before
     * end.
     */
    public final int covers;
    public final boolean waitingList;
    public final Long personId;
    public final PromotionEntity promotion;

    public final VisitEntity.VisitSource source;
    public final VisitEntity.VisitMedium medium;
    /**
     * Only the third constructor sets a channel; the other two leave it null.
     */
    public final String channel;
    public final long referrer;

    /**
     * comment and smokingArea come straight from the arguments, except in the map constructor,
     * which reads them from the map's COMMENT and SMOKING entries.
     */
    public final String comment;
    public final String smokingArea;
    public final boolean multipleReservation;
    public final String guestName;
    public final Long guestPhone;
    public final Boolean walkin;
    /**
     * At most one of clientVisitAttribute and clientVisitAttributes is non-null, because each
     * constructor assigns one of them and sets the other to null.
     */
    public final String clientVisitAttribute;
    public final Map<String, String> clientVisitAttributes;



    /**
     * Plain-string form: channel and the attribute map stay null. Java requires every final field
     * to be assigned in each constructor, so the two null assignments at the end cannot be
     * dropped.
     */
    public BookingRequest(final long visitId, final long venueId, final long areaId,
                          final LocalDateTime start, final LocalDateTime end,
                          final int covers, final boolean waitingList,
                          final Long personId, final PromotionEntity promotion,
                          final VisitEntity.VisitSource source, final VisitEntity.VisitMedium medium,
                          final long referrer, final String comment,
                          final String smokingArea, final boolean multipleReservation,
                          final String guestName, final Long guestPhone, final Boolean walkin,
                          final String clientVisitAttribute) {
        this.visitId = visitId;
        this.venueId = venueId;
        this.areaId = areaId;
        this.start = start;
        this.end = end;
        this.covers = covers;
        this.personId = personId;
        this.promotion = promotion;
        this.waitingList = waitingList;

        this.source = source;
        this.medium = medium;
        this.referrer = referrer;

        this.comment = comment;
        this.smokingArea = smokingArea;
        this.multipleReservation = multipleReservation;
        this.guestName = guestName;
        this.guestPhone = guestPhone;
        this.walkin = walkin;
        this.clientVisitAttribute = clientVisitAttribute;
        clientVisitAttributes = null;
        channel = null;
    }

    /**
     * Map form: the comment and smoking preference are taken from the map, and channel and the
     * single attribute string stay null.
     */
    public BookingRequest(final long visitId, final long venueId, final long areaId,
                          final LocalDateTime start, final LocalDateTime end,
                          final int covers, final boolean waitingList,
                          final Long personId, final PromotionEntity promotion,
                          final VisitEntity.VisitSource source, final VisitEntity.VisitMedium medium,
                          final long referrer, final boolean multipleReservation,
                          final String guestName, final Long guestPhone, final Boolean walkin,
                          final Map<String, String> clientVisitAttributes, final EmployeeEntity employee) {
        this.visitId = visitId;
        this.venueId = venueId;
        this.areaId = areaId;
        this.start = start;
        this.end = end;
        this.covers = covers;
        this.personId = personId;
        this.promotion = promotion;
        this.waitingList = waitingList;

        this.source = source;
        this.medium = medium;
        this.referrer = referrer;
        this.multipleReservation = multipleReservation;
        this.guestName = guestName;
        this.guestPhone = guestPhone;
        this.walkin = walkin;
        this.clientVisitAttributes = clientVisitAttributes;
        clientVisitAttribute = null;
        channel = null;
        // comment and smoking preference are taken from the attribute map
        if (clientVisitAttributes != null) {
            comment = clientVisitAttributes.get(VisitCode.COMMENT.toString());
            smokingArea = clientVisitAttributes.get(VisitCode.SMOKING.toString());
        } else {
            comment = null;
            smokingArea = null;
        }
    }



    /**
     * Same as the first constructor plus an explicit channel; the attribute map stays null.
     */
    public BookingRequest(final long visitId, final long venueId, final long areaId,
                          final LocalDateTime start, final LocalDateTime end,
                          final int covers, final boolean waitingList,
                          final Long personId, final PromotionEntity promotion,
                          final VisitEntity.VisitSource source, final VisitEntity.VisitMedium medium,
                          final String channel, final long referrer, final String comment,
                          final String smokingArea, final boolean multipleReservation,
                          final String guestName, final Long guestPhone, final Boolean walkin,
                          final String clientVisitAttribute) {
        this.visitId = visitId;
        this.venueId = venueId;
        this.areaId = areaId;
        this.start = start;
        this.end = end;
        this.covers = covers;
        this.personId = personId;
        this.promotion = promotion;
        this.waitingList = waitingList;

        this.source = source;
        this.medium = medium;
        this.channel = channel;
        this.referrer = referrer;

        this.comment = comment;
        this.smokingArea = smokingArea;
        this.multipleReservation = multipleReservation;
        this.guestName = guestName;
        this.guestPhone = guestPhone;
        this.walkin = walkin;
        this.clientVisitAttribute = clientVisitAttribute;
        this.clientVisitAttributes = null;
    }

    /**
     * Builds a new BookingQuery on each call, mapping start to arrival and end to departure.
     * areaId, waitingList, source, channel, comment, guest details and the attribute fields are
     * not carried into the query.
     */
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

    /**
     * Lists every field, including both attribute forms. A subclass that overrides this without
     * calling it replaces the whole text.
     */
    @Override
    public String toString() {
        return "BookingRequest(visitId=" + visitId + ", venueId=" + venueId + ", areaId=" + areaId + ", start=" + start + ", end=" + end + ", covers=" + covers
                + ", waitingList=" + waitingList + ", personId=" + personId + ", promotion=" + promotion
                + ", source=" + source + ", medium=" + medium + ", channel=" + channel + ", referrer=" + referrer
                + ", comment=" + comment + ", smokingArea=" + smokingArea
                + ", multipleReservation=" + multipleReservation + ", guestName=" + guestName
                + ", guestPhone=" + guestPhone + ", walkin=" + walkin
                + ", clientVisitAttribute=" + clientVisitAttribute
                + ", clientVisitAttributes=" + clientVisitAttributes
                + ")";
    }

}

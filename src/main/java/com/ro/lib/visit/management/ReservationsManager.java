/*
 * Closes out visits left open from past reservation days, or only reports on them.
 * getTargetedCleanReservations gathers pending and served visits from before the 04:00 day cutoff
 * and merges them by id. performCleanReservations snapshots each visit as a VisitCleanUpStatus,
 * marks it DEPARTED with missing actual values filled from the planned ones, and saves it.
 * getCleanReservationsSummary returns the same snapshots without changing anything, and
 * cleanReservations runs the clean and drops the result list.
 */
package com.ro.lib.visit.management;

import com.ro.lib.util.DateTimeUtils;
import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.repo.VisitRepository;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import lombok.Data;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.joda.time.LocalDateTime;
import org.joda.time.LocalTime;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("reservationsManager")
public class ReservationsManager {

    private static final Log LOG = LogFactory.getLog(ReservationsManager.class);

    @Autowired
    private VisitRepository visitRepository;

    public void cleanReservations() {
        performCleanReservations();
    }

    public List<VisitCleanUpStatus> performCleanReservations() {

        List<VisitCleanUpStatus> updatedVisits = new ArrayList<VisitCleanUpStatus>();

        List<VisitEntity> visits = getTargetedCleanReservations();

        LOG.info("Cleaning not-updated reservation started ...");

        for (VisitEntity visitEntity : visits) {
            // The snapshot is taken before updateVisit, so originalStatus records the status the
            // visit had before it became DEPARTED.
            updatedVisits.add(new VisitCleanUpStatus(visitEntity));
            updateVisit(visitEntity);
            // Each visit is saved and flushed on its own inside the loop rather than all together
            // at the end.
            visitRepository.saveAndFlush(visitEntity);
        }

        LOG.info("Cleaning not-updated reservation ended ...");

        return updatedVisits;
    }

    public List<VisitCleanUpStatus> getCleanReservationsSummary() {
        List<VisitCleanUpStatus> updatedVisits = new ArrayList<VisitCleanUpStatus>();

        // Uses the same selection as the clean, so it lists what a clean run would touch right now
        // while leaving the visits unchanged.
        List<VisitEntity> visits = getTargetedCleanReservations();

        LOG.info("Cleaning not-updated reservation started ...");

        for (VisitEntity visitEntity : visits) {
            updatedVisits.add(new VisitCleanUpStatus(visitEntity));
        }

        LOG.info("Cleaning not-updated reservation ended ...");

        return updatedVisits;
    }

    private List<VisitEntity> getTargetedCleanReservations() {
        List<VisitEntity> visits = new ArrayList<VisitEntity>();
        // The reservation day turns at 04:00: the cutoff is the latest 04:00 that is not after now
        // in the JVM's default zone, e.g. a run at 02:30 uses 04:00 of the day before.
        LocalDateTime dateTime = DateTimeUtils.getEffectiveDate(LocalDateTime.now(), 4).toLocalDateTime(new LocalTime(4, 0));

        visits.addAll(visitRepository.getPendingVisits(dateTime));
        visits.addAll(visitRepository.getServedVisits(dateTime));

        // Ordering by id drops a visit returned by both queries and sorts the result: pending ids
        // 7, 3 and served ids 3, 9 give 3, 7, 9.
        Set<VisitEntity> set = new TreeSet<VisitEntity>(new Comparator<VisitEntity>() {
            @Override
            public int compare(VisitEntity o1, VisitEntity o2) {
                return Long.compare(o1.getId(), o2.getId());
            }
        });

        set.addAll(visits);

        visits = new ArrayList<VisitEntity>(set);

        return visits;
    }

    private void updateVisit(VisitEntity visitEntity) {
        LOG.info("visit id: " + visitEntity.getId());

        // The status is set whatever it was before. The actual arrival, departure and covers below
        // are filled from the planned values only when they are missing, so recorded values are
        // kept.
        visitEntity.setStatus(VisitEntity.VisitStatus.DEPARTED);

        if (visitEntity.getActualArrival() == null) {
            visitEntity.setActualArrival(visitEntity.getArrival());
        }

        if (visitEntity.getActualDeparture() == null) {
            visitEntity.setActualDeparture(visitEntity.getDeparture());
        }

        if (visitEntity.getActualCovers() == null) {
            visitEntity.setActualCovers(visitEntity.getCovers());
        }

        visitEntity.setPartiallySeated(false);
        visitEntity.setVisitWait(false);
    }

    /**
     * Non-static inner class with Lombok-generated accessors, equals, hashCode and toString, so it
     * is built from inside a ReservationsManager instance.
     */
    @Data
    public class VisitCleanUpStatus {
        private long visitId;
        private long venueId;
        private String venueName;
        private String guestName;
        private VisitEntity.VisitStatus originalStatus;

        /**
         * Reads the venue through the visit, so a visit without a venue throws
         * NullPointerException here.
         */
        public VisitCleanUpStatus(VisitEntity visit) {
            visitId = visit.getId();
            venueId = visit.getVenue().getId();
            venueName = visit.getVenue().getName();
            guestName = visit.getGuestName();
            originalStatus = visit.getStatus();
        }
    }
}

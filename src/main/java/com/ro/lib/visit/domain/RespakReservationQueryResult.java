/*
 * Holds an availability query outcome for a venue, party size and arrival/departure window, with a
 * result status and three time-slot lists; only the status decides availability.
 */
package com.ro.lib.visit.domain;

import java.util.List;

import lombok.Data;
import lombok.EqualsAndHashCode;
import org.joda.time.LocalDateTime;

@Data
@EqualsAndHashCode(callSuper = true)
public class RespakReservationQueryResult extends ReservationQueryResult {

    private RespakResultStatus availability;
    private List<RespakAvailableTimeSlot> respakAvailableTimeSlot;
    private List<RespakAvailableTimeSlot> nextRespakAvailableTimeSlot;
    private List<RespakAvailableTimeSlot> prevRespakAvailableTimeSlot;

    public RespakReservationQueryResult(long venueId, int parties, LocalDateTime arrivalTime, LocalDateTime departureTime) {
        super(venueId, parties, arrivalTime, departureTime);
    }

    @Override
    public boolean isAvailable() {
        // A status that was never set stays null and, like NOT_AVAILABLE, yields false.
        if (availability == RespakResultStatus.AVAILABLE) {
            return true;
        }

        return false;
    }
}

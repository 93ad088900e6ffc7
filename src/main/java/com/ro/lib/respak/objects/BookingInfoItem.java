package com.ro.lib.respak.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

/**
 * The id Respak gives a booking; it is sent back as bookingID to /CancelBooking.
 */
@Data
public class BookingInfoItem {
    /**
     * Held as text and sent back unchanged when cancelling.
     */
    @JsonProperty("bookingID")
    private String bookingID;
}

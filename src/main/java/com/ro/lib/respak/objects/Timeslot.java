/*
 * Jackson-mapped timeslot carrying discount texts, notes, party-size bounds, and a date and time
 * kept as plain strings.
 */
package com.ro.lib.respak.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;
import lombok.EqualsAndHashCode;

/**
 * Equality and hashCode use only specialOfferID, date and time, so a HashSet keeps just one of two
 * slots differing only in party size.
 */
@Data
@EqualsAndHashCode(of = {"specialOfferID", "date", "time"})
public class Timeslot {
    @JsonProperty("DiscountSummary")
    private String discountSummary;

    @JsonProperty("DiscountDetails")
    private String discountDetails;

    @JsonProperty("Notes")
    private String notes;

    @JsonProperty("SpecialOfferID")
    private Integer specialOfferID;

    @JsonProperty("date")
    private String date;

    @JsonProperty("MaxPartySize")
    private Integer maxPartySize;

    @JsonProperty("MinPartySize")
    private Integer minPartySize;

    @JsonProperty("time")
    private String time;

    @JsonProperty("partySize")
    private Integer partySize;
}

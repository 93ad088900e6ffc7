/*
 * Jackson-mapped availability of one restaurant; the RestaurantID key is capitalised, unlike name
 * and timeslots.
 */
package com.ro.lib.respak.objects;

import com.fasterxml.jackson.annotation.JsonProperty;
import lombok.Data;

import java.util.List;

@Data
public class AffiliateRestaurantAvailabilityItem {
    @JsonProperty("RestaurantID")
    private Integer restaurantID;

    @JsonProperty("name")
    private String name;

    @JsonProperty("timeslots")
    private List<Timeslot> timeslots;

}

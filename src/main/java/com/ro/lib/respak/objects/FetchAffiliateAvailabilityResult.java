/*
 * Extends APIResult with a list of per-restaurant availability items; Lombok generates accessors.
 */
package com.ro.lib.respak.objects;

import lombok.Data;

import java.util.List;

@Data
public class FetchAffiliateAvailabilityResult extends APIResult {

    private List<AffiliateRestaurantAvailabilityItem> restaurantAvailabilityItem;
}

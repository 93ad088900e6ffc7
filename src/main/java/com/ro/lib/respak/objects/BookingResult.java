/*
 * Extends APIResult with one BookingInfoItem; Lombok @Data generates its accessors.
 */
package com.ro.lib.respak.objects;

import lombok.Data;

@Data
public class BookingResult extends APIResult {

    private BookingInfoItem bookingInfoItem;

}

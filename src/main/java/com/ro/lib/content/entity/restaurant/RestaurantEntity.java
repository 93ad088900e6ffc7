package com.ro.lib.content.entity.restaurant;

import com.ro.lib.content.entity.PlaceEntity;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;

/**
 * A place that is a restaurant; stored in contentdb.place.
 */
@Entity
@DiscriminatorValue("RESTAURANT")
public class RestaurantEntity extends PlaceEntity {
}

/*
 * Repository for restaurant places; findOneByVenueId returns the one listing a venue, or null.
 */
package com.ro.lib.content.repo;

import com.ro.lib.content.entity.restaurant.RestaurantEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RestaurantRepository extends JpaRepository<RestaurantEntity, Long> {

	RestaurantEntity findOneByVenueId(long venueId);
}

package com.ro.lib.content.service;

import com.ro.lib.content.entity.restaurant.RestaurantEntity;
import com.ro.lib.content.repo.RestaurantRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class RestaurantService {

	@Autowired
	private RestaurantRepository restaurantRepository;

	/**
	 * @param venueId - id of the outlet the restaurant lists
	 * @return the restaurant, or null if none lists that venue
	 */
	public RestaurantEntity getById(long venueId) {
		// Looks up by the outlet's venue id, not by the place's own id.
		return restaurantRepository.findOneByVenueId(venueId);
	}
}

/*
 * Venue settings; findOneByVenueIdAndKey returns null when no row matches.
 */
package com.ro.lib.content.repo;

import com.ro.lib.content.entity.PropertyEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PropertyRepository extends JpaRepository<PropertyEntity, Long> {

	PropertyEntity findOneByVenueIdAndKey(long venueId, String key);
}

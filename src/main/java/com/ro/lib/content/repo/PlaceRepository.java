/*
 * Spring Data CRUD access to places, including restaurant subtypes, by id.
 */
package com.ro.lib.content.repo;

import com.ro.lib.content.entity.PlaceEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PlaceRepository extends JpaRepository<PlaceEntity, Long> {
}

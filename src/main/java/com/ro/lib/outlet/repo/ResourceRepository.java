/*
 * Loads the resources whose ids are in the given set and returns them as a set; ids with no row
 * are simply absent.
 */
package com.ro.lib.outlet.repo;

import com.ro.lib.outlet.entity.ResourceEntity;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ResourceRepository extends JpaRepository<ResourceEntity, Long> {

	Set<ResourceEntity> findAllByIdIn(Set<Long> ids);
}

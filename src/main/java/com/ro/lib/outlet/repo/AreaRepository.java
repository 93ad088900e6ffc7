/*
 * Spring Data repository for areas, with only the inherited operations.
 */
package com.ro.lib.outlet.repo;

import com.ro.lib.outlet.entity.AreaEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AreaRepository extends JpaRepository<AreaEntity, Long> {
}

/*
 * Spring Data repository for outlets, with only the inherited operations.
 */
package com.ro.lib.outlet.repo;

import com.ro.lib.outlet.entity.OutletEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface OutletRepository extends JpaRepository<OutletEntity, Long> {
}

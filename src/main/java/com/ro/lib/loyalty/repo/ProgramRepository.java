/*
 * Spring Data repository for programs; LoyaltyService and the helper load programs by id.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.ProgramEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ProgramRepository extends JpaRepository<ProgramEntity, Long> {
}

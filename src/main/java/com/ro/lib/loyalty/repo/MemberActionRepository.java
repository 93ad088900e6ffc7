/*
 * Spring Data repository for member actions; LoyaltyService saves recorded actions through it.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.MemberActionEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MemberActionRepository extends JpaRepository<MemberActionEntity, Long> {
}

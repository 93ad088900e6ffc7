/*
 * Spring Data repository offering only the inherited CRUD operations for visit referrers.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.VisitReferrerEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VisitReferrerRepository extends JpaRepository<VisitReferrerEntity, Long> {
}

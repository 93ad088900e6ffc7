/*
 * Spring Data repository for visit check items; JpaSpecificationExecutor lets callers query them
 * with Specification criteria.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.VisitCheckItemEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface VisitCheckItemRepository extends JpaRepository<VisitCheckItemEntity, Long>, JpaSpecificationExecutor<VisitCheckItemEntity> {
}

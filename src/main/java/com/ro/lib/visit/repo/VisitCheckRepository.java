/*
 * Spring Data repository for visit checks, adding Specification-based queries from
 * JpaSpecificationExecutor to the inherited CRUD operations.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.check.VisitCheckEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface VisitCheckRepository extends JpaRepository<VisitCheckEntity, Long>, JpaSpecificationExecutor<VisitCheckEntity> {
}

/*
 * Spring Data repository giving only the inherited CRUD operations for feedback venue mappings.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.review.FeedbackVenueMappingEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface FeedbackVenueMappingRepository extends JpaRepository<FeedbackVenueMappingEntity, Long> {
}

/*
 * Spring Data repository offering only the inherited CRUD operations for visit comments.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.VisitCommentEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface VisitCommentRepository extends JpaRepository<VisitCommentEntity, Long> {

}

/*
 * Spring Data repository for visit rules, with one lookup per venue.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.rule.VisitRuleEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VisitRuleRepository extends JpaRepository<VisitRuleEntity, Long> {

    /**
     * Rules come back in ascending evaluationOrder, so callers can apply them in that sequence.
     */
    @Query("SELECT vr FROM VisitRuleEntity vr where vr.venueId = :venueId ORDER BY vr.evaluationOrder ASC")
    List<VisitRuleEntity> getAllRulesForVenue(@Param("venueId") long venueId);

}

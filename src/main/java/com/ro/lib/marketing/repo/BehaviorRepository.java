/*
 * Looks up behaviors by event, either for one client or as the client-less default row. Each
 * finder returns null when no row matches.
 */
package com.ro.lib.marketing.repo;

import com.ro.lib.marketing.entity.BehaviorEntity;
import com.ro.lib.marketing.entity.BehaviorEntity.BehaviorEvent;

import org.springframework.data.jpa.repository.JpaRepository;

public interface BehaviorRepository extends JpaRepository<BehaviorEntity, Long> {

	BehaviorEntity findOneByClientIdAndEvent(Long clientId, BehaviorEvent event);

	BehaviorEntity findOneByClientIdIsNullAndEvent(BehaviorEvent event);
}

package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.VisitEntity;
import com.ro.lib.visit.entity.VisitEntity.VisitSource;
import com.ro.lib.visit.entity.VisitEntity.VisitStatus;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

/**
 * The status lists are string literals, so renaming a VisitStatus constant means editing these
 * queries too.
 */
public interface VisitRepository extends JpaRepository<VisitEntity, Long> {

	/**
	 * The person's visits arriving between from and to, both included; cancelled visits are left out.
	 */
	@Query("SELECT v FROM VisitEntity v WHERE v.personId = :personId AND v.arrival BETWEEN :from AND :to AND v.status <> 'CANCELLED'")
	List<VisitEntity> getPersonVisits(@Param("personId") Long personId, @Param("from") LocalDateTime from, @Param("to") LocalDateTime to);

	/**
	 * Visits still expected (PENDING or CONFIRMED) whose arrival is before the cut-off.
	 */
	@Query("SELECT v FROM VisitEntity v WHERE v.status IN ('PENDING', 'CONFIRMED') AND v.arrival < :dateTime")
	List<VisitEntity> getPendingVisits(@Param("dateTime") LocalDateTime dateTime);

	/**
	 * Visits that arrived before the cut-off and were never moved on to DEPARTED.
	 */
	@Query("SELECT v FROM VisitEntity v WHERE v.status IN ('ARRIVED', 'PARTIALLY_ARRIVED', 'MANAGER_TOUCHED', 'PARTIALLY_SEATED', 'SEATED', 'ENTREE', 'DESSERT', "
			+ "'INFLUENCER_TABLE', 'CHECK_PRINTED', 'ORDERED', 'SERVED', 'PAID', 'BUS_TABLE') AND COALESCE(v.actualArrival, v.arrival) < :dateTime")
	List<VisitEntity> getServedVisits(@Param("dateTime") LocalDateTime dateTime);

	/**
	 * The arrival bound is strict. Source and status must match exactly, so a null source or
	 * status matches no row.
	 */
	@Query("SELECT v FROM VisitEntity v WHERE v.source = :source AND v.status = :status AND v.arrival < :arrival")
	List<VisitEntity> findBySourceAndStatusAndLessThanArrival(@Param("source") VisitSource source, @Param("status") VisitStatus status, @Param("arrival") LocalDateTime arrival);
}

/*
 * Spring Data repository for concierge companies, queried by client id for a count, the full list,
 * or the companies changed within a sync window.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.concierge.CompanyEntity;

import java.util.List;

import org.joda.time.LocalDateTime;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ConciergeCompanyRepository extends JpaRepository<CompanyEntity, Long> {

    @Query("SELECT COUNT(c) FROM CompanyEntity c WHERE c.clientId = :clientId")
    long getClientCompanyCount(@Param("clientId") long clientId);

    /**
     * The fetch join repeats a company once per employee, so DISTINCT collapses those rows;
     * results are ordered by company name.
     */
    @Query("SELECT DISTINCT c FROM CompanyEntity c LEFT JOIN FETCH c.employees e WHERE c.clientId = :clientId ORDER BY c.name")
    List<CompanyEntity> getClientCompanies(@Param("clientId") long clientId);

    /**
     * A company matches if its own or any employee's update timestamp falls in the inclusive
     * window; the left join keeps companies that have no employees.
     */
    @Query("SELECT DISTINCT c FROM CompanyEntity c LEFT JOIN FETCH c.employees e WHERE c.clientId = :clientId AND ((c.updateTimestamp BETWEEN :syncPeriodStart AND :syncPeriodEnd) OR (e.updateTimestamp BETWEEN :syncPeriodStart AND :syncPeriodEnd))")
    List<CompanyEntity> getClientCompanies(@Param("clientId") long clientId,
                                           @Param("syncPeriodStart") LocalDateTime syncPeriodStart,
                                           @Param("syncPeriodEnd") LocalDateTime syncPeriodEnd);

}

/*
 * Spring Data repository for concierge employees, with one lookup by company.
 */
package com.ro.lib.visit.repo;

import com.ro.lib.visit.entity.concierge.EmployeeEntity;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ConciergeEmployeeRepository extends JpaRepository<EmployeeEntity, Long> {

    /**
     * Returns only employees whose active flag is 1, sorted by name.
     */
    @Query("SELECT e FROM EmployeeEntity e WHERE e.company.id = :companyId AND e.active = 1 ORDER BY e.name")
    List<EmployeeEntity> getEmployeeByCompany(@Param("companyId") long companyId);
}

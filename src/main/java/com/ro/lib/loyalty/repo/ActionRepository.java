/*
 * Spring Data repository for loyalty actions; the finder returns the action with the given program
 * and name, or null.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.ActionEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ActionRepository extends JpaRepository<ActionEntity, Long> {

	ActionEntity findOneByProgramAndName(ProgramEntity program, String name);
}

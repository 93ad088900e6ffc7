/*
 * Spring Data repository for levels; ReserveOutLoyaltyHelper finds a level by program and a city's
 * display name through it.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.loyalty.entity.LevelEntity;
import com.ro.lib.loyalty.entity.ProgramEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface LevelRepository extends JpaRepository<LevelEntity, Long> {

	LevelEntity findOneByProgramAndName(ProgramEntity program, String name);
}

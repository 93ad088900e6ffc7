/*
 * Spring Data repository for members, with a lookup of one person's membership in a program given
 * by its id.
 */
package com.ro.lib.loyalty.repo;

import com.ro.lib.common.entity.person.PersonEntity;
import com.ro.lib.loyalty.entity.MemberEntity;

import org.springframework.data.jpa.repository.JpaRepository;

public interface MemberRepository extends JpaRepository<MemberEntity, Long> {

	// ProgramId resolves to program.id.
	MemberEntity findOneByProgramIdAndPerson(Long programId, PersonEntity person);
}

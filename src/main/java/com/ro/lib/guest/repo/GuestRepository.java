package com.ro.lib.guest.repo;

import com.ro.lib.guest.entity.GuestEntity;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

/**
 * A null personId finds nothing, since JPQL "=" never matches NULL; several matching rows throw.
 */
public interface GuestRepository extends JpaRepository<GuestEntity, Long> {

	// The guest record of the person for that client, or null.
	@Query("SELECT g FROM GuestEntity g WHERE g.clientId = ?1 AND g.personId = ?2")
	GuestEntity getClientGuest(long clientId, Long personId);
}

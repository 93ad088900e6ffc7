/*
 * Service that finds a person's guest record for one client by delegating unchanged to
 * GuestRepository.getClientGuest; it adds no checks of its own.
 */
package com.ro.lib.guest.service;

import com.ro.lib.guest.entity.GuestEntity;
import com.ro.lib.guest.repo.GuestRepository;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class GuestService {

	@Autowired
	private GuestRepository guestRepository;

	public GuestEntity getGuest(long clientId, Long personId) {
		return guestRepository.getClientGuest(clientId, personId);
	}
}

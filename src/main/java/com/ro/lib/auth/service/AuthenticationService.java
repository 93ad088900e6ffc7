package com.ro.lib.auth.service;

import java.util.UUID;

import org.springframework.stereotype.Service;

@Service
public class AuthenticationService {

	/**
	 * Creates a new random session token for the person.
	 */
	public SessionAuthenticationToken createSessionAuthenticationToken(Long personId) {
		// Each call yields a new random UUID string of 36 characters.
		return new SessionAuthenticationToken(UUID.randomUUID().toString());
	}
}

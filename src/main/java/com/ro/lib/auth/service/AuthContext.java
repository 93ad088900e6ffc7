package com.ro.lib.auth.service;

import org.springframework.stereotype.Component;

/**
 * Holds the authentication token of the current thread.
 */
@Component
public class AuthContext {

	/**
	 * Static, so every AuthContext bean shares one slot per thread; each thread sees only its own
	 * token.
	 */
	private static final ThreadLocal<String> token = new ThreadLocal<>();

	public String getAuthenticationToken() {
		return token.get();
	}

	public void setAuthenticationToken(String authenticationToken) {
		token.set(authenticationToken);
	}
}

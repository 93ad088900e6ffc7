/*
 * Carries one session token string, with Lombok-generated accessors and constructor.
 */
package com.ro.lib.auth.service;

import lombok.AllArgsConstructor;
import lombok.Data;

@Data
@AllArgsConstructor
public class SessionAuthenticationToken {

	private String token;
}

/*
 * Adapts the role service to Spring Security's UserDetailsService: each username lookup during
 * login is delegated to assignRole, and its result is returned unchanged.
 */
package com.pelnenor.ncheck.authentication;

import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.core.userdetails.UserDetailsService;

public class CustomUserDetailsService implements UserDetailsService {
	private final UserRoleService userRoleService;

	public CustomUserDetailsService(UserRoleService userRoleService) {
		this.userRoleService = userRoleService;
	}

	@Override
	public UserDetails loadUserByUsername(String username) {
		return userRoleService.assignRole(username);
	}
}

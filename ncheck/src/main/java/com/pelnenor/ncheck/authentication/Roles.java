/*
 * Holds the authority strings that NCheckCloudUserDetails grants. Each carries the ROLE_ prefix
 * that Spring Security's hasRole check adds, so hasRole("ADMIN") matches ROLE_ADMIN.
 */
package com.pelnenor.ncheck.authentication;

public class Roles {
	/**
	 * A constants-only holder; the private constructor prevents instances.
	 */
	private Roles() {
	}

	public static final String ROLE_SYS_ADMIN = "ROLE_SYS_ADMIN";
	public static final String ROLE_SYS_ADMIN_AUDITOR = "ROLE_SYS_ADMIN_AUDITOR";
	public static final String ROLE_CUSTOMER = "ROLE_CUSTOMER";
	public static final String ROLE_ADMIN = "ROLE_ADMIN";
	public static final String ROLE_ADMIN_AUDITOR = "ROLE_ADMIN_AUDITOR";
	public static final String ROLE_VISITOR_ADMIN = "ROLE_VISITOR_ADMIN";
	public static final String ROLE_VISITOR_ADMIN_AUDITOR = "ROLE_VISITOR_ADMIN_AUDITOR";
	public static final String ROLE_GROUP_ADMIN = "ROLE_GROUP_ADMIN";
	public static final String ROLE_GROUP_ADMIN_AUDITOR = "ROLE_GROUP_ADMIN_AUDITOR";
	public static final String ROLE_USER = "ROLE_USER";
	public static final String ROLE_CLIENT = "ROLE_CLIENT";
	public static final String ROLE_THIRD_PARTY_ADMIN_CLIENT = "ROLE_THIRD_PARTY_ADMIN_CLIENT";
	public static final String ROLE_THIRD_PARTY_AUDITOR_CLIENT = "ROLE_THIRD_PARTY_AUDITOR_CLIENT";
	public static final String ROLE_RESELLER = "ROLE_RESELLER";
	/**
	 * Given when a wrapped user matches none of the account kinds.
	 */
	public static final String ROLE_NONE = "ROLE_NONE";
	/**
	 * These two are added next to an account role, according to the login provider.
	 */
	public static final String ROLE_GOOGLE = "ROLE_GOOGLE";
	public static final String ROLE_QUICKBOOK = "ROLE_QUICKBOOK";
}

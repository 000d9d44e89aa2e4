/*
 * Wraps the application's OAuth2User so that one object serves Spring Security both as UserDetails
 * and as an OIDC user. Authorities are not stored. Each getAuthorities call rebuilds them from the
 * wrapped user and the login provider, and currentRole and isCustomerRole both read that fresh
 * set. Changes to the wrapped user therefore show up at once. currentRole collapses the authority
 * set into a single Authority value.
 */
package com.pelnenor.ncheck.authentication;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.oauth2.AdminRole;
import com.pelnenor.ncheck.bo.oauth2.AuthenticationProvider;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.Authority;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.authority.SimpleGrantedAuthority;
import org.springframework.security.core.userdetails.UserDetails;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.security.oauth2.core.oidc.user.OidcUser;

public class NCheckCloudUserDetails implements UserDetails, OidcUser {

	private static final long serialVersionUID = -871577465764686528L;

	/**
	 * Shared constants used both for granting and for contains checks; SimpleGrantedAuthority
	 * compares by role string, so a freshly built instance with the same role matches them.
	 */
	private static final SimpleGrantedAuthority SYS_ADMIN = new SimpleGrantedAuthority(Roles.ROLE_SYS_ADMIN);
	private static final SimpleGrantedAuthority SYS_ADMIN_AUDITOR = new SimpleGrantedAuthority(Roles.ROLE_SYS_ADMIN_AUDITOR);
	private static final SimpleGrantedAuthority CUSTOMER = new SimpleGrantedAuthority(Roles.ROLE_CUSTOMER);
	private static final SimpleGrantedAuthority ADMIN = new SimpleGrantedAuthority(Roles.ROLE_ADMIN);
	private static final SimpleGrantedAuthority ADMIN_AUDITOR = new SimpleGrantedAuthority(Roles.ROLE_ADMIN_AUDITOR);
	private static final SimpleGrantedAuthority VISITOR_ADMIN = new SimpleGrantedAuthority(Roles.ROLE_VISITOR_ADMIN);
	private static final SimpleGrantedAuthority VISITOR_ADMIN_AUDITOR = new SimpleGrantedAuthority(Roles.ROLE_VISITOR_ADMIN_AUDITOR);
	private static final SimpleGrantedAuthority GROUP_ADMIN = new SimpleGrantedAuthority(Roles.ROLE_GROUP_ADMIN);
	private static final SimpleGrantedAuthority GROUP_ADMIN_AUDITOR = new SimpleGrantedAuthority(Roles.ROLE_GROUP_ADMIN_AUDITOR);
	private static final SimpleGrantedAuthority USER = new SimpleGrantedAuthority(Roles.ROLE_USER);
	private static final SimpleGrantedAuthority CLIENT = new SimpleGrantedAuthority(Roles.ROLE_CLIENT);
	private static final SimpleGrantedAuthority THIRD_PARTY_ADMIN_CLIENT = new SimpleGrantedAuthority(Roles.ROLE_THIRD_PARTY_ADMIN_CLIENT);
	private static final SimpleGrantedAuthority THIRD_PARTY_AUDITOR_CLIENT = new SimpleGrantedAuthority(Roles.ROLE_THIRD_PARTY_AUDITOR_CLIENT);
	private static final SimpleGrantedAuthority RESELLER = new SimpleGrantedAuthority(Roles.ROLE_RESELLER);
	private static final SimpleGrantedAuthority NONE = new SimpleGrantedAuthority(Roles.ROLE_NONE);
	private static final SimpleGrantedAuthority GOOGLE = new SimpleGrantedAuthority(Roles.ROLE_GOOGLE);
	private static final SimpleGrantedAuthority QUICKBOOK = new SimpleGrantedAuthority(Roles.ROLE_QUICKBOOK);
	private final OAuth2User oAuth2user;
	private Map<String, Object> claims;
	private OidcIdToken oidcIdToken;
	private OidcUserInfo oidcUserInfo;
	/**
	 * Set only by the two-argument constructor; when true the user is treated as a client whatever
	 * else it holds.
	 */
	private boolean registerClient = false;
	/**
	 * Null unless the five-argument constructor supplies it, so the GOOGLE and QUICKBOOK extras
	 * apply only to objects built that way.
	 */
	private AuthenticationProvider provider;

	public NCheckCloudUserDetails(OAuth2User user) {
		this(user, null, null, null, null);
	}

	public NCheckCloudUserDetails(OAuth2User user, Map<String, Object> claims, OidcIdToken oidcIdToken, OidcUserInfo userInfo, AuthenticationProvider provider) {
		this.oAuth2user = user;
		this.claims = claims;
		this.oidcIdToken = oidcIdToken;
		this.oidcUserInfo = userInfo;
		this.provider = provider;
	}

	public NCheckCloudUserDetails(OAuth2User user, boolean registerClient) {
		this.oAuth2user = user;
		this.registerClient = registerClient;
	}

	@Override
	public Map<String, Object> getAttributes() {
		return null;
	}

	/**
	 * Grants at most one account role, chosen by the first match in this order: register-client
	 * flag, current device's third-party access, admin group, user person role, reseller,
	 * customer, system admin, else NONE. GOOGLE is added for the GOOGLE provider. QUICKBOOK is
	 * added for the QUICKBOOK provider when the role is customer or an admin type. Example: a
	 * read-only admin-group user with provider QUICKBOOK gets {GROUP_ADMIN_AUDITOR, QUICKBOOK}.
	 * With no wrapped user the set holds at most GOOGLE.
	 */
	@Override
	public Collection<? extends GrantedAuthority> getAuthorities() {
		Set<GrantedAuthority> authorities = new HashSet<>();
		if (this.provider == AuthenticationProvider.GOOGLE) {
			authorities.add(GOOGLE);
		}
		if (oAuth2user != null) {
			if (registerClient) {
				authorities.add(new SimpleGrantedAuthority(Roles.ROLE_CLIENT));
			} else if (oAuth2user.getCurrentDevice() != null) {
				switch (oAuth2user.getCurrentDevice().getThirdpartyAccess()) {
					case NONE:
						authorities.add(new SimpleGrantedAuthority(Roles.ROLE_CLIENT));
						break;
					case THIRD_PARTY_ADMIN:
						authorities.add(new SimpleGrantedAuthority(Roles.ROLE_THIRD_PARTY_ADMIN_CLIENT));
						break;
					case THIRD_PARTY_AUDITOR:
						authorities.add(new SimpleGrantedAuthority(Roles.ROLE_THIRD_PARTY_AUDITOR_CLIENT));
						break;
					default:
						break;
				}
			} else if (oAuth2user.getAdminGroup() != null) {
				if (oAuth2user.getAdminGroup().isReadWrite()) {
					authorities.add(GROUP_ADMIN);
				} else {
					authorities.add(GROUP_ADMIN_AUDITOR);
				}
			} else if (oAuth2user.getUser() != null) {
				switch (oAuth2user.getUser().getPersonRole()) {
					case NONE:
						authorities.add(USER);
						break;
					case ADMIN_AUDITOR:
						authorities.add(ADMIN_AUDITOR);
						break;
					case ADMIN:
						authorities.add(ADMIN);
						break;
					case VISITOR_ADMIN_AUDITOR:
						authorities.add(VISITOR_ADMIN_AUDITOR);
						break;
					case VISITOR_ADMIN:
						authorities.add(VISITOR_ADMIN);
						break;
					default:
						break;
				}
			} else  if (oAuth2user.getReseller() != null) {
				authorities.add(RESELLER);
			} else if (oAuth2user.getCustomer() != null) {
				authorities.add(CUSTOMER);
			} else if (oAuth2user.getCurrentSysAdmin() != null) {
				// A system admin whose role is neither ADMIN nor ADMIN_AUDITOR gets no account
				// role at all.
				SysAdmin sysAdmin = oAuth2user.getCurrentSysAdmin();
				if (sysAdmin.getSysAdminRole() == AdminRole.ADMIN) {
					authorities.add(new SimpleGrantedAuthority(Roles.ROLE_SYS_ADMIN));
				} else if (sysAdmin.getSysAdminRole() == AdminRole.ADMIN_AUDITOR) {
					authorities.add(new SimpleGrantedAuthority(Roles.ROLE_SYS_ADMIN_AUDITOR));
				}
			} else {
				authorities.add(NONE);
			}
		}
		if (authorities.stream().anyMatch(Arrays.asList(CUSTOMER, ADMIN, ADMIN_AUDITOR, GROUP_ADMIN, GROUP_ADMIN_AUDITOR)::contains) && this.provider == AuthenticationProvider.QUICKBOOK) {
			authorities.add(QUICKBOOK);
		}
		return authorities;
	}

	@JsonIgnore
	@Override
	public String getPassword() {
		return oAuth2user.getPassword();
	}

	@Override
	public String getUsername() {
		return oAuth2user.getUsername();
	}

	/**
	 * All four account status checks return true, so none of them ever blocks a login for this
	 * principal.
	 */
	@Override
	public boolean isAccountNonExpired() {
		return true;
	}

	@Override
	public boolean isAccountNonLocked() {
		return true;
	}

	@Override
	public boolean isCredentialsNonExpired() {
		return true;
	}

	@Override
	public boolean isEnabled() {
		return true;
	}

	/**
	 * Returns an empty map rather than null when the object was built without claims, as the one-
	 * and two-argument constructors do.
	 */
	public Map<String, Object> getClaims() {
		return claims == null ? Collections.emptyMap() : claims;
	}

	@Override
	public OidcUserInfo getUserInfo() {
		return oidcUserInfo;
	}

	@Override
	public OidcIdToken getIdToken() {
		return oidcIdToken;
	}

	/**
	 * The principal name is the application username, not an OIDC subject.
	 */
	@Override
	public String getName() {
		return getUsername();
	}

	/**
	 * Recomputes the full authority set on each call.
	 */
	public boolean isCustomerRole() {
		return getAuthorities().contains(CUSTOMER);
	}

	public AuthenticationProvider getProvider() {
		return provider;
	}

	public OAuth2User getoAuth2user() {
		return oAuth2user;
	}

	/**
	 * Checks roles in a fixed order, returns the first match, and ignores GOOGLE and QUICKBOOK.
	 * Example: {ADMIN_AUDITOR, QUICKBOOK} gives EMP_ADMIN, {VISITOR_ADMIN, GOOGLE} gives
	 * VISITOR_ADMIN, and an empty set or {NONE} gives Authority.NONE.
	 */
	public Authority currentRole() {
		Collection<? extends GrantedAuthority> authorities = getAuthorities();
		Authority authority;
		if (authorities.contains(CLIENT)) {
			authority = Authority.CLIENT;
		} else if (authorities.contains(THIRD_PARTY_ADMIN_CLIENT)) {
			authority = Authority.THIRD_PARTY_ADMIN;
		} else if (authorities.contains(THIRD_PARTY_AUDITOR_CLIENT)) {
			authority = Authority.THIRD_PARTY_AUDITOR;
		} else if (authorities.contains(USER)) {
			authority = Authority.USER;
		} else if (authorities.contains(CUSTOMER) || authorities.contains(ADMIN) || authorities.contains(ADMIN_AUDITOR) || authorities.contains(GROUP_ADMIN) || authorities.contains(GROUP_ADMIN_AUDITOR)) {
			authority = Authority.EMP_ADMIN;
		} else if (authorities.contains(VISITOR_ADMIN) || authorities.contains(VISITOR_ADMIN_AUDITOR)){
			authority = Authority.VISITOR_ADMIN;
		} else if (authorities.contains(SYS_ADMIN) || authorities.contains(SYS_ADMIN_AUDITOR)){
			authority = Authority.SYSADMIN;
		} else if (authorities.contains(RESELLER)) {
			authority = Authority.RESELLER;
		} else {
			authority = Authority.NONE;
		}
		return authority;
	}
}

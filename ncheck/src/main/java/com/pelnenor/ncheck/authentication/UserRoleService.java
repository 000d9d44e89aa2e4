/*
 * Resolves an OAuth2User into NCheckCloudUserDetails by checking which mix of linked entities
 * (device, sys admin, reseller, customer, admin group, person) forms a recognised login role
 * against the reseller of the current domain. The username overload looks the user up for that
 * domain and hands it to the full overload as a LOCAL login with no OIDC data. When a role case
 * matches, the details wrap the user unchanged. When none matches,
 * UserDetailUtil.assignDefaultValues rewrites the user for the domain reseller, OAuth2UserService
 * saves it, and the details wrap the saved user. Both methods run in a transaction.
 */
package com.pelnenor.ncheck.authentication;

import com.pelnenor.ncheck.authentication.util.UserDetailUtil;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.AuthenticationProvider;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.util.ResellerUtil;
import com.pelnenor.ncheck.util.NetworkUtil;

import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.userdetails.UsernameNotFoundException;
import org.springframework.security.oauth2.core.oidc.OidcIdToken;
import org.springframework.security.oauth2.core.oidc.OidcUserInfo;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class UserRoleService {

	private static final Logger LOGGER = LogManager.getLogger(UserRoleService.class);

	@Autowired
	private OAuth2UserService oAuth2UserService;

	@Autowired
	private ResellerService resellerService;

	@Transactional
	public NCheckCloudUserDetails assignRole(final String username) throws UsernameNotFoundException {
		// The user lookup is scoped by the reseller found from NetworkUtil.getDomainName(), so the
		// result depends on the domain the request came through.
		Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
		OAuth2User oAuth2user = oAuth2UserService.getOAuth2User(username, domainReseller);

		// A missing user becomes UsernameNotFoundException, the exception the Spring Security
		// user-details contract uses for unknown users.
		if (oAuth2user == null) {
			throw new UsernameNotFoundException(username);
		}
		
		// A local login has no claims, ID token or user info, so nulls are passed for them.
		return assignRole(oAuth2user, null, null, null, AuthenticationProvider.LOCAL);
	}	
	
	@Transactional
	public NCheckCloudUserDetails assignRole(OAuth2User oAuth2user, Map<String, Object> claims,
			OidcIdToken oidcIdToken, OidcUserInfo userInfo, AuthenticationProvider authenticationProvider) {
		Reseller domainReseller = oAuth2user.getDomainReseller();
		Device device = oAuth2user.getCurrentDevice();
		SysAdmin sysadmin = oAuth2user.getCurrentSysAdmin();
		Reseller reseller = oAuth2user.getReseller();
		Customer customer = oAuth2user.getCustomer();
		AdminGroup adminGroup = oAuth2user.getAdminGroup();
		Person person = oAuth2user.getUser();
		// Built before any check and returned as is by every matching case; only the fallback at
		// the end builds fresh details, after saving.
		NCheckCloudUserDetails defaultDetails = new NCheckCloudUserDetails(oAuth2user, claims, oidcIdToken, userInfo, authenticationProvider);

		// A user with a current device takes the default details at once and skips every role
		// check.
		if (device != null) {
			return defaultDetails;
		}

		// Sys Admin Scenario
		if (sysadmin != null) {
			// Sys Admin Login to Domain
			if (reseller == null && customer == null && adminGroup == null && person == null && domainReseller == null) {
				// This first sys admin case needs every other link to be null, domain reseller
				// included, so a sys admin reaching a reseller domain only passes through the two
				// cases below.
				LOGGER.info("Sys Admin Login as Sys Admin");

				return defaultDetails;
			}
			// Sys Admin having Reseller and Logging as Reseller
			if (reseller != null && customer == null && adminGroup == null && person == null) {
				LOGGER.info("Sys Admin Login as Reseller Admin");

				return defaultDetails;
			}
			// Sys Admin having Customer and Logging as Company
			if (reseller == null && customer != null && adminGroup == null && person == null) {
				LOGGER.info("Sys Admin Login as Customer Admin");

				return defaultDetails;
			}
		}
		// Reseller Admin Scenario
		if (reseller != null) {
			// Reseller matching the domain
			if (reseller.equals(domainReseller) && customer == null && adminGroup == null && person == null) {
				LOGGER.info("Reseller Admin Login as Reseller Admin");

				return defaultDetails;
			}
			else {
				// Logged whenever the first reseller case fails, even when the next case then
				// matches.
				LOGGER.info("Reseller not matching the domain");
			}
			// Reseller have customer and try to login as a CompanyAdmin
			if (reseller.equals(domainReseller) && customer != null && reseller.equals(customer.getReseller()) && adminGroup == null && person == null) {
				// The customer must also belong to the same reseller, so a reseller admin can act
				// only as an admin of its own customers.
				LOGGER.info("Reseller Admin Login as Customer Admin");

				return defaultDetails;
			}
			else {
				LOGGER.info("Reseller not matching the customer admin");
			}
		}
		// Customer Admin Scenario
		if (customer != null && ResellerUtil.isCustomerBelongsToResellerDomain(customer, domainReseller)) {
			// Customer admin and he is super user and have permission to login
			if (oAuth2user.getSuperuserCustomers().contains(customer) && person == null && adminGroup == null && oAuth2user.equals(customer.getAdmin())) {
				// Needs the customer in the user's superuser customers and the user as that
				// customer's admin, with no person or admin group linked.
				LOGGER.info("Customer Admin Login as Customer Admin");

				return defaultDetails;
			}
			// Employee Login Scenario
			if (person != null && oAuth2user.equals(person.getUser()) && person.getCustomer().equals(customer) && adminGroup == null) {
				// The person must point back to this user and belong to the same customer, and no
				// admin group may be linked.
				LOGGER.info("Employee Login as Employee");
				
				return defaultDetails;
			}
			// Group Admin Scenario
			if (person != null && oAuth2user.equals(person.getUser()) && adminGroup != null && person.equals(adminGroup.getAdminPerson()) && customer.equals(person.getCustomer())) {
				// Like the employee case, but the person must also be the admin person of the
				// linked group.
				LOGGER.info("Group Admin Login as Group Admin");

				return defaultDetails;
			}
		}
		// Reached when no case matched. The user object is changed in place, saved, and the user
		// returned by updateOAuth2User is the one wrapped.
		LOGGER.info("Cannot assign a role, Try to assign default value");
		UserDetailUtil.assignDefaultValues(oAuth2user, domainReseller);
		oAuth2user = oAuth2UserService.updateOAuth2User(oAuth2user);
		
		return new NCheckCloudUserDetails(oAuth2user, claims, oidcIdToken, userInfo, authenticationProvider);
	}
}

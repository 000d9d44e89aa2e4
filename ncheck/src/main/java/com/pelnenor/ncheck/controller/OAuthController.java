/*
 * Serves the signed-in OAuth2 account's own endpoints: its detail view, switching which sysadmin,
 * reseller, customer, admin group or person it currently acts as, its password and profile
 * thumbnail, its control-panel notifications and its report column layout. Every handler resolves
 * the OAuth2User from the Authentication through OAuth2UserService, and answers with an error
 * response, an empty body or null when none is found. switchRole writes the chosen target onto the
 * OAuth2User, persists it, then calls updateSecurityContext so the current authentication carries
 * the new role's authorities. getDefaultColumnConfig reads the user's current customer, which
 * switchRole sets.
 */
package com.pelnenor.ncheck.controller;

import com.fasterxml.jackson.databind.JsonNode;
import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.bo.ControlPanelNotification;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.AdminRole;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.payment.Payment;
import com.pelnenor.ncheck.bo.view.NCheckUserDetailView;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.PersonService;
import com.pelnenor.ncheck.service.ReportService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.service.util.ResellerUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.NetworkUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.GrantedAuthority;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/**
 * Both base paths map to the same handlers, so web and API clients get identical behaviour.
 */
@RestController
@RequestMapping(value = {"/web/oauth2", "/api/oauth2"})
public class OAuthController {
	private static final Logger LOGGER = LogManager.getLogger(OAuthController.class);
	

	@Autowired
	private CustomerService customerService;	

	@Autowired
	private OAuth2UserService oAuth2UserService;
	
	@Autowired
	private PersonService personService;
	
	@Autowired
	private UserGroupService userGroupService;
	
	@Autowired
	private ResellerService resellerService;
	
	@Autowired
	private ReportService reportService; 
		
	@Autowired
	private NotificationService notificationService;
	
	// Bound from the application.instance property; when isStandalone() is true, switchRole skips
	// its sysadmin and reseller branches.
	@Value("${application.instance}")
	private DeploymentType deploymentType;	
	

	// Rebuilds the current thread's authentication from the updated user. Authorities come from a
	// fresh NCheckCloudUserDetails, while the credentials of the old token are carried over.
	// Without this step the authentication in the security context would keep the authorities of
	// the role held before the switch.
	private void updateSecurityContext(Authentication auth, OAuth2User updatedUser) {
		NCheckCloudUserDetails userDetails = new NCheckCloudUserDetails(updatedUser);

		List<GrantedAuthority> updatedAuthorities = new ArrayList<>(userDetails.getAuthorities());
		Authentication newAuth = new UsernamePasswordAuthenticationToken(
		        userDetails,
		        auth.getCredentials(),
		        updatedAuthorities);
		 SecurityContextHolder.getContext().setAuthentication(newAuth);
	}

	// Returns null when the authentication maps to no OAuth2User. Otherwise the user is loaded
	// again by username and domain reseller. The view pairs those reloaded details with the
	// authorities of the incoming authentication, not with authorities derived from the reloaded
	// user.
	@GetMapping(value = {"/user"})
	@Transactional
	public NCheckUserDetailView user(Authentication auth) {
		OAuth2User oAuth2User = oAuth2UserService.getOAuth2User(auth);
		if (oAuth2User == null) {
			return null;
		}
		NCheckCloudUserDetails cloudUserDetails = new NCheckCloudUserDetails(oAuth2UserService.getOAuth2User(oAuth2User.getUsername(), oAuth2User.getDomainReseller()));
		LOGGER.info("Reseller {}", oAuth2User.getDomainReseller() != null ? oAuth2User.getDomainReseller().getName() : " No Domain Reseller");
		return new NCheckUserDetailView(cloudUserDetails, auth.getAuthorities());
	}
	
	/**
	 * Switches the current user's active role to the first permitted target among the given ids.
	 */
	@Transactional	
	@PostMapping(value = "/switch_role")
	public NCheckResponse<Boolean> switchRole(Authentication auth,
			                                  @RequestParam(value = "sysadmin", required = false) Long sysAdminId,
			                                  @RequestParam(value = "reseller", required = false) Long resellerId,			                                  
			                                  @RequestParam(value = "customer", required = false) Long customerId,
			                                  @RequestParam(value = "admin_group", required = false) Long adminGroupId,
			                                  @RequestParam(value = "person", required = false) Long personId) {

		// The reseller owning the request's domain name is the domain that the reseller, customer,
		// admin group and person checks test targets against. The user is then reloaded by
		// username within that domain rather than used as resolved from the token.
		Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
		OAuth2User authUser = oAuth2UserService.getOAuth2User(auth);
		OAuth2User user = authUser == null ? null : oAuth2UserService.getOAuth2User(authUser.getUsername(), domainReseller);
		// Branches are tried in the order sysadmin, reseller, customer, admin group, person, and
		// the first that passes returns. For example, reseller=5 with customer=7 switches to
		// reseller 5 if it passes its check, and only falls through to customer 7 otherwise.
		if (user != null) {
			/// Set Current SysAdmin
				if (!deploymentType.isStandalone() && user.getCurrentSysAdmin() != null && user.getCurrentSysAdmin().getSysAdminId().equals(sysAdminId)) {
					user.setReseller(null);
					user.setCustomer(null);
					user.setAdminGroup(null);
					user.setUser(null);
					user = oAuth2UserService.updateOAuth2User(user);
					updateSecurityContext(auth, user);
					return new NCheckResponse<Boolean>(true, NCheckResponseStatus.SUCCESS);			
			}
			/// Change Reseller
			if (!deploymentType.isStandalone() && resellerId != null) {
				Reseller reseller = resellerService.getReseller(resellerId);
				if (reseller != null) {					
					// By Java precedence this reads (inDomain && inUserResellers) ||
					// isAdminSysadmin. A sysadmin with the ADMIN role may therefore pick any
					// existing reseller, regardless of domain or membership.
					if (ResellerUtil.isResellerBelongsToResellerDomain(reseller, domainReseller)
							&& user.getResellers().contains(reseller)
							|| (user.getCurrentSysAdmin() != null && user.getCurrentSysAdmin().getSysAdminRole() == AdminRole.ADMIN)) {
						user.setReseller(reseller);
						user.setCustomer(null);
						user.setAdminGroup(null);
						user.setUser(null);
						user = oAuth2UserService.updateOAuth2User(user);
						updateSecurityContext(auth, user);
						// On success the reseller's domain name is returned as the response
						// message, unlike the other branches.
						return new NCheckResponse<Boolean>(true, NCheckResponseStatus.SUCCESS, reseller.getDomainName());
					}
				}
			}
			/// Change Customer
			if (customerId != null) {
				Customer customer = customerService.getCustomer(customerId);
				if (customer != null) {
					// Grouped as (inDomain && (userIsSuperuserOfCustomer ||
					// activeResellerIsDomainReseller)) || isAdminSysadmin. A user currently acting
					// as the domain's reseller can thus take any customer of that domain.
					if (ResellerUtil.isCustomerBelongsToResellerDomain(customer, domainReseller)
							&& (user.getSuperuserCustomers().contains(customer)
							|| user.getReseller() != null && user.getReseller().equals(domainReseller))
							|| (user.getCurrentSysAdmin() != null && user.getCurrentSysAdmin().getSysAdminRole() == AdminRole.ADMIN)) {
						user.setReseller(null);
						user.setCustomer(customer);
						user.setAdminGroup(null);
						user.setUser(null);
						user = oAuth2UserService.updateOAuth2User(user);
						updateSecurityContext(auth, user);
						return new NCheckResponse<Boolean>(true, NCheckResponseStatus.SUCCESS);
					}
				}
			}
			// Change AdminGroup
			if (adminGroupId != null) {
				AdminGroup adminGroup = userGroupService.getAdminGroup(adminGroupId);
				if (adminGroup != null) {
					// The admin group and person branches have no sysadmin bypass: the target must
					// belong to the domain and be listed on the user.
					if (ResellerUtil.isAdminGroupBelongsToResellerDomain(adminGroup, domainReseller)
							&& user.getAdminGroups().contains(adminGroup)) {
						user.setReseller(null);
						// Switching to an admin group makes the group's admin person the active
						// person, and that person's customer the active customer.
						user.setCustomer(adminGroup.getAdminPerson().getCustomer());
						user.setAdminGroup(adminGroup);
						user.setUser(adminGroup.getAdminPerson());
						user = oAuth2UserService.updateOAuth2User(user);
						updateSecurityContext(auth, user);
						return new NCheckResponse<Boolean>(true, NCheckResponseStatus.SUCCESS);
					}
				}
			}
			// Change Person
			if (personId != null) {
				Person p = personService.getPerson(personId);
				if (p != null) {
					if (ResellerUtil.isPersonBelongsToResellerDomain(p, domainReseller)
							&& user.getUsers().contains(p)) {
						user.setReseller(null);
						// The person's own customer becomes the active customer; the reseller and
						// admin group are cleared.
						user.setCustomer(p.getCustomer());
						user.setAdminGroup(null);
						user.setUser(p);
						user = oAuth2UserService.updateOAuth2User(user);
						updateSecurityContext(auth, user);
						return new NCheckResponse<Boolean>(true, NCheckResponseStatus.SUCCESS);
					}
				}
			}
		}
		// Reached when the user is not found or no branch passed, including when every id is
		// absent. The status is still SUCCESS; only the false payload signals the failure.
		return new NCheckResponse<Boolean>(false, NCheckResponseStatus.SUCCESS, "Switch failed");
	}
	
	// The raw request body is the password. It is checked with CryptoUtil.validatePassword before
	// the user is looked at, so an invalid password yields INVALID_PARAMETERS even for an unknown
	// user. The value is handed to setEncryptedPassword as received and persisted with
	// updateOAuth2User.
	@Transactional	
	@RequestMapping(method = RequestMethod.POST, value = "/password")
	public NCheckResponse<Boolean> updatePassword(@Validated @RequestBody String password, Authentication auth) {
		OAuth2User oAuth2User = oAuth2UserService.getOAuth2User(auth);
		if (!CryptoUtil.validatePassword(password)) {
			return new NCheckResponse<Boolean>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid password");
		}		
		if (oAuth2User != null) {
			oAuth2User.setEncryptedPassword(password);
			oAuth2UserService.updateOAuth2User(oAuth2User);
			return new NCheckResponse<Boolean>(true, NCheckResponseStatus.SUCCESS, "Password updated.");
		}
		return new NCheckResponse<Boolean>(NCheckResponseStatus.ERROR, "Failed to update password");
	}
	
	@Transactional	
	@RequestMapping(method = RequestMethod.GET, value = "/thumbnail")
	public void getProfileThumbnail(Authentication auth, HttpServletResponse response) {
		OAuth2User oAuth2User = oAuth2UserService.getOAuth2User(auth);
		if (oAuth2User == null) {
			return;
			
		}
		// Content type and no-cache headers are set only after a user is found; for an unknown
		// user the method returns without writing a body.
		response.setContentType("image/jpeg");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");	
		try {
			// Stored thumbnail bytes are written as they are; when none exist, ImageUtil streams a
			// sample image instead. An IOException is only logged, and anything already written to
			// the response stays.
			byte[] thumbnail = oAuth2UserService.getUserThumbnail(oAuth2User);
			if (thumbnail != null) {				
				response.getOutputStream().write(thumbnail);
			} else {
				ImageUtil.getSampleUserImage(response.getOutputStream());
			}

		} catch (IOException ex) {
			LOGGER.error("Image issues", ex);

		}
	}
	
	@Transactional	
	@RequestMapping(method = RequestMethod.POST, value = "/thumbnail")
	public NCheckResponse<Boolean> updateProfileThumbnail(@RequestParam(value = "imagefile") MultipartFile image, Authentication auth) {
		OAuth2User oAuth2User = oAuth2UserService.getOAuth2User(auth);
		if (oAuth2User == null) {
			return new NCheckResponse<Boolean>(NCheckResponseStatus.ERROR, "Failed to update password");
		}			
		if (image == null) {
			return new NCheckResponse<Boolean>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid person id");
		}
		try {
			// The whole upload is read into memory with getBytes before being stored. A read
			// failure returns ERROR with the exception's message.
			byte[] imageData = image.getBytes();
			oAuth2UserService.setUserThumbnainl(oAuth2User, imageData);
			return new NCheckResponse<>(true, NCheckResponseStatus.SUCCESS, "Thumbnail updated");
		} catch (IOException e) {
			LOGGER.error("Invalid image", e);
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, e.getMessage());
		}
	}
		
	// is_read arrives as a string, empty when absent, and is passed to the service unparsed;
	// is_deleted defaults to false.
	@RequestMapping(method = RequestMethod.GET, value = "/notification/")
	public NCheckResponse<List<ControlPanelNotification>> getNotifications(
			@RequestParam(value = "is_read", required = false, defaultValue = "") String isRead,
			@RequestParam(value = "is_deleted", required = false, defaultValue = "false") boolean isDeleted,
			@RequestParam(value = "notification_type", required = false) ControlPanelNotification.NotificationType notificationType, Authentication auth) {
		OAuth2User user = oAuth2UserService.getOAuth2User(auth);
		if (user == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.ERROR,"Failed to get the notifications");
		}
		return new NCheckResponse<>(notificationService.getCPNotifications(user, isRead, isDeleted, notificationType),
				NCheckResponseStatus.SUCCESS);
	}

	@RequestMapping(method = RequestMethod.GET, value = "/notification/count")
	public NCheckResponse<Long> getNotificationsCount(
			@RequestParam(value = "is_read", required = false, defaultValue = "false") boolean is_read,
			@RequestParam(value = "is_deleted", required = false, defaultValue = "false") boolean is_deleted,
			Authentication auth) {
		OAuth2User user = oAuth2UserService.getOAuth2User(auth);
		if (user == null) {
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to get the notifications count");
		}
		return new NCheckResponse<>(notificationService.getCPNotificationsCount(user, is_read, is_deleted),
				NCheckResponseStatus.SUCCESS, "Successfully get the notifications count");
	}

	@Transactional
	@RequestMapping(method = RequestMethod.POST, value = "/notification/{notification_id}")
	public NCheckResponse<ControlPanelNotification> updateNotification(@PathVariable Long notification_id,
			@RequestParam(value = "is_read") boolean is_read, Authentication auth) {
		OAuth2User user = oAuth2UserService.getOAuth2User(auth);
		if (user == null) {
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to update the notification");
		}

		// The notification is fetched with both the id and the user. A null result returns
		// INVALID_PARAMETERS and nothing is updated.
		ControlPanelNotification controlPanelNotification = notificationService.getCPNotification(notification_id,
				user);
		if (controlPanelNotification == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid notification id");
		}
		return new NCheckResponse<>(
				notificationService.updateCPNotification(controlPanelNotification, is_read),
				NCheckResponseStatus.SUCCESS, "Successfully updated the notification");
	}

	@Transactional
	@RequestMapping(method = RequestMethod.POST, value = "/notification/all")
	public NCheckResponse<List<ControlPanelNotification>> updateNotifications(
			@RequestParam(value = "is_read") boolean is_read, Authentication auth) {
		OAuth2User user = oAuth2UserService.getOAuth2User(auth);
		if (user == null) {
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to update the notification");
		}
		// Applies is_read to the user's notifications in one call and returns the list the service
		// gives back.
		return new NCheckResponse<>(notificationService.updateCPNotifications(user, is_read),
				NCheckResponseStatus.SUCCESS, "Successfully updated the notification");
	}

	@Transactional
	@RequestMapping(method = RequestMethod.DELETE, value = "/notification/{notification_id}")
	public NCheckResponse<Payment> deleteNotification(@PathVariable Long notification_id, Authentication auth) {
		OAuth2User user = oAuth2UserService.getOAuth2User(auth);
		if (user == null) {
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to delete the notification");
		}

		// Uses the same id-and-user lookup as the update. Deletion proceeds only on a non-null
		// result, and the success response carries no payload.
		ControlPanelNotification controlPanelNotification = notificationService.getCPNotification(notification_id,
				user);
		if (controlPanelNotification == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Invalid notification id");
		}
		notificationService.deleteCPNotification(controlPanelNotification);

		return new NCheckResponse<>(NCheckResponseStatus.SUCCESS, "Delete notification is success.");
	}
	
	@GetMapping(value = "/report/column_config")
	public NCheckResponse<JsonNode> getDefaultColumnConfig(Authentication auth) {
		OAuth2User oAuth2User = oAuth2UserService.getOAuth2User(auth);
		if (oAuth2User == null) {
			return new NCheckResponse<>(NCheckResponseStatus.ERROR, "Failed to get column config");
		}
		// Uses the customer currently set on the OAuth2User, for example after a customer, admin
		// group or person switch. A null customer, as left by a reseller or sysadmin switch, gives
		// INVALID_PARAMETERS.
		Customer customer = oAuth2User.getCustomer();
		if (customer == null) {
			return new NCheckResponse<>(NCheckResponseStatus.INVALID_PARAMETERS, "Cannot find customer!");
		}
		// The customer is fetched again by id through CustomerService before its column config is
		// read.
		return new NCheckResponse<>(reportService.getColumnConfig(customerService.getCustomer(customer.getCustomerId().longValue())), NCheckResponseStatus.SUCCESS);
	}
}

/*
 * Serves the public, sign-in and post-login pages of a multi-reseller web application, plus a few
 * raw file and health endpoints. Page handlers follow one pattern: they fetch per-request AppData
 * from TemplateDataService for page names, copy reseller data into the model, and read the current
 * role from the authenticated principal when there is one. They then return either a view name or
 * a "redirect:" string. Password reset spans three requests: /reset stores a fresh verification
 * code and queues an email, /verify_reset looks the code up, and /register_password checks email
 * and code, saves the new password and deletes the reset record. The deploymentType flag decides
 * whether cloud-only or standalone-only pages answer or fall back to "error-404".
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResellerFileDataName;
import com.pelnenor.ncheck.bo.ResetOAuth2User;
import com.pelnenor.ncheck.bo.notification.NotificationMessage;
import com.pelnenor.ncheck.bo.oauth2.AuthenticationProvider;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.payment.Plan;
import com.pelnenor.ncheck.bo.payment.PlanPromotion;
import com.pelnenor.ncheck.bo.util.ResetPasswordRequest;
import com.pelnenor.ncheck.bo.view.Authority;
import com.pelnenor.ncheck.bo.view.RecipientView;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.HostInstanceService;
import com.pelnenor.ncheck.service.NotificationService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.TemplateDataService;
import com.pelnenor.ncheck.util.BuildConfigUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.ImageUtil;
import com.pelnenor.ncheck.util.MIMEUtil;
import com.pelnenor.ncheck.util.NetworkUtil;
import com.pelnenor.ncheck.util.web.AppData;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.transaction.Transactional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpStatus;
import org.springframework.security.core.Authentication;
import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class CommonController {

	private static final Logger LOGGER = LogManager.getLogger(CommonController.class);

	/**
	 * A single shared response object, built once and returned by every health check, so each call
	 * costs no allocation.
	 */
	private static final NCheckResponse<Object> SUCCESS_HEALTH_CHECK
			= new NCheckResponse<>(NCheckResponseStatus.SUCCESS);

	/**
	 * Format pattern for view names; the "redirect:" prefix makes Spring MVC send a browser
	 * redirect instead of rendering a template.
	 */
	private static final String REDIRECT =  "redirect:%s";

	/**
	 * Bound from application.instance; isStandalone() on this value gates many handlers below,
	 * either hiding cloud pages or enabling visitor pages.
	 */
	@Value("${application.instance}")
	private DeploymentType deploymentType;

	/**
	 * Only whether this text is non-blank is used, to tell the login and sign-up views whether to
	 * offer this social login.
	 */
	@Value("${social.google.client-id}")
	private String googleLogin;

	/**
	 * Used the same way as googleLogin: only its presence as non-blank text reaches the model.
	 */
	@Value("${social.quickbook.client-id}")
	private String quickbookLogin;

	@Autowired private OAuth2UserService oauth2Service;
	@Autowired private NotificationService notificationService;
	@Autowired private HostInstanceService hostInstanceService;
	@Autowired private TemplateDataService templateDataService;
	@Autowired private ResellerService resellerService;
	@Autowired private FileDataService fileDataService;
	@Autowired private CustomerPlanService customerPlanService;
	@Autowired private CustomerService customerService;

	/**
	 * Maps a role to a redirect to its dashboard, with EMP_ADMIN and VISITOR_ADMIN sharing the
	 * admin dashboard and any other role going to the default page. For example, USER with an
	 * employee dashboard page of "emp" yields "redirect:emp". Used by login and home once a user
	 * is already signed in.
	 */
	private String redirectToRolePage(final AppData appData, final Authority role) {
		switch (role) {
		case SYSADMIN:
			return String.format(REDIRECT, appData.getWebpages().getSystemDashboard());
		case EMP_ADMIN:
		case VISITOR_ADMIN:
			return String.format(REDIRECT, appData.getWebpages().getAdminDashboard());
		case USER:
			return String.format(REDIRECT, appData.getWebpages().getEmpDashboard());
		case RESELLER:
			return String.format(REDIRECT, appData.getWebpages().getResellerDashboard());
		default:
			return String.format(REDIRECT, appData.getWebpages().getDefaultPage());
		}
	}

	/**
	 * Sets two boolean model flags; a null, empty or whitespace-only client id such as "  " gives
	 * false.
	 */
	private void updateSocialLoginAttributes(final Model model) {
		model.addAttribute("google", googleLogin != null && !googleLogin.trim().isEmpty());
		model.addAttribute("quickbook", quickbookLogin != null && !quickbookLogin.trim().isEmpty());
	}

	/**
	 * Queues a PASSWORD_RESET notification to the one address on the reset record. The whole
	 * record is passed under the key "reset_user", so the message can use its verification code.
	 * The record's domain reseller and user id are passed along, and the current time is used as
	 * the notification date.
	 */
	private void sendUserPasswordResetEmail(ResetOAuth2User person) {
		Map<String, Object> objectMap = new HashMap<>();
		objectMap.put("reset_user", person);

		RecipientView recipientView = new RecipientView();
		recipientView.setEmail(person.getEmail(), null, null);

		notificationService.queueNotification(
				null, // service
				person.getDomainReseller(), // domain reseller
				NotificationMessage.NotificationType.PASSWORD_RESET, // type
				person.getUserId(), // initiator`s id
				objectMap, // object values
				null, // list of recipients
				null, // role of recipients
				recipientView, // single recipient
				false, // use default template
				false, // use system folder
				new Date()
		);
	}

	/**
	 * First step of password reset. The reseller comes from NetworkUtil.getDomainName(), not from
	 * the request, and the same lookup is repeated in the next two steps so the record is found
	 * under the same reseller.
	 */
	@RequestMapping(method = RequestMethod.POST, value = "/reset")
	public String requestResetPassword(ResetPasswordRequest resetReq, Model model,
			HttpServletRequest request) {
		Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);

		String email = resetReq.getEmail();

		// Captcha is only checked outside standalone deployments; on failure the method returns
		// the reset page at once, before any account lookup or code change.
		if (!deploymentType.isStandalone()) {
			String gRecaptchaResponse = resetReq.getgRecaptchaResponse();
			if (!hostInstanceService.validateCaptchaResponse(gRecaptchaResponse)) {
				model.addAttribute("captcha_error", "Captcha validation error");
				model.addAttribute("info", "We cannot verify captcha you have solved. "
						+ "Please try again.");
				return appData.getWebpages().getPasswordReset();
			}
		}

		// The account is looked up with the email as typed, while a newly created reset record
		// stores it lowercased.
		OAuth2User user = oauth2Service.getOAuth2User(email, domainReseller);

		if (user != null) {
			try {
				// A new 20-character code is made on every request, replacing any earlier code on
				// the record, so only the link from the latest email passes the check in
				// resetPassword.
				String verificationCode = CryptoUtil.getRandomAlphaNumericString(20);

				// An existing reset record for this email and reseller is reused, so repeated
				// requests update one record instead of adding another.
				ResetOAuth2User resetUser = oauth2Service.findResetUserByEmail(email, domainReseller);
				if (resetUser == null) {
					resetUser = new ResetOAuth2User();
					resetUser.setEmail(email.toLowerCase());
					resetUser.setDomainReseller(domainReseller);
				}

				resetUser.setVerificationCode(verificationCode);
				// The record is saved before the email is queued, so the code in the email is
				// already stored when the link comes back.
				oauth2Service.updateResetUser(resetUser);

				sendUserPasswordResetEmail(resetUser);

				model.addAttribute("resetuser", resetUser);
			} catch (Exception e) {
				model.addAttribute("reset_error", "Sorry, an error occured while resetting your password.");
				model.addAttribute("info", "Please go to Sign in page and send a password reset request again.");
			}
		} else {
			model.addAttribute("email_not_found", "Email address not found.");
			model.addAttribute("info", "The email address you have entered is not found as a registered user email. Please check if it's correct and try again.");
		}
		// Standalone deployments render a fixed view name, while other deployments use the
		// reseller's configured reset page.
		if(deploymentType.isStandalone()) {
			return "password_reset";
		} else {
			return appData.getWebpages().getPasswordReset();
		}
	}

	/**
	 * Second step of reset: the request parameters bind into a ResetOAuth2User, and its
	 * verification code is looked up within the domain reseller. The outcome is shown by which
	 * model attribute is set: "registerpassword" on success, or "resetuser" with error text
	 * otherwise.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/verify_reset")
	public String verifyResetPassword(@RequestParam(value = "submit", required = false)
			String action, ResetOAuth2User resetOAuth2User, Model model, HttpServletRequest request) {
		Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
		AppData appData = templateDataService.getResellerData(request);
		try {

			ResetOAuth2User sc = oauth2Service.findResetUserByCode(resetOAuth2User.getVerificationCode(), domainReseller);
			if (sc != null) {
				// A "resend" action sends the stored record again with its existing code; no new
				// code is made here, unlike in requestResetPassword.
				if (action != null && (action.equals("resend"))) {
					sendUserPasswordResetEmail(sc);
					model.addAttribute("resetuser",sc);
					model.addAttribute("error", "Reset password link has resend.");
					model.addAttribute("info", "Password verification code is sent again. Please check your email.");
				} else if (sc.getVerificationCode().equals(resetOAuth2User.getVerificationCode())) {
					model.addAttribute("registerpassword", sc);
				} else {
					model.addAttribute("resetuser", resetOAuth2User);
					model.addAttribute("error", "We are unable to verify your password reset request.");
					model.addAttribute("info", "The email address incorrect. Please go to login page and send another password reset request.");
				}
			} else {
				model.addAttribute("resetuser", resetOAuth2User);
				model.addAttribute("error", "Provided verification code is invalid.");
				model.addAttribute("info", "It seems that your provided verification code is not valid. Please check the email and try again.");
			}
		} catch (Exception e) {
			model.addAttribute("resetuser", resetOAuth2User);
			model.addAttribute("error", "An error occured while resetting password.");
			model.addAttribute("info", "More details: " + e.getMessage());
		}

		// Runs after the try block, so reseller view data is added whatever branch was taken.
		templateDataService.setResellerDataToView(model, request);
		return appData.getWebpages().getPasswordReset();
	}

	@RequestMapping(method = RequestMethod.POST, value = "/register_password")
	@Transactional
	public String resetPassword(ResetOAuth2User user, Model model, HttpServletRequest request) {
		Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
		AppData appData = templateDataService.getResellerData(request);
		ResetOAuth2User resetUser = oauth2Service.findResetUserByEmail(user.getEmail(), domainReseller);
		// A missing record, a missing code, or a code that differs from the stored one are all
		// treated alike.
		if (resetUser == null || user.getVerificationCode() == null
				|| !user.getVerificationCode().equals(resetUser.getVerificationCode())) {
			model.addAttribute("info", "We cannot find the account for "
					+ user.getEmail() + ". Please check your username again.");
			model.addAttribute("error", "User not found.");
			return appData.getWebpages().getLogin();
		}
		OAuth2User realUser = oauth2Service.getOAuth2User(resetUser.getEmail(), domainReseller);
		if (realUser == null) {
			model.addAttribute("info", "We cannot find the account for "
					+ resetUser.getEmail() + ". Please check your username again.");
			model.addAttribute("error", "User not found.");
			return appData.getWebpages().getLogin();
		}

		// Length check only: "abc12" (5 characters) is refused, and "abc123" (6 characters) is
		// accepted.
		if (user.getPassword() != null && user.getPassword().length() >= 6) {
			realUser.setEncryptedPassword(user.getPassword());
			realUser = oauth2Service.updateOAuth2User(realUser);
			// Deleting the reset record after the update means the same email and code cannot set
			// the password a second time.
			oauth2Service.deleteResetUser(resetUser);

			model.addAttribute("success", "User account is successfully updated.");
			model.addAttribute("info", "We have updated the password for " + realUser.getUsername() + " successfully. You can now sign in using new password.");
		} else {
			model.addAttribute("info", "We cannot find the account for "
					+ resetUser.getEmail() + ". Please check your username again.");
			model.addAttribute("error", "User not found.");
			return appData.getWebpages().getLogin();
		}
		// Reseller view data is only added on the success path; the failure branches above return
		// before this line.
		templateDataService.setResellerDataToView(model, request);
		return appData.getWebpages().getPasswordReset();
	}

	/**
	 * Needs an authenticated request, since auth is cast without a null check. EMP_ADMIN and
	 * VISITOR_ADMIN get the admin dashboard rendered in place, while the other known roles are
	 * redirected to their own dashboards and any other role to the default page.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/dashboard")
	public String dashboard(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
		String role = userDetails.currentRole().name();
		templateDataService.setResellerDataToView(model, request);
		model.addAttribute("role", role);
		String returnPage = "redirect:" + appData.getWebpages().getDefaultPage();
		switch (userDetails.currentRole()) {
		case SYSADMIN:
			returnPage = "redirect:" + appData.getWebpages().getSystemDashboard();
			break;
		case EMP_ADMIN:
			returnPage = appData.getWebpages().getAdminDashboard();
			break;
		case VISITOR_ADMIN:
			returnPage = appData.getWebpages().getAdminDashboard();
			break;
		case USER:
			returnPage = "redirect:" + appData.getWebpages().getEmpDashboard();
			break;
		case RESELLER:
			returnPage = "redirect:" + appData.getWebpages().getResellerDashboard();
			break;
		default:
			break;
		}
		model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		return returnPage;
	}

	/**
	 * Same role routing as dashboard, except that an unmatched role renders the default page in
	 * place instead of redirecting to it.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/controlpanel")
	public String nCheckControlPanel(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
		String role = userDetails.currentRole().name();
		templateDataService.setResellerDataToView(model, request);
		model.addAttribute("role", role);
		String returnPage = appData.getWebpages().getDefaultPage();
		switch (userDetails.currentRole()) {
		case SYSADMIN:
			returnPage = "redirect:" + appData.getWebpages().getSystemDashboard();
			break;
		case EMP_ADMIN:
			returnPage = appData.getWebpages().getAdminDashboard();
			break;
		case VISITOR_ADMIN:
			returnPage = appData.getWebpages().getAdminDashboard();
			break;
		case USER:
			returnPage = "redirect:" + appData.getWebpages().getEmpDashboard();
			break;
		case RESELLER:
			returnPage = "redirect:" + appData.getWebpages().getResellerDashboard();
			break;
		default:
			break;
		}
		model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		return returnPage;
	}

	/**
	 * Admin home renders the admin dashboard in place only for EMP_ADMIN and VISITOR_ADMIN; other
	 * roles are redirected, and an unmatched role gets the default page rendered in place.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/admin_home")
	public String ncheckAdminHome(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
		String role = userDetails.currentRole().name();
		templateDataService.setResellerDataToView(model, request);
		model.addAttribute("role", role);
		String returnPage = appData.getWebpages().getDefaultPage();
		switch (userDetails.currentRole()) {
		case SYSADMIN:
			returnPage = "redirect:" + appData.getWebpages().getSystemDashboard();
			break;
		case EMP_ADMIN:
		case VISITOR_ADMIN:
			returnPage = appData.getWebpages().getAdminDashboard();
			break;
		case USER:
			returnPage = "redirect:" + appData.getWebpages().getEmpDashboard();
			break;
		case RESELLER:
			returnPage = "redirect:" + appData.getWebpages().getResellerDashboard();
			break;
		default:
			break;
		}
		model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		return returnPage;
	}

	/**
	 * The reverse of the admin case: only USER renders the employee dashboard here, and every
	 * other role, including an unmatched one, is redirected.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/user_home")
	public String ncheckUserHome(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
		String role = userDetails.currentRole().name();
		templateDataService.setResellerDataToView(model, request);
		model.addAttribute("role", role);
		String returnPage = "redirect:" + appData.getWebpages().getDefaultPage();
		switch (userDetails.currentRole()) {
		case SYSADMIN:
			returnPage = "redirect:" + appData.getWebpages().getSystemDashboard();
			break;
		case EMP_ADMIN:
		case VISITOR_ADMIN:
			returnPage = "redirect:" + appData.getWebpages().getAdminDashboard();
			break;
		case USER:
			returnPage = appData.getWebpages().getEmpDashboard();
			break;
		case RESELLER:
			returnPage = "redirect:" + appData.getWebpages().getResellerDashboard();
			break;
		default:
			break;
		}
		model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		return returnPage;
	}

	/**
	 * In standalone deployments this returns "error-404" before the principal is read, so no role
	 * or name reaches the model. Otherwise only SYSADMIN renders the system dashboard here, and
	 * other roles are redirected.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/sysadmin_home")
	public String ncheckSysAdmin(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		String returnPage = "";
		templateDataService.setResellerDataToView(model, request);
		if(deploymentType.isStandalone()) {
			returnPage = "error-404";
		} else {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			String role = userDetails.currentRole().name();
			model.addAttribute("role", role);
			returnPage = "redirect:" + appData.getWebpages().getDefaultPage();
			switch (userDetails.currentRole()) {
			case SYSADMIN:
				returnPage = appData.getWebpages().getSystemDashboard();
				break;
			case EMP_ADMIN:
			case VISITOR_ADMIN:
				returnPage = "redirect:" + appData.getWebpages().getAdminDashboard();
				break;
			case USER:
				returnPage = "redirect:" + appData.getWebpages().getEmpDashboard();
				break;
			case RESELLER:
				returnPage = "redirect:" + appData.getWebpages().getResellerDashboard();
				break;
			default:
				break;
			}
			model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		}
		return returnPage;
	}

	/**
	 * Same shape as ncheckSysAdmin, but RESELLER is the role that renders its own dashboard in
	 * place.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/reseller_home")
	public String resellerHome(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		String returnPage = "";
		templateDataService.setResellerDataToView(model, request);
		if(deploymentType.isStandalone()) {
			returnPage = "error-404";
		} else {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			String role = userDetails.currentRole().name();
			model.addAttribute("role", role);
			returnPage = "redirect:" + appData.getWebpages().getDefaultPage();
			switch (userDetails.currentRole()) {
			case SYSADMIN:
				returnPage = "redirect:" + appData.getWebpages().getSystemDashboard();
				break;
			case EMP_ADMIN:
			case VISITOR_ADMIN:
				returnPage = "redirect:" + appData.getWebpages().getAdminDashboard();
				break;
			case USER:
				returnPage = "redirect:" + appData.getWebpages().getEmpDashboard();
				break;
			case RESELLER:
				returnPage = appData.getWebpages().getResellerDashboard();
				break;
			default:
				break;
			}
			model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		}
		return returnPage;
	}

	/**
	 * Decides by the account's current sysadmin link, not by role. A sysadmin who has a customer
	 * set gets the admin dashboard rendered in place, and one without a customer is sent back to
	 * the system dashboard. Anyone else gets the "error" view, with "401" placed in the model; the
	 * HTTP status of the response is not changed here.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/sysadmin_home/customer/controlpanel")
	public String customerCpSysAdmin(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		String returnPage = "";
		templateDataService.setResellerDataToView(model, request);
		if(deploymentType.isStandalone()) {
			returnPage = "error-404";
		} else {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			String role = userDetails.currentRole().name();
			model.addAttribute("role", role);
			if (userDetails.getoAuth2user().getCurrentSysAdmin() != null) {
				if (userDetails.getoAuth2user().getCustomer() != null) {
					returnPage = appData.getWebpages().getAdminDashboard();
				} else {
					returnPage = "redirect:" + appData.getWebpages().getSystemDashboard();
				}
			} else {
				returnPage = "error";
				model.addAttribute("status", "401");
				model.addAttribute("error", "Unauthorized");
			}
			model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		}
		return returnPage;
	}

	/**
	 * Identical checks and outcomes to customerCpSysAdmin, served under the sysadmin customer
	 * dashboard path.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/sysadmin_home/customer/dashboard")
	public String customerDashboardSysAdmin(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		String returnPage = "";
		templateDataService.setResellerDataToView(model, request);
		if(deploymentType.isStandalone()) {
			returnPage = "error-404";
		} else {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			String role = userDetails.currentRole().name();
			model.addAttribute("role", role);
			if (userDetails.getoAuth2user().getCurrentSysAdmin() != null) {
				if (userDetails.getoAuth2user().getCustomer() != null) {
					returnPage = appData.getWebpages().getAdminDashboard();
				} else {
					returnPage = "redirect:" + appData.getWebpages().getSystemDashboard();
				}
			} else {
				returnPage = "error";
				model.addAttribute("status", "401");
				model.addAttribute("error", "Unauthorized");
			}
			model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		}
		return returnPage;
	}

	/**
	 * Reseller version of the customer dashboard: only the presence of a customer on the account
	 * is checked, with no role or sysadmin test, before rendering the admin dashboard.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/reseller_home/customer/dashboard")
	public String customerDashboardReseller(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		String returnPage = "";
		templateDataService.setResellerDataToView(model, request);
		if(deploymentType.isStandalone()) {
			returnPage = "error-404";
		} else {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			String role = userDetails.currentRole().name();
			model.addAttribute("role", role);
			if (userDetails.getoAuth2user().getCustomer() != null) {
				returnPage = appData.getWebpages().getAdminDashboard();
			} else {
				returnPage = "error";
				model.addAttribute("status", "401");
				model.addAttribute("error", "Unauthorized");
			}
			model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		}
		return returnPage;
	}

	/**
	 * Landing page after sign-in, chosen by which entities the account links to, tested in this
	 * order: user with customer, then customer alone, then reseller, then sysadmin. An account
	 * with both a customer and a reseller but no user therefore lands on the admin dashboard. An
	 * account matching none renders the default page in place.
	 */
	@RequestMapping(method=RequestMethod.GET, value = "/logged_in")
	public String ncheckLoginDefaultPage(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
		templateDataService.setResellerDataToView(model, request);
		String role = userDetails.currentRole().name();
		model.addAttribute("role", role);
		String returnPage = appData.getWebpages().getDefaultPage();
		if (userDetails.getoAuth2user().getUser() != null && userDetails.getoAuth2user().getCustomer() != null) {
			returnPage = "redirect:" + appData.getWebpages().getEmpDashboard();
		} else if (userDetails.getoAuth2user().getUser() == null && userDetails.getoAuth2user().getCustomer() != null) {
			returnPage = "redirect:" + appData.getWebpages().getAdminDashboard();
		} else if (userDetails.getoAuth2user().getReseller() != null) {
			returnPage = "redirect:" + appData.getWebpages().getResellerDashboard();
		} else if (userDetails.getoAuth2user().getCurrentSysAdmin() != null) {
			returnPage = "redirect:" + appData.getWebpages().getSystemDashboard();
		}
		model.addAttribute("name", userDetails.getoAuth2user().getUsername());
		return returnPage;
	}

	/**
	 * Anonymous visitors get the reseller's login view. Sign-up is offered only when the host's
	 * reseller prefix equals the built-in prefix literal. A user who is already signed in is
	 * redirected to their role's dashboard.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/login")
	public String login(Authentication auth, Model model, HttpServletRequest request) {
		templateDataService.setResellerDataToView(model, request);
		AppData appData = templateDataService.getResellerData(request);
		model.addAttribute("signup_enabled", templateDataService
				.getResellerPrefix(request.getServerName()).equals("ncheck"));
		updateSocialLoginAttributes(model);
		NCheckCloudUserDetails userDetails = null;
		if (auth != null) {
			userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
		}
		if (userDetails == null) {
			return appData.getWebpages().getLogin();
		}
		return redirectToRolePage(appData, userDetails.currentRole());
	}

	/**
	 * Root page. Signed-in users are redirected by role. Anonymous standalone visitors get the
	 * home page, and cloud visitors get either a per-reseller template or a redirect.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/")
	public String home(Authentication auth, Model model, HttpServletRequest request, HttpServletResponse response) {
		AppData appData = templateDataService.getResellerData(request);
		String role = null;
		NCheckCloudUserDetails userDetails = null;
		if (auth != null) {
			userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		templateDataService.setResellerDataToView(model, request);
		model.addAttribute("role", role);
		model.addAttribute("signup_enabled", templateDataService
				.getResellerPrefix(request.getServerName()).equals("ncheck"));
		updateSocialLoginAttributes(model);
		if (userDetails == null) {
			if (deploymentType.isStandalone()) {
				// When the build's components include VISITOR, a customer_code cookie carrying the
				// on-premise customer's code is set for the whole site and marked Secure, so
				// browsers only return it over HTTPS. The visitor is then redirected to home; the
				// redirect happens even when no on-premise customer exists.
				if(Arrays.asList(appData.getComponents()).contains(BuildConfigUtil.Components.VISITOR.name())) {
					Customer customer = customerService.getOnPremiseCustomer();
					if(customer != null) {

						Cookie cookie = new Cookie("customer_code", customer.getCode());
						cookie.setSecure(true);
						cookie.setPath("/");
						response.addCookie(cookie);
					}
					return "redirect:" + appData.getWebpages().getHome();
				}
				return appData.getWebpages().getHome();
			}
			// A configured home page of exactly "home" selects a template path built from the
			// host's reseller prefix. For example, prefix "abc" gives "cloud/abc/templates/home";
			// any other value is treated as a redirect target.
			if ("home".equals(appData.getWebpages().getHome())) {
				return "cloud/" + templateDataService.getResellerPrefix(request.getServerName()) + "/templates/home";
			}
			return "redirect:" + appData.getWebpages().getHome();
		}
		return redirectToRolePage(appData, userDetails.currentRole());
	}

	/**
	 * Fills the role, anonymous or not, then answers "error-404" in standalone deployments and the
	 * fixed "plans" view otherwise.
	 */
	@Deprecated
	@RequestMapping(method = RequestMethod.GET, value = "/plans")
	public String plans(Authentication auth, Model model, HttpServletRequest request) {
		templateDataService.setResellerDataToView(model, request);
		String role = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		model.addAttribute("role", role);
		if (deploymentType.isStandalone()) {
			return "error-404";
		}
		return "plans";
	}

	/**
	 * Available in both deployment types; role stays null for anonymous visitors.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/privacy-policy")
	public String privacy(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		String role = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		model.addAttribute("role", role);
		return appData.getWebpages().getPrivacyPolicy();
	}

	/**
	 * Same as privacy, returning the reseller's configured terms page.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/terms")
	public String terms(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		String role = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		model.addAttribute("role", role);
		return appData.getWebpages().getTerms();
	}

	/**
	 * Optional plan and promo codes are looked up and added to the model when found. Unknown codes
	 * are only logged, and the page still renders. The lookups run before the deployment and
	 * prefix checks, so they happen even on requests that end in "error-404".
	 */
	@GetMapping({"/sign-up", "/sign_up"})
	public String signup(@RequestParam(name = "plan", required = false) String planCode,
						 @RequestParam(name = "promo", required = false) String promotionCode,
			Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		updateSocialLoginAttributes(model);
		if (planCode != null) {
			// The second argument to getPlan is passed as null here.
			Plan plan = customerPlanService.getPlan(planCode, null);
			if (plan != null) {
				model.addAttribute("plan", plan);
			} else {
				LOGGER.warn("Invalid plan code: {}", planCode);
			}
		}
		if (promotionCode != null) {
			PlanPromotion promotion = customerPlanService.getPlanPromotion(promotionCode);
			if (promotion != null) {
				model.addAttribute("promo", promotion);
			} else {
				LOGGER.warn("Invalid promo code: {}", promotionCode);
			}
		}
		String role = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		model.addAttribute("role", role);
		if (deploymentType.isStandalone()) {
			return "error-404";
		}
		// Sign-up is only served for hosts whose reseller prefix equals the built-in prefix
		// literal; other resellers get "error-404".
		if (!"ncheck".equals(templateDataService.getResellerPrefix(request.getServerName()))) {
			return "error-404";
		}
		return appData.getWebpages().getSignUp();
	}

	/**
	 * Same gating as signup: standalone or a non-matching reseller prefix gives "error-404".
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/verify-email")
	public String verify(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		String role = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		model.addAttribute("role", role);
		if (deploymentType.isStandalone()) {
			return "error-404";
		}
		if (!"ncheck".equals(templateDataService.getResellerPrefix(request.getServerName()))) {
			return "error-404";
		}
		return appData.getWebpages().getVerifyEmail();
	}

	/**
	 * Besides the role, adds the authentication provider of the signed-in user as "authType"; it
	 * stays null for anonymous visitors.
	 */
	@GetMapping("/sign-up-thank-you")
	public String signupComplete(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		String role = null;
		AuthenticationProvider authenticationProvider = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
			authenticationProvider = userDetails.getProvider();
		}
		model.addAttribute("role", role);
		model.addAttribute("authType", authenticationProvider);
		if (deploymentType.isStandalone()) {
			return "error-404";
		}
		if (!"ncheck".equals(templateDataService.getResellerPrefix(request.getServerName()))) {
			return "error-404";
		}
		return appData.getWebpages().getSignUpThankYou();
	}

	/**
	 * Needs no authentication and has no deployment check.
	 */
	@GetMapping("/forgot-password")
	public String forgotPassword(Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		return appData.getWebpages().getForgotPassword();
	}

	/**
	 * Gated like the other sign-up pages, and renders the same sign-up thank-you page as
	 * signupComplete.
	 */
	@GetMapping("/welcome-to-ncheck")
	public String welcome(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		String role = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		model.addAttribute("role", role);
		if (deploymentType.isStandalone()) {
			return "error-404";
		}
		if (!"ncheck".equals(templateDataService.getResellerPrefix(request.getServerName()))) {
			return "error-404";
		}
		return appData.getWebpages().getSignUpThankYou();
	}

	/**
	 * The opposite gate to the sign-up pages: served only in standalone deployments, and refused
	 * when the application type is "ATTENDANCE".
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/visit-request")
	public String requestVisit(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		String role = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		model.addAttribute("role", role);
		if (!deploymentType.isStandalone()) {
			return "error-404";
		}
		if (appData.getApplicationType().equals("ATTENDANCE")) {
			return "error-404";
		}
		return appData.getWebpages().getVisitRequest();
	}

	/**
	 * Same gating as requestVisit, rendering the visit note page.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/visit-note")
	public String requestVisitNote(Authentication auth, Model model, HttpServletRequest request) {
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		String role = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		model.addAttribute("role", role);
		if (!deploymentType.isStandalone()) {
			return "error-404";
		}
		if (appData.getApplicationType().equals("ATTENDANCE")) {
			return "error-404";
		}
		return appData.getWebpages().getVisitNote();
	}

	/**
	 * Streams a reseller file chosen by the "file" parameter, resolving the reseller from the
	 * request's server name. The content type is always image/jpeg, and caching is disabled.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/file")
	public void getResellerThumbnail(@RequestParam(name = "file") ResellerFileDataName resellerFile,
			HttpServletRequest request, HttpServletResponse response) {
		String domain = request.getServerName();
		Reseller reseller = resellerService.getReseller(domain);
		response.setContentType("image/jpeg");
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		try {
			// An unknown host and a reseller with no stored bytes both fall back to the default
			// file for the requested kind.
			if (reseller == null) {
				ImageUtil.getResellerDefaultFile(response.getOutputStream(), resellerFile);
				return;
			}
			byte[] thumbnail = resellerService.getResellerFile(reseller, resellerFile);
			if (thumbnail != null) {
				response.getOutputStream().write(thumbnail);
			} else {
				ImageUtil.getResellerDefaultFile(response.getOutputStream(), resellerFile);
			}
		} catch (IOException ex) {
			LOGGER.error("Invalid image on get reseller thumbnail", ex);
		}
	}

	/**
	 * The MIME type comes from the ".ico" extension. The reseller code is null when the host
	 * matches no reseller, and that null is passed on to the resource lookup. When no bytes are
	 * found, nothing is written, leaving an empty body with the headers already set.
	 */
	@GetMapping("favicon.ico")
	public void favicon(HttpServletRequest request, HttpServletResponse response) {
		response.setContentType(MIMEUtil.getMIMETypeFromExtension("favicon.ico"));
		response.setHeader("Pragma", "no-cache");
		response.setHeader("Cache-Control", "no-cache");
		// get applicable favicon
		String domain = request.getServerName();
		Reseller reseller = resellerService.getReseller(domain);
		try {
			byte[] resourceBytes = fileDataService.getImageResource(
					reseller != null ? reseller.getResellerCode() : null, "favicon.ico");
			if (resourceBytes != null) {
				ImageUtil.setImageFromResource(new ByteArrayInputStream(resourceBytes), response.getOutputStream());
			}
		} catch (IOException ex) {
			LOGGER.error("Invalid image on get reseller favicon", ex);
		}
	}

	/**
	 * Serves a stored resource for the reseller code in the path, not the one resolved from the
	 * host. A type of "image" uses the image lookup, and any other value uses the generic lookup.
	 */
	@GetMapping("/resources/{resellerCode}/{resourceType}")
	public void getResource(@PathVariable String resellerCode,@PathVariable String resourceType,
			@RequestParam("resource_name") String resourceName, HttpServletResponse response) {
		try {
			byte[] resourceBytes;
			if (resourceType.equals("image")) {
				resourceBytes = fileDataService.getImageResource(resellerCode, resourceName);
			} else {
				resourceBytes = fileDataService.getResource(resellerCode, resourceName);
			}
			// A missing resource answers 204 with no body and no cache headers.
			if (resourceBytes == null) {
				response.setStatus(204);
			} else {
				response.setHeader("Pragma", "no-cache");
				response.setHeader("Cache-Control", "no-cache");
				String mime = MIMEUtil.getMIMETypeFromExtension(resourceName);
				// An extension the MIME lookup does not know falls back to text/html.
				if (mime == null) {
					mime = "text/html";
				}
				response.setContentType(mime);
				response.getOutputStream().write(resourceBytes);
			}
		} catch (IOException ex) {
			LOGGER.error("Failed to et resource", ex);
		}
	}

	/**
	 * Confirms a report recipient from the emailed system_id, email and hash, and stores the
	 * boolean result as "updated". The update runs before the standalone check, so it takes effect
	 * even when the response is "error-404".
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/confirm_email")
	public String confirmReportScheduleEmail(Authentication auth, Model model,
				HttpServletRequest request, @RequestParam(name = "system_id") String system_id,
		@RequestParam(name = "email") String email, @RequestParam(name = "hash") String hash){
		AppData appData = templateDataService.getResellerData(request);
		templateDataService.setResellerDataToView(model, request);
		String role = null;
		if (auth != null) {
			NCheckCloudUserDetails userDetails = (NCheckCloudUserDetails) auth.getPrincipal();
			role = userDetails.currentRole().name();
		}
		model.addAttribute("role", role);
		model.addAttribute("updated", notificationService.updateValidatedRecipient(system_id, email, hash));
		if (deploymentType.isStandalone()) {
			return "error-404";
		}
		return appData.getWebpages().getReportSubStatus();
	}

	/**
	 * Always answers 200 with the shared success response.
	 */
	@GetMapping("/health")
	@ResponseStatus(HttpStatus.OK)
	@ResponseBody
	public NCheckResponse<Object> healthCheck() {
		return SUCCESS_HEALTH_CHECK;
	}

	/**
	 * Logs a warning on every call and returns the one shared Message, so the id it reports never
	 * changes between calls.
	 */
	@Deprecated
	@GetMapping("/resource")
	@ResponseBody
	public Message home() {
		LOGGER.warn("Deprecated method Access: /resource");
		return MESSAGE;
	}

	/**
	 * Built once when the class loads, so its random id stays the same for as long as the class is
	 * loaded.
	 */
	private static final Message MESSAGE = new Message("NCheck Bio-attendance");

	/**
	 * Small response body whose getters expose a random UUID id, fixed per instance, and the text
	 * content.
	 */
	static class Message {
		private final String id = UUID.randomUUID().toString();
		private final String content;

		public Message(String content) {
			this.content = content;
		}

		public String getId() {
			return id;
		}

		public String getContent() {
			return content;
		}
	}
}

/*
 * Serves the JSON endpoints that devices use to register or refresh themselves. Registration
 * tokens are always looked up together with the reseller found for the current request's domain
 * name. Every outcome, failures included, is returned as an NCheckResponse carrying a status code
 * and a message. The current flow is the bare POST, which accepts either an authenticated device
 * or a token. The path-token POST and check_status are older, deprecated flows.
 */
package com.pelnenor.ncheck.controller;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.ActionTokenType;
import com.pelnenor.ncheck.bo.Application;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.NCheckResponse;
import com.pelnenor.ncheck.bo.NCheckResponseStatus;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SystemSetting;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.DeviceRegistrationStatus;
import com.pelnenor.ncheck.repository.DeviceRepository;
import com.pelnenor.ncheck.service.DeviceService;
import com.pelnenor.ncheck.service.OAuth2UserService;
import com.pelnenor.ncheck.service.ResellerService;
import com.pelnenor.ncheck.service.SystemSettingService;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.util.NetworkUtil;
import com.pelnenor.ncheck.util.StringUtil;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.core.Authentication;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/register_device")
public class DeviceRegisterController {
	@Autowired
	DeviceRepository deviceRepository;
	@Autowired
	private DeviceService deviceService;
	@Autowired
	private TokenService tokenService;
	@Autowired
	private SystemSettingService systemSettingService;
	@Autowired
	private OAuth2UserService oAuth2UserService;
	@Autowired
	private ResellerService resellerService;

	@RequestMapping(method = RequestMethod.POST)
	public NCheckResponse<DeviceRegistrationStatus> updateDevice(@Validated @RequestBody Device device,
			@RequestParam(value = "token", required = false) String token, Authentication auth) {
		Device existingDevice = auth!=null?oAuth2UserService.getOAuth2Device(auth):null;
		// A blank token counts as absent: " abc " becomes "abc", while "  " becomes empty and
		// leaves only authentication.
		token = token == null ? "" : token.trim();
		if (existingDevice == null && token.isEmpty()) {
			return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Not authenticated and no token");
		}
		// When both a token and an authenticated device are present, the token wins, and the call
		// registers rather than updates.
		if (!token.isEmpty()) {
			Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
			ActionToken actionToken = tokenService.getValidToken(token, domainReseller);
			if (actionToken == null) {
				return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TOKEN, "Token not found");
			}
			// Only the device code identifies the device on this path; the hardware id is not used
			// as a fallback.
			if (device != null && device.getDeviceCode() != null && !device.getDeviceCode().trim().isEmpty()) {
				device.setDeviceCode(StringUtil.replaceSpaces(device.getDeviceCode()));
				DeviceRegistrationStatus existingDeviceView = deviceService.registerByTokenView(actionToken, device);
				if (!existingDeviceView.isRegistered()) {
					return new NCheckResponse<>(existingDeviceView, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Failed to Register device.");
				}
				return new NCheckResponse<>(existingDeviceView, NCheckResponseStatus.SUCCESS, "Register device  is OK");
			} else {
				return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Empty device");
			}
		} else {
			// Reached only with an empty token, so the guard above guarantees existingDevice is
			// non-null. The posted fields are applied to it, and its current registration status
			// is returned.
			existingDevice = deviceService.updateDevice(existingDevice, device);
			DeviceRegistrationStatus status = deviceService.getRegistrationStatus(existingDevice);
			return new NCheckResponse<>(status, NCheckResponseStatus.SUCCESS, "Device already registered");
		}
	}

	/**
	 * Tells a device, before it registers, which kind of registration a token grants. Tokens tied
	 * to a person give USER_DEVICE_REGISTRATION, and all others give GROUP_DEVICE_REGISTRATION. An
	 * unknown token and an expired one get different statuses.
	 */
	@RequestMapping(method = RequestMethod.GET, value = "/token/validate/{token}")
	public NCheckResponse<ActionTokenType> checkToken(@PathVariable String token) {
		Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
		ActionToken actionToken = tokenService.getValidToken(token, domainReseller);
		if (actionToken == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TOKEN, "Token not found");
		}
		if (!tokenService.validateToken(actionToken)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.TOKEN_EXPIRED, "Token expired!");
		}
		return new NCheckResponse<>(actionToken.getPerson() != null ? ActionTokenType.USER_DEVICE_REGISTRATION
				: ActionTokenType.GROUP_DEVICE_REGISTRATION, NCheckResponseStatus.SUCCESS, "Register device  is OK");
	}

	@RequestMapping(method = RequestMethod.POST, value = "/check_version")
	public NCheckResponse<String> getLatestVersion() {
		// Returns the stored ANDROID_VERSION setting as it is; no comparison with the caller's
		// version happens here.
		return new NCheckResponse<>(systemSettingService.getSetting(SystemSetting.SystemSettingKey.ANDROID_VERSION), NCheckResponseStatus.SUCCESS,
				"Device version");
	}

	
	@Deprecated
	@RequestMapping(method = RequestMethod.POST, value = "/{token}")
	public NCheckResponse<DeviceRegistrationStatus> registerDevice(@Validated @RequestBody Device device, @PathVariable String token) {
		Reseller domainReseller = resellerService.getReseller(NetworkUtil.getDomainName());
		ActionToken actionToken = tokenService.getValidToken(token, domainReseller);
		if (actionToken == null) {
			return new NCheckResponse<>(null, NCheckResponseStatus.INVALID_TOKEN, "Token not found");
		}
		if (!tokenService.validateToken(actionToken)) {
			return new NCheckResponse<>(null, NCheckResponseStatus.TOKEN_EXPIRED, "Token expired!");
		}
		// Example: deviceCode "" with hardwareId "AB 12" passes, taking "AB 12" as the device code
		// before replaceSpaces; if both are blank, the result is DEVICE_NOT_AVAILABLE. After this
		// block, device is non-null with a non-blank code.
		if (device == null || device.getDeviceCode() == null || device.getDeviceCode().trim().isEmpty()) {
			if (device == null || device.getHardwareId() == null || device.getHardwareId().trim().isEmpty()) {
				return new NCheckResponse<>(null, NCheckResponseStatus.DEVICE_NOT_AVAILABLE, "Empty device");
			} else {
				device.setDeviceCode(device.getHardwareId());
			}
		}
		device.setDeviceCode(StringUtil.replaceSpaces(device.getDeviceCode()));
		DeviceRegistrationStatus existingDeviceView = deviceService.registerByTokenView(actionToken, device);
		if (!existingDeviceView.isRegistered()) {
			return new NCheckResponse<>(existingDeviceView, NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Failed to Register device.");
		}
		return new NCheckResponse<>(existingDeviceView, NCheckResponseStatus.SUCCESS, "Register device  is OK");
	}

	@Deprecated
	@RequestMapping(method = RequestMethod.POST, value = "/check_status")
	public NCheckResponse<DeviceRegistrationStatus> checkRegistrationStatus(@Validated @RequestBody DeviceRegistrationStatus deviceregistrationStatus) {
		// Starts as unregistered, so every failure path below returns registered=false.
		DeviceRegistrationStatus status = new DeviceRegistrationStatus();
		status.setRegistered(false);
		if (deviceregistrationStatus == null || deviceregistrationStatus.getDeviceUserName() == null
				|| deviceregistrationStatus.getDevicePassword() == null) {
			return new NCheckResponse<>(status,NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Empty device");
		}
		// The device username is looked up only among BIO_ATTENDANCE devices.
		Device existingDevice = deviceService.getDevice(deviceregistrationStatus.getDeviceUserName(), Application.BIO_ATTENDANCE);
		if (existingDevice == null) {
			return new NCheckResponse<>(status,NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Empty device");
		}
		// A device assigned to neither a group nor a user counts as not registered, even though it
		// exists.
		if (existingDevice.getAssignedGroup() == null && existingDevice.getAssignedUser() == null) {
			return new NCheckResponse<>(status,NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered");
		}
		OAuth2User user = existingDevice.getDeviceUser();
		// Both the username and the BCrypt hash of the device user's password must match. On
		// success, the submitted credentials are copied into the returned status.
		if (deviceregistrationStatus.getDeviceUserName().equals(user.getUsername())
				&& new BCryptPasswordEncoder().matches(deviceregistrationStatus.getDevicePassword(), user.getPassword())) {
			status = deviceService.getRegistrationStatus(existingDevice);
			status.setDeviceUserName(deviceregistrationStatus.getDeviceUserName());
			status.setDevicePassword(deviceregistrationStatus.getDevicePassword());
			return new NCheckResponse<>(status,NCheckResponseStatus.SUCCESS, "Device already registered");
		}
		return new NCheckResponse<>(status,NCheckResponseStatus.DEVICE_NOT_REGISTERED, "Device not registered");
	}
}

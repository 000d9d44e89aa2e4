/*
 * Creates, reuses, checks and deletes action tokens that register a device for a user group or a
 * person, and stores per-token device settings with them. Both generate methods first ask
 * getExistingValidToken for a matching unexpired token, which relies on validateToken; when none
 * is found they build and save a new token whose code comes from generateToken. validateToken
 * deletes an expired token and its settings as a side effect, so even lookups can remove rows.
 * Settings rows point at tokens, and every delete path removes settings before the token.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.ActionTokenType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.setting.DeviceTokenSetting;
import com.pelnenor.ncheck.bo.setting.SettingsKey;
import com.pelnenor.ncheck.repository.ActionTokenRepository;
import com.pelnenor.ncheck.repository.DeviceTokenSettingsRepository;
import com.pelnenor.ncheck.repository.specs.ActionTokenSpecs;
import com.pelnenor.ncheck.service.TokenService;
import com.pelnenor.ncheck.util.BuildConfigUtil;
import com.pelnenor.ncheck.util.CryptoUtil;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.DeploymentType;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class TokenServiceBean implements TokenService {

	private static final String LOG_TAG = TokenServiceBean.class.getSimpleName();
	private static final String TOKEN_FORMAT = "%s%s";
	/**
	 * Number of random digits placed after the deployment prefix in every code.
	 */
	private static final int TOKEN_LENGTH = 7;
	private static final String ON_PREMIS_PREFIX = "";
	private static final String AWS_TOKEN_PREFIX = "";
	private static final String AWS_VISITOR_PREFIX = "2";
	private static final String ALIBABA_TOKEN_PREFIX = "1";
	
	/**
	 * Read from the application.instance property; generateToken switches on it to choose the
	 * prefix.
	 */
	@Value("${application.instance}")
	private DeploymentType deploymentType;

	/**
	 * Joins a deployment-specific prefix to seven random digits; on AWS the prefix also depends on
	 * whether the build includes the VISITOR component. Example: on ALIBABA, random digits 0420917
	 * give the code 10420917.
	 */
	private String generateToken() {
		switch (deploymentType) {
			case ALIBABA:
				return String.format(TOKEN_FORMAT, ALIBABA_TOKEN_PREFIX, CryptoUtil.getRandomNumericString(TOKEN_LENGTH));
			case AWS:
				if (BuildConfigUtil.getComponents().contains(BuildConfigUtil.Components.VISITOR)) {
					return String.format(TOKEN_FORMAT, AWS_VISITOR_PREFIX, CryptoUtil.getRandomNumericString(TOKEN_LENGTH));
				}
				return String.format(TOKEN_FORMAT, AWS_TOKEN_PREFIX, CryptoUtil.getRandomNumericString(TOKEN_LENGTH));
			case ON_PREMIS:
				return String.format(TOKEN_FORMAT, ON_PREMIS_PREFIX, CryptoUtil.getRandomNumericString(TOKEN_LENGTH));
			// Any other deployment type gets the seven digits with no prefix.
			default:
				return CryptoUtil.getRandomNumericString(TOKEN_LENGTH);
		}
	}

	@Autowired
	private ActionTokenRepository actionTokenRepository;
	@Autowired
	private DeviceTokenSettingsRepository deviceTokenSettingsRepository;

	@Override
	public void deleteAllTokens(Person person) {
		// Settings are deleted before the tokens so no setting is left referring to a removed
		// token.
		List<ActionToken> actionTokens = actionTokenRepository.findByPerson(person);
		deviceTokenSettingsRepository.deleteByActionTokenIn(actionTokens);
		actionTokenRepository.deleteAll(actionTokens);
	}

	@Override
	public void deleteAllTokens(UserGroup userGroup) {
		List<ActionToken> actionTokens = actionTokenRepository.findByUserGroup(userGroup);
		deviceTokenSettingsRepository.deleteByActionTokenIn(actionTokens);
		actionTokenRepository.deleteAll(actionTokens);
	}

	@Override
	public ActionToken getToken(Customer customer, long tokenId) {
		return actionTokenRepository.findByCustomerAndTokenId(customer, tokenId);
	}

	/**
	 * Both deletes run in one transaction, so the settings and the token are removed together or
	 * not at all.
	 */
	@Transactional
	@Override
	public void deleteToken(ActionToken actionToken) {
		deviceTokenSettingsRepository.deleteByActionToken(actionToken);
		actionTokenRepository.delete(actionToken);
	}

	@Override
	public ActionToken generateTokenForGroup(UserGroup userGroup, Device device, PhysicalLocation deviceLocation,
											 Customer customer, boolean regenerate, Map<SettingsKey, String> settings) {
		// The person is passed as null, so the filter matches on customer, group and device.
		ActionToken token = getExistingValidToken(userGroup, null, device, customer);
		if (token == null) {
			token = new ActionToken();
			token.setCustomer(customer);
			token.setDevice(device);
			token.setActionTokenType(ActionTokenType.GROUP_DEVICE_REGISTRATION);
			token.setUserGroup(userGroup);
			token.setValidSeconds(604800); //7 days
			token.setToken(generateToken());
			token.setDeviceLocation(deviceLocation);
			token = actionTokenRepository.save(token);
		} else {
			// A reused token keeps its current code unless regenerate is true.
			if (regenerate) {
				token.setToken(generateToken());
			}
			// Validity and location are set again on reuse before saving.
			token.setValidSeconds(604800); //7 days
			token.setDeviceLocation(deviceLocation);
			token = actionTokenRepository.save(token);
		}

		// A null map leaves existing settings untouched; any non-null map, even an empty one,
		// replaces all of this token's settings.
		if (settings != null) {
			deviceTokenSettingsRepository.deleteByActionToken(token);

			List<DeviceTokenSetting> tokenSettings = new ArrayList<>();
			for (Map.Entry<SettingsKey, String> entry : settings.entrySet()) {
				DeviceTokenSetting setting = new DeviceTokenSetting();
				setting.setSettingKey(entry.getKey());
				setting.setSettingValue(entry.getValue());
				setting.setActionToken(token);
				tokenSettings.add(setting);
			}

			deviceTokenSettingsRepository.saveAll(tokenSettings);
		}

		return token;
	}

	@Override
	public ActionToken generateTokenForPerson(Person person, Device device, PhysicalLocation deviceLocation,
											  boolean regenerate, Map<SettingsKey, String> settings) {
		// The customer is taken from the person, so person must not be null.
		ActionToken token = getExistingValidToken(null, person, device, person.getCustomer());
		if (token == null) {
			token = new ActionToken();
			token.setCustomer(person.getCustomer());
			token.setActionTokenType(ActionTokenType.USER_DEVICE_REGISTRATION);
			token.setDevice(device);
			token.setPerson(person);
			token.setToken(generateToken());
			token.setValidSeconds(604800); //7 days
			token.setDeviceLocation(deviceLocation);
			token = actionTokenRepository.save(token);
		} else {
			if (regenerate) {
				token.setToken(generateToken());
			}
			token.setValidSeconds(604800); //7 days
			token.setDeviceLocation(deviceLocation);
			token = actionTokenRepository.save(token);
		}

		// Same replace-all rule for settings as in generateTokenForGroup.
		if (settings != null) {
			deviceTokenSettingsRepository.deleteByActionToken(token);

			List<DeviceTokenSetting> tokenSettings = new ArrayList<>();
			for (Map.Entry<SettingsKey, String> entry : settings.entrySet()) {
				DeviceTokenSetting setting = new DeviceTokenSetting();
				setting.setSettingKey(entry.getKey());
				setting.setSettingValue(entry.getValue());
				setting.setActionToken(token);
				tokenSettings.add(setting);
			}
			deviceTokenSettingsRepository.saveAll(tokenSettings);
		}

		return token;
	}

	@Override
	public boolean validateToken(ActionToken actionToken) {
		if (actionToken == null) {
			return false;
		}

		// Expiry is modifiedAt plus validSeconds, narrowed to int; a token modified at noon with
		// 604800 seconds expires at noon seven days later.
		Date expirationDate = DateUtil.addTime(actionToken.getModifiedAt(), (int) actionToken.getValidSeconds());

		// An expired token is deleted here, so this check changes stored data, not just the return
		// value.
		if (expirationDate.before(new Date())) {
			LoggerUtil.log(LOG_TAG, "Token expired on: " + expirationDate);
			deleteToken(actionToken);
			return false;
		}

		return true;
	}

	@Transactional
	@Override
	public ActionToken getValidToken(String token, Reseller reseller) {
		LoggerUtil.log(LOG_TAG, "Getting action token");
		// Returns null when no token matches or when the match has expired.
		ActionToken actionToken = actionTokenRepository.findByToken(token, reseller);
		if (actionToken != null && !validateToken(actionToken)) {
			actionToken = null;
		}
		return actionToken;
	}

	/**
	 * Only the first match is examined; if it has expired it is deleted and null is returned, so
	 * the caller creates a fresh token.
	 */
	private ActionToken getExistingValidToken(UserGroup userGroup, Person person, Device device, Customer customer) {
		List<ActionToken> existingActionTokens = actionTokenRepository.findAll(
				ActionTokenSpecs.getActionTokenFilter(customer, userGroup, person, device));

		if (!existingActionTokens.isEmpty()) {
			ActionToken existingToken = existingActionTokens.get(0);

			if (validateToken(existingToken)) {
				return existingToken;
			}
		}

		return null;
	}
}

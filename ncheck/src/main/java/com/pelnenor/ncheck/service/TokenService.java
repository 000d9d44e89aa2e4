/*
 * Declares the lifecycle of ActionToken objects: generation for a person or a user group, lookup
 * by id within a Customer or by token content within a Reseller, validation and deletion.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.setting.SettingsKey;

import java.util.Map;

public interface TokenService {
	
	void deleteAllTokens(Person person);
	
	void deleteAllTokens(UserGroup userGroup);

	ActionToken getToken(Customer customer, long tokenId);

	void deleteToken(ActionToken token);

	/**
	 * Unlike the person variant below, this one takes the Customer explicitly; both take a
	 * regenerate flag and per-call settings keyed by SettingsKey.
	 */
	ActionToken generateTokenForGroup(UserGroup userGroup, Device device, PhysicalLocation location,
			Customer customer, boolean regenerate, Map<SettingsKey, String> settings);

	ActionToken generateTokenForPerson(Person person, Device device, PhysicalLocation location,
			boolean regenerate, Map<SettingsKey, String> settings) ;	
	
	boolean validateToken(ActionToken token);
	
	ActionToken getValidToken(String tokenContent, Reseller reseller);

}

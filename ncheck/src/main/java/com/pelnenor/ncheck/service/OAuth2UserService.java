/*
 * Declares how OAuth2User accounts are resolved and kept in step with the application's people,
 * customers and system admins. Many calls take a Spring Security Authentication and derive from it
 * the user, device, person, group admin, current customer, reseller, SysAdmin, user details or
 * client type. Others update the user behind a customer, person or SysAdmin. ResetOAuth2User
 * records are found by email or by code, each within a Reseller.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.authentication.ClientType;
import com.pelnenor.ncheck.authentication.NCheckCloudUserDetails;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResetOAuth2User;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;

import java.util.Set;

import org.springframework.security.core.Authentication;

/**
 * Service to get OAuth users and other oauth related stuff
 */
public interface OAuth2UserService {

    OAuth2User getOAuth2User(Authentication authentication);

	/**
	 * Lookup by id is scoped to a Reseller, as are both ResetOAuth2User lookups.
	 */
	OAuth2User getOAuth2User(String id, Reseller reseller);

	OAuth2User updateOAuth2User(OAuth2User oAuth2User);

	void setUserThumbnainl(OAuth2User oAuth2User, byte[] thumbnailData);

	byte[] getUserThumbnail(OAuth2User oAuth2User);

	Set<OAuth2User> getSysAdmins();

	Device getOAuth2Device(Authentication authentication);

	Person getOAuth2Person(Authentication authentication);

	AdminGroup getOAuth2GroupAdmin(Authentication authentication);

	Customer getOAuth2CurrentCustomer(Authentication authentication);

	Reseller getOAuth2CurrentReseller(Authentication authentication);

	SysAdmin getOAuth2SysAdmin(Authentication authentication);

	NCheckCloudUserDetails getOAuth2UserDetail(Authentication authentication);

    ClientType getClientType(Authentication authentication);

	/**
	 * The customer and SysAdmin forms take a new email and return the updated object, while
	 * updateOAuth2UserForPerson and updateUsername return a String.
	 */
	Customer updateOAuth2UserForCustomer(Customer customer, String newEmail);

	String updateOAuth2UserForPerson(Customer customer, Person personBo);

	boolean isOAuth2UserUpdated(Person listBorrowerPerson);

	String updateUsername(Person personBo, String username);

	void resetOAuth2UserForPerson(Person deligatePerson);

	/**
	 * Returns the Person, while resetOAuth2UserForPerson returns nothing.
	 */
	Person detachOAuth2UserFromPerson(Person deligateBorrowerPerson);

	SysAdmin updateOAuth2UserForSysAdmin(SysAdmin sysAdminBo, String newEmail);

	void deleteAllSettings(OAuth2User oAuth2User);

	void deleteUnusedOauth2User(OAuth2User oAuth2User);

	ResetOAuth2User findResetUserByEmail(String emailId, Reseller reseller);

	ResetOAuth2User findResetUserByCode(String authenticatorCode, Reseller reseller);

	ResetOAuth2User updateResetUser(ResetOAuth2User entity);

	void deleteResetUser(ResetOAuth2User existingEntity);
}

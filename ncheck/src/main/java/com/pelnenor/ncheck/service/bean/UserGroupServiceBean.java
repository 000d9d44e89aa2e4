/*
 * Spring service for customer-scoped user groups. It handles the groups themselves, their admin
 * links and single manager, time-bounded memberships, JSON custom data and a thumbnail image,
 * passing all storage to repositories and the file service. A group is deleted by stamping its
 * deleted date, and a membership is ended by stamping its end date; the active records are the
 * ones where that date is null. An admin link also points at the person's OAuth2User, so each
 * removal path first clears that user's admin group and saves it, then deletes the AdminGroup
 * rows. The last-update methods return the epoch when nothing is found, which gives sync callers a
 * lower bound.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.CustomDataType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.FileDataDirectory;
import com.pelnenor.ncheck.bo.PageData;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.internal.LastUpdateTimeAndId;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.sync.SyncMembershipView;
import com.pelnenor.ncheck.repository.AdminGroupRepository;
import com.pelnenor.ncheck.repository.CustomDataRepository;
import com.pelnenor.ncheck.repository.OAuth2UserRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.UserGroupMembershipRepository;
import com.pelnenor.ncheck.repository.UserGroupRepository;
import com.pelnenor.ncheck.repository.specs.AdminGroupSpecification;
import com.pelnenor.ncheck.service.FileDataService;
import com.pelnenor.ncheck.service.UserGroupService;
import com.pelnenor.ncheck.util.QueryUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.transaction.Transactional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.stereotype.Service;

@Service
public class UserGroupServiceBean implements UserGroupService {

	/**
	 * The repositories and file service are field-injected by Spring. The class keeps no other
	 * state, so every call works only through them.
	 */
	@Autowired
	private PersonRepository personRepository;

	@Autowired
	private UserGroupRepository userGroupRepository;

	@Autowired
	private AdminGroupRepository adminGroupRepository;

	@Autowired
	private OAuth2UserRepository oAuth2UserRepository;

	@Autowired
	private UserGroupMembershipRepository userGroupMembershipRepository;

	@Autowired
	private CustomDataRepository customDataRepository;

	@Autowired
	private FileDataService fileDataService;

	@Override
	public UserGroup getUserGroup(Customer customer, long groupId) {
		return userGroupRepository.findByCustomerAndGroupIdAndDeletedDateIsNull(customer, groupId);
	}

	@Override
	public UserGroup getUserGroup(Customer customer, String groupCode) {
		return userGroupRepository.findByGroupCodeAndCustomerAndDeletedDateIsNull(groupCode, customer);
	}

	@Override
	public boolean validateGroupCode(Customer customer, String groupCode) {
		// A code is accepted only when it is non-empty and no live group of the same customer uses
		// it. Null or an empty string returns false without a query, and a code held only by a
		// deleted group counts as free.
		if (groupCode != null && groupCode.length() > 0) {
			return userGroupRepository.findByGroupCodeAndCustomerAndDeletedDateIsNull(groupCode, customer) == null;
		} else {
			return false;
		}
	}

	@Override
	public UserGroup addUsergroup(Customer customer, UserGroup groupToAdd) {
		// The customer is written onto the given entity before saving, which overwrites any
		// customer it already carried. Callers should use the returned instance, because JPA save
		// may return a different object than the one passed in.
		groupToAdd.setCustomer(customer);
		return userGroupRepository.save(groupToAdd);
	}

	@Override
	public UserGroup updateUserGroup(UserGroup updatedGroup) {
		return userGroupRepository.save(updatedGroup);
	}

	@Override
	public void deleteUserGroup(UserGroup existingGroup) {

		// The admin links are collected first so that each linked user can be detached before its
		// link rows go away. The set means a user shared by several links is saved only once.
		Collection<AdminGroup> adminGroups = getAdminGroupsForGroup(existingGroup.getCustomer(), existingGroup);
		Set<OAuth2User> users = new HashSet<>();

		for (AdminGroup adminGroup : adminGroups) {
			OAuth2User user = adminGroup.getUser();
			if (user != null) {
				user.setAdminGroup(null);
				users.add(user);
			}
		}

		// Users are saved with a null admin group before the AdminGroup rows are deleted, so no
		// user is left pointing at a deleted link.
		oAuth2UserRepository.saveAll(users);

		adminGroupRepository.deleteAll(adminGroups);

		// The group is only marked deleted. Its memberships and manager are not touched here;
		// removeAllMemberships ends the memberships separately.
		existingGroup.setDeletedDate(new Date());

		userGroupRepository.save(existingGroup);

	}

	@Override
	public PageData<UserGroup> searchUserGroup(Customer customer, String groupCodeTerm, String descriptionTerm,
			PageRequest pageRequest) {

		// Both terms are lowercased before the query, so a null term throws NullPointerException.
		// The page number and size echo the request, while the total page count comes from the
		// query result.
		Page<UserGroup> searchResults = userGroupRepository.searchGroup(customer, groupCodeTerm.toLowerCase(), descriptionTerm.toLowerCase(), pageRequest);

		return new PageData<>(searchResults.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), searchResults.getTotalPages());
	}

	@Override
	public List<UserGroup> searchUserGroup(Customer customer, String groupCodeTerm, String descriptionTerm) {

		// Page size Integer.MAX_VALUE returns every match in a single page. Terms are lowercased
		// as the query expects.
		PageRequest pageRequest = PageRequest.of(0, Integer.MAX_VALUE);

		Page<UserGroup> searchResults = userGroupRepository.searchGroup(customer, groupCodeTerm.toLowerCase(), descriptionTerm.toLowerCase(), pageRequest);

		return searchResults.getContent();
	}

	@Override
	public void removeFromAllUserGroups(Person person) {
		Customer customer = person.getCustomer();
		// The lookup returns groups rather than membership rows. Each group goes to
		// removeMembership, which finds the open row for this person and stamps its end date.
		Set<UserGroup> userGroups = userGroupMembershipRepository.findByCustomerAndMember(customer, person);

		if (userGroups == null || userGroups.isEmpty()) {
			return;
		}

		for (UserGroup group : userGroups) {
			removeMembership(customer, group, person);
		}
	}

	@Override
	public void removeFromAllAdmingroups(Person person) {
		// Each linked user is cleared and saved one at a time, and then all the links are deleted.
		// The person's adminGroups is set to null even when no links exist, and the person is not
		// saved here.
		Collection<AdminGroup> groups = adminGroupRepository.findByAdmin(person.getCustomer(), person);
		if (groups != null) {
			for (AdminGroup group : groups) {
				OAuth2User user = group.getUser();
				if (user != null) {
					user.setAdminGroup(null);
					oAuth2UserRepository.save(user);
				}
			}
			adminGroupRepository.deleteAll(groups);
		}
		person.setAdminGroups(null);
	}

	@Override
	public List<UserGroup> getUserGroups(Customer customer) {

		return userGroupRepository.findByCustomerAndDeletedDateIsNull(customer);
	}

	@Override
	public AdminGroup getAdminGroup(Long adminGroupId) {
		// An unknown id yields null rather than an empty Optional.
		return adminGroupRepository.findById(adminGroupId).orElse(null);
	}

	@Override
	public AdminGroup addPersonAsAdmin(UserGroup group, Person person, boolean readWrite) {
		// Works as an upsert: an existing link for this person and group is reused, so repeated
		// calls create no duplicate. readWrite and the user are overwritten on every call, so
		// calling with false after true downgrades the link to read-only.
		AdminGroup adminGroup = adminGroupRepository.findByAdminPersonAndAdminGroup(person, group);

		if (adminGroup == null) {
			adminGroup = new AdminGroup();
			adminGroup.setAdminGroup(group);
			adminGroup.setAdminPerson(person);
		}

		adminGroup.setReadWrite(readWrite);
		adminGroup.setUser(person.getUser());

		adminGroup = adminGroupRepository.save(adminGroup);

		return adminGroup;
	}

	@Override
	public List<AdminGroup> getAdminGroupsForGroup(Customer customer, UserGroup group) {

		return adminGroupRepository.findAll(AdminGroupSpecification.filterBy(customer, group, null));
	}

	@Override
	public List<AdminGroup> getAdminGroupsForPerson(Customer customer, Person person) {

		return adminGroupRepository.findByAdmin(customer, person);
	}

	@Override
	public List<AdminGroup> getGroupAdmins(Customer customer) {

		return adminGroupRepository.findByCustomer(customer);
	}

	@Override
	public UserGroup addPersonAsManager(UserGroup group, Person person) {

		// A group has a single manager field, so this replaces any current manager.
		group.setManager(person);
		userGroupRepository.save(group);

		return group;
	}

	@Override
	public void removePersonFromAdmin(UserGroup group, Person person) {
		// A person who is not an admin of the group leaves this as a no-op. Otherwise the user is
		// detached and saved before the link is deleted, the same order deleteUserGroup uses.
		AdminGroup adminGroup = adminGroupRepository.findByAdminPersonAndAdminGroup(person, group);

		if (adminGroup != null) {
			OAuth2User user = adminGroup.getUser();

			if (user != null) {
				user.setAdminGroup(null);
				oAuth2UserRepository.save(user);
			}
			adminGroupRepository.delete(adminGroup);
		}

	}

	@Override
	public void removePersonFromManager(UserGroup group, Person person) {
		// Person.equals compares ids, so a separately loaded instance of the same person also
		// clears the manager.
		if (person.equals(group.getManager())) {
			group.setManager(null);
			userGroupRepository.save(group);
		}
	}

	@Override
	public void removePersonFromManager(Person person) {

		// Clears the manager on every group of the person's customer that names this person,
		// saving each group separately.
		Set<UserGroup> userGroupsWithManager = userGroupRepository.findByCustomerAndManager(person.getCustomer(), person);

		if (!userGroupsWithManager.isEmpty()) {
			for (UserGroup group : userGroupsWithManager) {
				group.setManager(null);
				userGroupRepository.save(group);
			}
		}
	}

	@Override
	public List<Person> getAdmins(UserGroup group) {
		// The set merges a person who appears in several admin links. Order in the returned list
		// follows HashSet iteration, so it is not stable between calls.
		Set<Person> persons = new HashSet<>();

		Collection<AdminGroup> adminGrops = getAdminGroupsForGroup(group.getCustomer(), group);

		for (AdminGroup adminGroup : adminGrops) {
			persons.add(adminGroup.getAdminPerson());
		}

		return new ArrayList<>(persons);
	}

	@Override
	public void updateGroupThumbnail(UserGroup existingUserGroup, byte[] imageData) {
		// The file key is built from the customer, the group-profile directory and the group id as
		// text, so a group id of 42 is stored under "42". getGroupThumbnail builds the same key to
		// read the file back.
		fileDataService.saveFile(existingUserGroup.getCustomer(), FileDataDirectory.GROUP_PROFILE_IMAGE, existingUserGroup.getGroupId().toString(), imageData);
	}

	@Override
	public byte[] getGroupThumbnail(UserGroup existingGroup) {
		return fileDataService.getFile(existingGroup.getCustomer(), FileDataDirectory.GROUP_PROFILE_IMAGE, existingGroup.getGroupId().toString());
	}

	@Override
	public Set<Person> getGroupMembers(Customer customer, UserGroup userGroup) {

		// Only memberships with no end date count as membership here.
		return userGroupMembershipRepository.findMembersByCustomerAndAssignedGroupAndEndDateIsNull(customer, userGroup);

	}

	@Override
	public Set<Person> getDeletedGroupMembers(Customer customer, UserGroup userGroup, Date deletedAfter) {

		return userGroupMembershipRepository.findMembersByCustomerAndAssignedGroupAndEndDateIsNullAndIsDeletedTrue(customer, userGroup, deletedAfter);

	}

	@Override
	public PageData<Person> getGroupMembers(Customer customer, UserGroup userGroup, PageRequest pageRequest) {

		Page<Person> persons = userGroupMembershipRepository.findMembersByCustomerAndAssignedGroupAndEndDateIsNull(customer, userGroup, pageRequest);

		return new PageData<>(persons.getContent(), pageRequest.getPageNumber(), pageRequest.getPageSize(), persons.getTotalPages());
	}

	@Override
	public void addMembership(Customer customer, UserGroup userGroup, Person person) {
		// A new row with start date now is written on every call, with no check for an open
		// membership. Adding the same person twice leaves two open rows, and isInGroup then
		// returns false because it needs exactly one.
		UserGroupMembership userGroupMembership = new UserGroupMembership();

		userGroupMembership.setCustomer(customer);
		userGroupMembership.setAssignedGroup(userGroup);
		userGroupMembership.setMember(person);
		userGroupMembership.setStartDate(new Date());

		userGroupMembershipRepository.save(userGroupMembership);
	}

	@Override
	public void removeMembership(Customer customer, UserGroup userGroup, Person person) {
		// Expects exactly one open membership for this group and person. If none is found, the
		// result is null and setEndDate throws NullPointerException.
		UserGroupMembership userGroupMembership = userGroupMembershipRepository.findByCustomerAndAssignedGroupAndMemberAndEndDateIsNull(customer, userGroup, person);

		userGroupMembership.setEndDate(new Date());

		userGroupMembershipRepository.save(userGroupMembership);
	}

	@Override
	public void removeAllMemberships(UserGroup group) {
		// One timestamp is taken before the loop, so every membership ended in this call gets the
		// same end date. All rows are then written in a single saveAll.
		Date endDate = new Date();
		List<UserGroupMembership> userGroupMemberships = userGroupMembershipRepository.findByCustomerAndAssignedGroupAndEndDateIsNull(group.getCustomer(), group);

		if (!userGroupMemberships.isEmpty()) {
			for (UserGroupMembership userGroupMembership : userGroupMemberships) {
				userGroupMembership.setEndDate(endDate);
			}
			userGroupMembershipRepository.saveAll(userGroupMemberships);
		}
	}

	@Override
	public Long getGroupMemberCount(Customer customer, UserGroup userGroup) {
		return userGroupMembershipRepository.countByCustomerAndAssignedGroupAndEndDateIsNull(customer, userGroup);
	}

	@Override
	public LastUpdateTimeAndId getLastUpdatedDate(Customer customer, UserGroup userGroup) {

		// The result starts at the epoch with id 0, so a group with no matching rows returns
		// (epoch, 0).
		Date lastUpdatedDate = new Date(0);
		long lastUpdatedId = 0;

		if (userGroup != null) {
			List<LastUpdateTimeAndId> lastUpdatedMembershipsView = userGroupMembershipRepository.findLastUpdatedMembershipView(customer, userGroup, QueryUtil.SINGLE_ITEM_PAGE);
			if (!lastUpdatedMembershipsView.isEmpty()) {
				lastUpdatedDate = lastUpdatedMembershipsView.get(0).getLastUpdatedDate();
				lastUpdatedId = lastUpdatedMembershipsView.get(0).getLastUpdatedId();
			}

			List<LastUpdateTimeAndId> lastUpdatedMemberView = userGroupMembershipRepository.findLastUpdatedActiveMemberView(customer, userGroup, QueryUtil.SINGLE_ITEM_PAGE);
			if (!lastUpdatedMemberView.isEmpty()) {
				Date lastUpdatedPersonDate = lastUpdatedMemberView.get(0).getLastUpdatedDate();
				// The newer of the two wins. A tie keeps the membership's id because before() is
				// strict. Example: membership change at 10:00 with id 5 and member change at 10:05
				// with id 9 gives (10:05, 9).
				if (lastUpdatedDate.before(lastUpdatedPersonDate)) {
					lastUpdatedDate = lastUpdatedPersonDate;
					lastUpdatedId = lastUpdatedMemberView.get(0).getLastUpdatedId();
				}
			}
		} else {
			// Without a group, the newest person record of the customer is returned directly, or
			// (epoch, 0) if there is none.
			List<LastUpdateTimeAndId> persons = personRepository.findLastUpdatedRecord(customer, QueryUtil.SINGLE_ITEM_PAGE);
			if (!persons.isEmpty()) {
				return persons.get(0);
			}
		}

		return new LastUpdateTimeAndId(lastUpdatedDate, lastUpdatedId);
	}

	@Override
	public boolean isInGroup(UserGroup group, Person person) {

		// A null group means no group restriction, so every person counts as a member. Otherwise
		// exactly one open membership is required, and a count of zero or of two or more gives
		// false.
		if (group == null) {
			return true;
		}
		Long count = userGroupMembershipRepository.countByCustomerAndAssignedGroupAndMemberAndEndDateIsNull(person.getCustomer(), group, person);

		return count != null && count == 1;
	}

	@Override
	public Set<UserGroup> getMembershipGroups(Customer customer, Person person) {
		return userGroupMembershipRepository.findByCustomerAndMember(customer, person);
	}

	@Override
	public Set<UserGroupMembership> getMembershipsForPerson(Customer customer, Person person) {
		return userGroupMembershipRepository.findMembershipByCustomerAndMember(customer, person);
	}

	@Override
	public List<UserGroupMembership> getMembershipsForGroup(Customer customer, UserGroup group) {
		return userGroupMembershipRepository.findByCustomerAndAssignedGroupAndEndDateIsNull(customer, group);
	}

	@Override
	public Set<UserGroup> getMembershipGroups(Customer customer, Set<Person> people) {
		return userGroupMembershipRepository.findByCustomerAndMember(customer, people);
	}

	@Override
	@Transactional
	public CustomData updateCustomData(UserGroup group, String data) {
		// The group's existing data row is reused; otherwise a new one typed GROUP_CUSTOM_DATA is
		// created. It is saved first so that the group refers to the saved instance, and then the
		// group is saved. @Transactional ties the two saves into one transaction.
		CustomData groupData = group.getCustomData();

		if (groupData == null) {
			groupData = new CustomData();
			groupData.setCustomDataType(CustomDataType.GROUP_CUSTOM_DATA);
		}

		groupData.setJson(data);

		groupData = customDataRepository.save(groupData);
		group.setCustomData(groupData);

		userGroupRepository.save(group);
		return groupData;
	}

	@Override
	public List<UserGroupMembership> getUpdatedGroupMembers(Customer customer, UserGroup group, Date after) {

		return userGroupMembershipRepository.findUpdatedPersons(customer, group, after);
	}

	@Override
	public Date getLastUpdatedGroupDate(Customer customer) {
		Date lastUpdate = userGroupRepository.findLastGroupUpdateTime(customer);
		// A null result from the query, when nothing matches, becomes the epoch so callers always
		// get a comparable date.
		if (lastUpdate == null) {
			lastUpdate = new Date(0);
		}
		return lastUpdate;
	}

	@Override
	public Date getLastUpdatedMembershipByGroupDate(UserGroup group, Customer customer) {
		Date lastUpdate;
		// A null group widens the query to all groups of the customer. The epoch fallback below
		// then covers the case where no membership matches.
		if (group == null) {
			lastUpdate = userGroupMembershipRepository.findLastUpdateGroupPersonsAllUserGroups(customer);
		} else {
			lastUpdate = userGroupMembershipRepository.findLastUpdateGroupPersonsGroups(group);
		}

		if (lastUpdate == null) {
			lastUpdate = new Date(0);
		}

		return lastUpdate;
	}

	@Override
	public List<SyncMembershipView> getLastUpdatedMembershipByGroup(UserGroup group, Customer customer, Date updateAfter) {

		// As above, a null group selects membership changes across all the customer's groups after
		// updateAfter, not just one group's.
		if (group == null) {
			return userGroupMembershipRepository.findByGroupPersonsAllUserGroups(customer, updateAfter);
		}
		return userGroupMembershipRepository.findByGroupPersonsGroups(group, updateAfter);
	}

	@Override
	public List<UserGroup> getUpdatedGroups(Customer customer, Date after) {
		return userGroupRepository.findByCustomerAndModifiedAtAfter(customer, after);
	}

}

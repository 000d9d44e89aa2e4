/*
 * Links admin persons to the user groups they administer and scopes most lookups through the
 * group's customer. Two finders apply the named entity graph ALL_ADMIN_GROUP_PROPERTIES, which
 * fetches the associations it lists together with each row.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.oauth2.AdminGroup;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;

import java.util.List;

import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;

public interface AdminGroupRepository extends JpaRepository<AdminGroup, Long>, JpaSpecificationExecutor<AdminGroup>
{

    AdminGroup findByAdminPersonAndAdminGroup(Person adminPerson, UserGroup adminGroup);

    /**
     * The customer is reached through the administered group, so a row counts for the customer
     * that owns the group.
     */
    @Query("select a from AdminGroup a where a.adminGroup.customer = ?1")
    List<AdminGroup> findByCustomer(Customer customer);

    /**
     * Keeps only rows for this customer whose admin is the given person, with the entity graph's
     * associations loaded eagerly.
     */
    @EntityGraph("ALL_ADMIN_GROUP_PROPERTIES")
    @Query("select a from AdminGroup a where a.adminGroup.customer = ?1 AND a.adminPerson = ?2")
    List<AdminGroup> findByAdmin(Customer customer, Person admin);

    @EntityGraph("ALL_ADMIN_GROUP_PROPERTIES")
    @Query("select a from AdminGroup a where a.adminGroup.customer = ?1 AND a.adminGroup = ?2")
    List<AdminGroup> findByUserGroup(Customer customer, UserGroup adminGroup);

    /**
     * Matches on group code and admin employee code rather than on entities, with no customer
     * filter, and returns a single row, so more than one match throws.
     */
    @Query("select a from AdminGroup a where  a.adminGroup.groupCode = ?1 AND a.adminPerson.employeeCode =?2")
    AdminGroup findByUserGroupAndAdmin(String groupMCode, String masterAdminEmployeeCode);

    long countByUser(OAuth2User user);

}

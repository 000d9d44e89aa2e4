/*
 * Spring Data JPA repository for Person records with a soft-delete flag. Most single-person
 * finders apply the PERSON_ALL_PROPERTIES entity graph. Counts, group membership queries, username
 * and password matching and change feeds support sync clients. getUpdatedPersons pages changes
 * after a (modifiedAt, personId) cursor, and findLastUpdatedRecord returns the newest such pair to
 * start from.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Designation;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.internal.LastUpdateTimeAndId;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;
import com.pelnenor.ncheck.bo.view.PersonDTO;

import java.util.Date;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Isolation;
import org.springframework.transaction.annotation.Transactional;

public interface PersonRepository extends JpaRepository<Person, Long>, JpaSpecificationExecutor<Person> {

    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    Person findByPersonId(Long personId);

    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    Person findByPersonIdAndCustomer(Long personId, Customer customer);

    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    Person findByPersonIdAndCustomerAndDeleted(Long personId, Customer customer, boolean isDeleted);

    /**
     * READ_COMMITTED isolation makes this lookup see only committed rows.
     */
    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true, isolation = Isolation.READ_COMMITTED)
    Person findBySystemIdAndCustomerAndDeleted(String systemId, Customer customer, boolean isDeleted);

    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    Person findByEmployeeCodeAndCustomerAndDeleted(String employeeCode, Customer customer, boolean isDeleted);

    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    Person findByBarCodeAndCustomerAndDeleted(String barcode, Customer customer, boolean isDeleted);

    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    Person findByRfidAndCustomerAndDeleted(String rfid, Customer customer, boolean isDeleted);

    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    Person findBySystemIdAndCustomer(String systemId, Customer customer);

    /**
     * Treats a null personType as EMPLOYEE, so it counts both.
     */
    @Transactional(readOnly = true)
    @Query("SELECT COUNT(p) FROM Person p WHERE p.customer = :customer AND ( p.personType IS NULL OR p.personType = 'EMPLOYEE') AND p.deleted = :isDeleted")
    Long countByCustomerAndPersonTypeAndDeleted(@Param("customer") Customer customer, @Param("isDeleted") boolean isDeleted);

    @Transactional(readOnly = true)
    Long countByDeleted(boolean isDeleted);

    /**
     * Only memberships with a null endDate count as current.
     */
    @Transactional(readOnly = true)
    @Query("SELECT COUNT(p) FROM Person p INNER JOIN p.memberships g where g.assignedGroup=?1 AND g.endDate IS NULL AND p.deleted=?2")
    Long countByGroupAndIsDeleted(UserGroup group, boolean isDeleted);

    @Transactional(readOnly = true)
    @Query("SELECT p from Person p INNER JOIN p.memberships g where g.assignedGroup=?1 AND g.endDate IS NULL AND p.deleted=?2")
    List<Person> findByGroupsAndIsDeleted(UserGroup group, boolean isDeleted);

    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    List<Person> findByCustomerAndDeleted(Customer customer, boolean isDeleted);

    Long countByCustomerAndDeletedFalse(Customer customer);

    /**
     * Compares the given string with the stored password value of the linked user.
     */
    @Transactional(readOnly = true)
    @Query("SELECT p FROM Person p INNER JOIN p.user o WHERE p.customer=?1 AND o.password=?2 AND  p.deleted=?3")
    List<Person> findByCustomerAndPasswordAndIsDeleted(Customer customer, String password, boolean isDeleted);

    /**
     * Rows are ordered by modifiedAt and then personId descending, so a Pageable of size 1 yields
     * the newest (time, id) pair as a sync cursor.
     */
    @Query("select new com.pelnenor.ncheck.bo.internal.LastUpdateTimeAndId(p.modifiedAt, p.personId)  from Person p where p.customer = ?1 order by p.modifiedAt DESC, p.personId DESC")
    List<LastUpdateTimeAndId> findLastUpdatedRecord(Customer customer, Pageable pageable);

    @EntityGraph(value = "PERSON_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    List<Person> findByCustomerAndModifiedAtAfter(Customer customer, Date modifiedAt);

    /**
     * Keyset pagination over (modifiedAt, personId). With cursor T and id 42, the next page holds
     * rows at T with id above 42 and then rows after T, so ties on time are not skipped or
     * repeated. The countQuery repeats the filter for the Page total.
     */
    @Transactional(readOnly = true)
    @Query(value = "SELECT new com.pelnenor.ncheck.bo.view.PersonDTO(P.systemId, P.personId, P.email, " +
            "P.employeeCode, P.barCode, P.rfid, P.cardNumber, P.firstName, P.lastName, P.primaryTelephone, P.address1, P.address2, P.city, P.country, P.stateProvinceRegion, " +
            "P.zipOrPostalCode, P.deleted, P.blocked, P.modifiedAt, P.createdAt ) FROM Person P WHERE P.customer =?1 " +
            "AND (P.modifiedAt > ?2  OR (P.modifiedAt = ?2 AND P.personId > ?3)) ORDER BY P.modifiedAt ASC, P.personId ASC",
            countQuery = "SELECT COUNT(P) FROM Person P WHERE P.customer =?1 AND (P.modifiedAt > ?2  OR (P.modifiedAt = ?2 AND P.personId > ?3))")
    Page<PersonDTO> getUpdatedPersons(Customer customer, Date timeStamp, long lastReadId, Pageable pageSize);

    /**
     * Returns null when the person is missing or deleted.
     */
    @Transactional(readOnly = true)
    @Query("SELECT p.primaryGroup FROM Person p WHERE p.customer=?1 AND p.personId=?2 AND  p.deleted=false")
    UserGroup findPrimaryGroupByPerson(Customer customer, long personId);

    List<Person> findAllByDesignation(Designation desg);

    /**
     * Although the join is LEFT, the username condition excludes persons with no user.
     */
    @Transactional(readOnly = true)
    @Query("SELECT p FROM Person p LEFT JOIN p.user u WHERE p.customer =?1 AND u.username =?2 AND p.deleted = FALSE")
    List<Person> findActivePersonByCustomerAndUsername(Customer customer, String username);

    /**
     * Same as the active variant but also includes deleted persons.
     */
    @Transactional(readOnly = true)
    @Query("SELECT p FROM Person p LEFT JOIN p.user u WHERE p.customer =?1 AND u.username =?2")
    List<Person> findPersonByCustomerAndUsername(Customer customer, String username);
    long countByUser(OAuth2User user);
}

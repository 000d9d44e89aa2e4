/*
 * Stores biometric authentication data for each person. Lookups that take a customer reach it
 * through the owning person's customer, and the report queries build view objects instead of
 * returning full entities.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.view.AuthenticationDataStatus;
import com.pelnenor.ncheck.bo.view.report.PersonEnrollmentView;

import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface AuthenticationDataRepository extends JpaRepository<AuthenticationData, Long>
{

    /**
     * Despite the name, this finds a single record by dataId, and only if its person belongs to
     * the customer, which keeps one customer's ids away from another.
     */
    @Query("SELECT a FROM AuthenticationData a INNER JOIN a.person c2 WHERE c2.customer=?1 AND a.dataId=?2")
    public AuthenticationData findByCustomer(Customer customer, Long dataId);

    /**
     * Matches the same way as the previous query, but on systemId; more than one match throws.
     */
    @Query("SELECT a FROM AuthenticationData a INNER JOIN a.person c2 WHERE c2.customer=?1 AND a.systemId=?2")
    public AuthenticationData findByCustomerAndSystemId(Customer customer, String systemId);

    @Transactional(readOnly = true)
    List<AuthenticationData> findByPerson(Person person);

    @Transactional(readOnly = true)
    List<AuthenticationData> findByPersonAndModality(Person person, BiometricType biometricType);

    int countByPerson(Person person);

    @Transactional(readOnly = true)
    AuthenticationData findByPersonAndDataId(Person person, Long dataId);

    /**
     * Counts every record of every person of the customer in one query, without loading the
     * entities.
     */
    @Query("select count(a) FROM AuthenticationData a INNER JOIN a.person p where p.customer= :customer")
    Long countByCustomer(@Param("customer") Customer customer);

    /**
     * The constructor expression fills only five fields, so the results are detached partial
     * objects rather than managed entities. A person with a null personType is treated as an
     * employee.
     */
    @Transactional(readOnly = true)
    @Query("SELECT new AuthenticationData(a.dataId,a.modality,a.status,a.strData,a.systemId) FROM AuthenticationData a"
        + " WHERE a.person.customer=?1 AND (a.person.personType = 'EMPLOYEE' OR a.person.personType IS NULL) AND a.status=?2 ")
    Page<AuthenticationData> findEmployeeAuthenticationDataByCustomerAndStatus(Customer customer, AuthenticationDataStatus status, Pageable pageable);

    /**
     * Returns one row per person with the total record count and the successful-enrollment count,
     * since COUNT skips the NULLs produced by the CASE. For example, three records with two
     * SUCCESS_ENROLLMENT give (person, 3, 2).
     */
    @Query("SELECT new com.pelnenor.ncheck.bo.view.report.PersonEnrollmentView(a.person, COUNT(a.dataId), COUNT(CASE WHEN (a.status = 'SUCCESS_ENROLLMENT') THEN 1 ELSE NULL END)) "
        + " FROM AuthenticationData a INNER JOIN a.person c2 WHERE c2.customer=?1 GROUP BY a.person")
    Page<PersonEnrollmentView> getAuthenticationDataStatistics(Customer customer, Pageable pageable);

}

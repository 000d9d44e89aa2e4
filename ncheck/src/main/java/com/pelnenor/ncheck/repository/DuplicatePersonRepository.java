/*
 * Persons flagged as duplicates share a duplicateGroupCode, and each query self-joins
 * DuplicatePerson on that code to reach the other persons in the same group.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.DuplicatePerson;
import com.pelnenor.ncheck.bo.Person;

import java.util.Set;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface DuplicatePersonRepository extends JpaRepository<DuplicatePerson, Long> {

    /**
     * Returns the code of a group that holds both persons; GROUP BY collapses the joined rows for
     * one group into a single value.
     */
    @Query("SELECT DP1.duplicateGroupCode FROM DuplicatePerson DP1 LEFT JOIN DuplicatePerson DP2 ON DP1.duplicateGroupCode=DP2.duplicateGroupCode "
            + "WHERE DP1.person = :Person1 AND DP2.person = :Person2 GROUP BY DP1.duplicateGroupCode")
    String getGroup(@Param("Person1") final Person person1, @Param("Person2") final Person person2);

    /**
     * Returns every other person sharing a group with person1; the Set removes persons reached
     * through more than one group.
     */
    @Query("SELECT DP2.person FROM DuplicatePerson DP1 LEFT JOIN DuplicatePerson DP2 ON DP1.duplicateGroupCode=DP2.duplicateGroupCode "
            + "WHERE NOT(DP2.person = :Person1) AND DP1.person = :Person1")
    Set<Person> getDuplicatePersons(@Param("Person1") final Person person1);

    /**
     * Like getDuplicatePersons, but returns the DuplicatePerson rows, including person1's own.
     */
    @Query("SELECT DP2 FROM DuplicatePerson DP1 LEFT JOIN DuplicatePerson DP2 ON DP1.duplicateGroupCode=DP2.duplicateGroupCode "
            + "WHERE DP1.person = :Person1")
    Set<DuplicatePerson> getAllDuplicatePersons(@Param("Person1") final Person person1);

}

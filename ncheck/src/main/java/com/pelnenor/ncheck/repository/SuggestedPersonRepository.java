/*
 * Reads a person's suggestions and purges old ones by creation time.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.SuggestedPerson;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface SuggestedPersonRepository extends JpaRepository<SuggestedPerson, Long> {

    @Transactional(readOnly = true)
    List<SuggestedPerson> findByPerson(Person person);

    /**
     * Deletes rows created strictly before the date and returns how many were removed. The caller
     * needs a read-write transaction.
     */
    long deleteByCreatedAtBefore(Date date);

}

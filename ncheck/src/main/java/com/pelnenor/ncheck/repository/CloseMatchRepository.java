/*
 * Reads the close-match records stored for a person, inside a read-only transaction.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.CloseMatch;
import com.pelnenor.ncheck.bo.Person;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;
import org.springframework.transaction.annotation.Transactional;

@Repository
public interface CloseMatchRepository extends JpaRepository<CloseMatch, Long> {

    /**
     * Returns every close match of the person in no set order, or an empty list if there are none.
     */
    @Transactional(readOnly = true)
    public List<CloseMatch> findByPerson(Person person);

}

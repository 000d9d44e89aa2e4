/*
 * Spring Data JPA repository for MatchingDetails keyed by Long, offering only the inherited CRUD,
 * paging and sorting operations.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.MatchingDetails;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MatchingDetailsRepository extends JpaRepository<MatchingDetails, Long> {

}

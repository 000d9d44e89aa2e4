/*
 * Spring Data JPA repository for IPNMessage entities, with only inherited CRUD, paging and
 * specification queries.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.IPNMessage;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface IPNMessageRepository extends JpaRepository<IPNMessage, Long>, JpaSpecificationExecutor<IPNMessage> {
}

/*
 * Spring Data JPA repository for reset records, matched by email or verification code within a
 * given reseller, or among records with no reseller.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResetOAuth2User;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ResetOAuth2UserRepository extends JpaRepository<ResetOAuth2User, Long> {

	/**
	 * Compares the email case-insensitively through UPPER. A null reseller matches only records
	 * with no domainReseller; otherwise only that reseller's records match. So one email under two
	 * resellers yields a separate row for each.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT o FROM ResetOAuth2User o WHERE UPPER(o.email) = UPPER(:username) AND ((:reseller IS NULL AND o.domainReseller IS NULL) OR (o.domainReseller = :reseller))")
	ResetOAuth2User findByUsernameIgnoreCase(@Param("username") String username, @Param("reseller") Reseller domainReseller);

	/**
	 * The code must match exactly, with the same reseller rule as above; no transaction is
	 * declared here.
	 */
	@Query("SELECT r FROM ResetOAuth2User r WHERE r.verificationCode = :code AND ((:reseller IS NULL AND r.domainReseller IS NULL) OR (r.domainReseller = :reseller))")
	ResetOAuth2User findByVerificationCode(@Param("code") String verificationCode, @Param("reseller") Reseller domainReseller);
}

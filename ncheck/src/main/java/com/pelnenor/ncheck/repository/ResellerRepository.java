/*
 * Spring Data JPA repository for resellers, found by domain name or code ignoring case, or counted
 * by admin user.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.oauth2.OAuth2User;

import org.springframework.data.jpa.repository.JpaRepository;

public interface ResellerRepository extends JpaRepository<Reseller, Long> {

	Reseller findByDomainNameIgnoreCase(String domainName);

	Reseller findByResellerCodeIgnoreCase(String resellerCode);
	
	public long countByAdmin(OAuth2User admin);
}

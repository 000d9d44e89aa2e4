/*
 * Spring Data JPA repository for files stored per reseller under a ResellerFileDataName. Files are
 * read or deleted by reseller and name, or listed per reseller.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResellerFileData;
import com.pelnenor.ncheck.bo.ResellerFileDataName;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface ResellerFileDataRepository extends JpaRepository<ResellerFileData, Long> {

	/**
	 * Takes only the first match, so several rows with one name do not raise an error; this method
	 * applies no ordering. Returns null when none exists.
	 */
	@Transactional
	public ResellerFileData findFirstByResellerAndFileName(Reseller reseller, ResellerFileDataName fileName);
	
	@Transactional
	public void deleteByResellerAndFileName(Reseller reseller, ResellerFileDataName fileName);

	@Transactional
	public List<ResellerFileData> findByReseller(Reseller reseller);
}

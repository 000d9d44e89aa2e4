/*
 * Declares reseller operations: lookup by domain name, reseller code or numeric id, updates that
 * take uploaded multipart files, and reads and writes of per-reseller settings and of named file
 * contents held as byte arrays.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.ResellerFileDataName;
import com.pelnenor.ncheck.bo.setting.ResellerSettings;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

public interface ResellerService {

	Reseller getReseller(String domainName);

	Reseller getResellerByCode(String resellerCode);

	/**
	 * getReseller(null) binds to the String overload because long cannot hold null; a null Long
	 * passed here unboxes and throws NullPointerException.
	 */
	Reseller getReseller(long id);

	/**
	 * The three MultipartFile parameters share one type, so passing thumbnail and footerThumbnail
	 * in swapped order still compiles.
	 */
	Reseller updateReseller(Reseller reseller, MultipartFile jsonConfig,
			MultipartFile thumbnail, MultipartFile footerThumbnail);

	void updateResellerResource(Reseller reseller, MultipartFile resource);

	List<ResellerSettings> getResellerSettings(Reseller reseller);

	ResellerSettings getResellerSettings(Reseller reseller, ResellerSettings.ResellerSettingKey key);

	byte[] getResellerFile(Reseller reseller, ResellerFileDataName name);

	/**
	 * Pairs with getResellerFile; both use the same ResellerFileDataName to select which stored
	 * file is written or read.
	 */
	void updateResellerFile(Reseller reseller, ResellerFileDataName name, byte[] file);
}

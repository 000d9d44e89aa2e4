/*
 * Declares a Reseller lookup by domain name and a cache refresh taking an isRoot flag.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Reseller;

public interface ResellerCacheService {

	Reseller getDomainReseller(String domainName);
	void updateResellerCache(boolean isRoot);
}

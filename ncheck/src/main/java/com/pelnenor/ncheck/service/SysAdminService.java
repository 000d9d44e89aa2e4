/*
 * Declares listing, fetching by id, updating and deleting SysAdmin records, plus listing resellers
 * and reading per-customer statistics; update returns a SysAdmin.
 */
package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.view.CustomerStatistics;

import java.util.List;

public interface SysAdminService {

	List<SysAdmin> getSysAdmins();

	List<Reseller> getResellers();

	SysAdmin getSysAdmin(Long id);

	SysAdmin updateSysAdmin(SysAdmin sysAdmin);

	void deleteSysAdmin(SysAdmin sysAdmin);

	CustomerStatistics getCustomerStatistics(Customer customer);
}

/*
 * Spring service that serves system-administrator and reseller records and builds usage statistics
 * for one customer. The admin and reseller methods pass straight through to their repositories.
 * getCustomerStatistics collects counts, dates, plan block history and the outstanding invoice
 * total from several repositories and services, then copies them into one CustomerStatistics
 * object. Apart from injected collaborators the class keeps no state, so its methods can be called
 * in any order.
 */
package com.pelnenor.ncheck.service.bean;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.SysAdmin;
import com.pelnenor.ncheck.bo.view.CustomerStatistics;
import com.pelnenor.ncheck.repository.AuthenticationDataRepository;
import com.pelnenor.ncheck.repository.DeviceRepository;
import com.pelnenor.ncheck.repository.EventlogRepository;
import com.pelnenor.ncheck.repository.PersonRepository;
import com.pelnenor.ncheck.repository.ResellerRepository;
import com.pelnenor.ncheck.repository.SysAdminRepository;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerPlanService;
import com.pelnenor.ncheck.service.EventService;
import com.pelnenor.ncheck.service.InvoiceService;
import com.pelnenor.ncheck.service.SysAdminService;
import com.pelnenor.ncheck.util.DateUtil;

import java.util.Date;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysAdminServiceBean implements SysAdminService {

    @Autowired
    private SysAdminRepository sysAdminRepository;

    @Autowired
    private PersonRepository personRepository;

    @Autowired
    private DeviceRepository deviceRepository;

    @Autowired
    private EventlogRepository eventLogRepository;

    @Autowired
    private AuthenticationDataRepository authenticationDataRepository;

    @Autowired
    private ResellerRepository resellerRepository;

    @Autowired
    private EventService eventService;

    @Autowired
    private AuthenticationService authenticationService;
    @Autowired
    private InvoiceService invoiceService;

    @Autowired
    private CustomerPlanService customerPlanService;

    @Override
    public List<SysAdmin> getSysAdmins() {
        return sysAdminRepository.findAll();
    }

    @Override
    public List<Reseller> getResellers() {
        return resellerRepository.findAll();
    }

    /**
     * Merges into the stored row when the incoming admin carries an id that exists: updateWith
     * copies its values onto the loaded entity, and that entity is saved. When the id is null or
     * matches no row, the argument itself is saved. Callers should keep the returned instance,
     * because save can return a different object than the one passed in.
     */
    @Override
    public SysAdmin updateSysAdmin(SysAdmin sysAdmin) {
        SysAdmin updatinSysAdmin = null;
        if (sysAdmin.getSysAdminId() != null) {
            updatinSysAdmin = sysAdminRepository.findById(sysAdmin.getSysAdminId()).orElse(null);
            if (updatinSysAdmin != null) {
                updatinSysAdmin.updateWith(sysAdmin);
            }
        }

        if (updatinSysAdmin == null) {
            updatinSysAdmin = sysAdmin;
        }
        updatinSysAdmin = sysAdminRepository.save(updatinSysAdmin);
        return updatinSysAdmin;
    }

    @Override
    public void deleteSysAdmin(SysAdmin sysAdmin) {
        sysAdminRepository.delete(sysAdmin);
    }

    @Override
    public SysAdmin getSysAdmin(Long id) {
        // Returns null rather than throwing when no admin has this id.
        return sysAdminRepository.findById(id).orElse(null);
    }

    @Override
    public CustomerStatistics getCustomerStatistics(final Customer customer) {

        final long numberOfUsers = personRepository.countByCustomerAndPersonTypeAndDeleted(customer, false);

        final long numberOfDevices = deviceRepository.countByCustomer(customer);

        // Counts over the whole history. The current time and the epoch are passed in the same
        // order as toDate and monthStart in the monthly count below.
        final long numberOfEvents = eventLogRepository.countByCustomer(customer, new Date(), new Date(0));
        final long numberOfTemplates = authenticationDataRepository.countByCustomer(customer);
        final Date latestEvent = eventLogRepository.findLastEventlog(customer);

        // toDate is captured once, so all three monthly counts share the same upper bound.
        // monthStart is derived from it through DateUtil.
        final Date toDate = new Date();
        final Date monthStart = DateUtil.getMonthStart(DateUtil.getZeroDay(toDate), 1);
        final long successfulEvents = eventService.getDeviceEventsCount(customer, monthStart, toDate);
        final long unsuccessfulEvents = authenticationService.getUnIdentifiedEventsCount(customer, monthStart, toDate);
        final long eventsinLastMonth = eventLogRepository.countByCustomer(customer, toDate, monthStart);

        final CustomerStatistics statistics = new CustomerStatistics();
        statistics.setCustomer(customer);
        statistics.setNumberOfDevices(numberOfDevices);
        statistics.setNumberOfUsers(numberOfUsers);
        statistics.setTotalNumberOfEvents(numberOfEvents);
        statistics.setNumberOfTemplates(numberOfTemplates);
        // Matching calls are the sum of device events and unidentified authentication events in
        // the same window. For example, 40 successful plus 5 unidentified gives 45.
        statistics.setBiometricMatchingCallsLastMonth(successfulEvents + unsuccessfulEvents);
        statistics.setTotalNumberOfEventsMonth(eventsinLastMonth);
        statistics.setUseNServer(customer.isUseNServer());
        statistics.setCurrentBlockhistory(customerPlanService.currentBlockHistory(customer));
        statistics.setTotalOutstanding(invoiceService.getTotalOutstanding(customer));
        // When the customer has no event log, the last activity time keeps whatever
        // CustomerStatistics holds by default.
        if(latestEvent != null) {
            statistics.setLastActivityTime(latestEvent);
        }

        return statistics;
    }

}

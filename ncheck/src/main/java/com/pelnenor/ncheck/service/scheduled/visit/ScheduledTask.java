/*
 * Every ten minutes, syncs each customer's visitors with the biometric matcher. For each customer
 * it removes the persons the visit service marks for unenrollment, then enrolls those marked for
 * enrollment up to the customer's appointment limit. It then reports the enrolled and unenrolled
 * lists back to the visit service. A standalone deployment processes only the on-premise customer,
 * otherwise every customer id from the repository is processed, and the component exists only when
 * VisitorBuildCondition matches.
 */
package com.pelnenor.ncheck.service.scheduled.visit;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.config.VisitorBuildCondition;
import com.pelnenor.ncheck.repository.CustomerRepository;
import com.pelnenor.ncheck.service.AuthenticationService;
import com.pelnenor.ncheck.service.CustomerService;
import com.pelnenor.ncheck.service.VisitService;
import com.pelnenor.ncheck.service.bean.VisitServiceImpl;
import com.pelnenor.ncheck.util.DeploymentType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Conditional;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;

@Component
@Conditional(VisitorBuildCondition.class)
public class ScheduledTask {

    private static final Logger LOGGER = LogManager.getLogger(ScheduledTask.class);

    private static final int TEN_MIN = 600;

    /**
     * Bound from the application.instance property; its isStandalone result picks the single
     * on-premise customer over the full customer list.
     */
    @Value("${application.instance}")
    private DeploymentType deploymentType;
    @Autowired
    private VisitService visitService;

    @Autowired
    private CustomerRepository customerRepository;

    @Autowired
    private CustomerService customerService;

    @Autowired
    private AuthenticationService authenticationService;

    /**
     * The first run waits 10 seconds after startup; later runs start every 600000 ms.
     */
    @Scheduled(fixedRate = 600000, initialDelay = 10000) // run for every ten minute
    public void runEnrollUnEnrollVisitors(){
        List<Long> customerIds = new ArrayList<>();
        // One timestamp is shared by every customer in this run, so all lists are computed against
        // the same moment.
        Date now = new Date();
        if(deploymentType.isStandalone()) {
            customerIds.add(customerService.getOnPremiseCustomer().getCustomerId());
        }else{
            customerIds =  customerRepository.findAllCustomerIds();
        }
        for (Long id : customerIds) {
            Customer customer = customerService.getCustomer(id);
            VisitServiceImpl.EnrollUnEnrollList enrollUnenrollList = visitService.getEnrollUnenrollVisitors(customer, now);
            long appointmentLimit = customerService.getAppointmentLimit(customer);
            // Slots left under the license limit; for example, limit 5 with 3 already enrolled
            // gives 2, and it is zero or negative when the limit is already reached.
            long remainToEnroll = appointmentLimit - enrollUnenrollList.getCurrentEnrollCount();
            // Removals run before enrollments and do not add back to remainToEnroll, which was
            // computed beforehand.
            for(Person person : enrollUnenrollList.getUnenrollList()){
                authenticationService.deleteEnrolledRecordsFromMatcher(customer, person);
            }
            List<Person> enrolledPersons = new ArrayList<>();
            for (Person person : enrollUnenrollList.getEnrollList()) {
                // The check reads the value before decrementing; with 2 remaining, the first two
                // persons pass (2, then 1) and the third sees 0 and stops, while a start at 0 or
                // below enrolls no one.
                if(remainToEnroll-- <= 0) {
                    LOGGER.warn("Stop enrolling : License count exceeds {} ", customer.getCustomerId());
                    break;
                }
                authenticationService.enrollRecordsToMatcher(customer, person);
                // Only persons actually sent to the matcher are collected, so those cut off by the
                // limit are not reported as enrolled.
                enrolledPersons.add(person);
            }
            // The unenroll list is passed whole, since every person in it was removed above.
            visitService.updateEnrollUnenrollStatus(customer, enrolledPersons, enrollUnenrollList.getUnenrollList());
        }
    }
}

package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerStatistic;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

/**
 * findByCustomer expects one statistic row per customer. The two list queries cover disjoint
 * cases: a recorded last activity older than the date, or no activity ever and signup before the
 * date. A null Boolean argument matches IS NULL instead of being ignored.
 */
public interface CustomerStatisticRepository extends JpaRepository<CustomerStatistic, Long> {

    /**
     * Find a customer statistic instance for the given customer
     *
     * @param customer
     * @return
     */
    @Transactional(readOnly = true)
    CustomerStatistic findByCustomer(final Customer customer);

    /**
     * Find a list of customers that has lastActivity before the specified date
     *
     * @param lastActivity
     * @param feedbackSent
     * @param blocked
     * @return
     */
    @Transactional(readOnly = true)
    List<CustomerStatistic> findByLastActivityBeforeAndFeedbackSentAndBlocked(final Date lastActivity,
            final Boolean feedbackSent, final Boolean blocked);

    /**
     * Find a list of customers for whom no last activity was ever updated in their statistics and that has signed up
     * before the specified date
     *
     * @param customerSignupDate
     * @param feedbackSent
     * @param blocked
     * @return
     */
    @Transactional(readOnly = true)
    List<CustomerStatistic> findByLastActivityIsNullAndCustomerSignupDateBeforeAndFeedbackSentAndBlocked(
            final Date customerSignupDate, final Boolean feedbackSent, final Boolean blocked);
}

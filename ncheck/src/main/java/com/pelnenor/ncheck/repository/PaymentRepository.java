/*
 * Spring Data JPA repository for Payment. Lookups are scoped by customer, id, reference and
 * completion flag, and it also finds the newest payments.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.payment.Payment;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface PaymentRepository extends JpaRepository<Payment, Long> {
    @Transactional(readOnly = true)
    Page<Payment> findByCustomer(Customer customer, Pageable pageable);

    @Transactional(readOnly = true)
    Payment findByCustomerAndPaymentIdAndCompleted(Customer customer, Long paymentId, boolean completed);

    /**
     * The named entity graph loads the payment's related properties together with it.
     */
    @EntityGraph("PAYMENT_ALL_PROPERTIES")
    @Transactional(readOnly = true)
    Payment findByCustomerAndPaymentId(Customer customer, Long paymentId);

    /**
     * Expects at most one incomplete payment per customer and throws if several exist.
     */
    Payment findByCustomerAndCompletedFalse(Customer customer);

    /**
     * The newest completed payment is the one with the highest paymentId, not the latest date.
     */
    Payment findFirstByCustomerAndCompletedTrueOrderByPaymentIdDesc(Customer customer);

    /**
     * Returns the highest paymentId whether or not it is completed.
     */
    Payment findFirstByCustomerOrderByPaymentIdDesc(Customer customer);

    @Transactional(readOnly = true)
    Payment findByReferenceAndCompleted(String reference, boolean completed);

    @Transactional(readOnly = true)
    Payment findByReference(String reference);

    @Transactional(readOnly = true)
    Payment findByCustomerAndReferenceAndCompleted(Customer customer, String reference, boolean completed);
}

/*
 * Spring Data JPA repository for PayPalAgreement, found by customer or agreement id and deletable
 * by customer.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.payment.PayPalAgreement;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PayPalAgreementRepository extends JpaRepository<PayPalAgreement, Long> {
    PayPalAgreement findByCustomer(Customer customer);

    PayPalAgreement findByAgreementID(String agreementID);

    /**
     * A derived delete loads the matching entities and removes each one through the entity
     * manager.
     */
    void deleteByCustomer(Customer customer);
}

/*
 * Spring Data JPA repository for PaymentDetail rows belonging to a Payment.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.payment.Payment;
import com.pelnenor.ncheck.bo.payment.PaymentDetail;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface PaymentDetailRepository extends JpaRepository<PaymentDetail, Long> {
    /**
     * Also requires the payment's customer to equal the given customer, so passing another
     * customer's payment gives an empty list.
     */
    @Transactional(readOnly = true)
    @Query("select pd from PaymentDetail pd WHERE pd.payment=:payment and pd.payment.customer = :customer")
    List<PaymentDetail> findByPaymentAndCustomer(@Param("payment") Payment payment, @Param("customer") Customer customer);

    /**
     * Takes the detail with the greatest paymentDetailTo, which is the latest period covered by
     * the payment, or null when there is none.
     */
    PaymentDetail findFirstByPaymentOrderByPaymentDetailToDesc(Payment payment);
}

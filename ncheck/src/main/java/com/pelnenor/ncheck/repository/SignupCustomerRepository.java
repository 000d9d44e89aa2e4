/*
 * Looks up pending sign-ups by email, ignoring case, or by verification code.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.SignupCustomer;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;

public interface SignupCustomerRepository extends JpaRepository<SignupCustomer, Long>, JpaSpecificationExecutor<SignupCustomer> {

    /**
     * Declared to return a single result, so more than one sign-up with the same email, in any
     * case, raises an error.
     */
    SignupCustomer findByEmailIgnoreCase(String email);

    /**
     * Returns a count rather than the entity, so the caller can test for existence without loading
     * the row.
     */
    Long countByEmailIgnoreCaseAndSignupVerification(String email, SignupCustomer.SignupVerification signupVerification);

    SignupCustomer findByEmailIgnoreCaseAndSignupVerification(String email, SignupCustomer.SignupVerification signupVerification);

    SignupCustomer findByVerificationCode(String verificationCode);
}

/*
 * Looks up customer leave types by id or name, where a non-null deletedDate marks a soft-deleted
 * type.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.CustomerLeaveType;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.transaction.annotation.Transactional;

public interface CustomerLeaveTypeRepository extends JpaRepository<CustomerLeaveType, Long> {

    @Transactional(readOnly = true)
    CustomerLeaveType findByCustomerAndCustomerLeaveTypeId(Customer customer, Long customerLeaveTypeId);

    /**
     * Throws if the customer has more than one type with this name, deleted ones included.
     */
    @Transactional(readOnly = true)
    CustomerLeaveType findByCustomerAndLeaveType(Customer customer, String leaveType);

    /**
     * Returns one of the matches instead of throwing when names repeat; no ordering is given, so
     * which one comes back is not fixed.
     */
    @Transactional(readOnly = true)
    CustomerLeaveType findFirstByCustomerAndLeaveType(Customer customer, String leaveType);

    /**
     * Returns null for a soft-deleted type even when the id exists.
     */
    @Transactional(readOnly = true)
    CustomerLeaveType findByCustomerAndCustomerLeaveTypeIdAndDeletedDateIsNull(Customer customer, Long customerLeaveTypeId);

    @Transactional(readOnly = true)
    List<CustomerLeaveType> findByCustomerAndDeletedDateIsNull(Customer customer);

    /**
     * Includes soft-deleted types as well as live ones.
     */
    @Transactional(readOnly = true)
    List<CustomerLeaveType> findByCustomer(Customer customer);

}

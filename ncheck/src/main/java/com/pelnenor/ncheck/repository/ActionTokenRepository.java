/*
 * Stores action tokens tied to a person, user group, customer and device location, and supports
 * specification queries through JpaSpecificationExecutor. Token lookup is scoped by the reseller
 * of the token's customer.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.Reseller;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.transaction.annotation.Transactional;

public interface ActionTokenRepository extends JpaRepository<ActionToken, Long>, JpaSpecificationExecutor<ActionToken> {

    List<ActionToken> findByPerson(Person person);

    List<ActionToken> findByUserGroup(UserGroup userGroup);

    /**
     * A null reseller matches only tokens whose customer has no reseller. A non-null reseller
     * matches only tokens of that reseller's customers, so the same token string can resolve
     * differently for each reseller.
     */
    @Transactional(readOnly = true)
    @Query("SELECT a FROM ActionToken a " +
        "WHERE a.token = :token " +
        "AND ((:reseller IS NULL AND a.customer.reseller IS NULL) " +
            "OR (a.customer.reseller = :reseller))"
    )
    ActionToken findByToken(@Param("token") String token, @Param("reseller") Reseller reseller);

    @Transactional(readOnly = true)
    ActionToken findByCustomerAndTokenId(Customer customer, Long tokenId);

    /**
     * Removes every token bound to the given device location; the other finders never filter on
     * this field.
     */
    void deleteByDeviceLocation(PhysicalLocation deviceLocation);
}

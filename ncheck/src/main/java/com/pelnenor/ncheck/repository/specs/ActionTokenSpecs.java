/*
 * Builds a JPA Criteria Specification for ActionToken rows by ANDing four equality tests:
 * customer, user group, person and device. getActionTokenFilter is the only public entry point.
 * Each private builder returns a Serializable lambda, so the combined spec can be serialized. For
 * user group, person and device, a null argument is not a wildcard: it requires that column to be
 * null.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.ActionToken;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UserGroup;

import java.io.Serializable;

import org.springframework.data.jpa.domain.Specification;

public class ActionTokenSpecs {


    private ActionTokenSpecs() {
    }

    /**
     * Customer is compared with plain equality and, unlike the other three tests, has no null
     * branch.
     */
    private static Specification<ActionToken> isBelongToCustomer(final Customer customer) {
        return (Specification<ActionToken> & Serializable)
                (root, query, cb) -> cb.equal(root.get("customer"), customer);

    }

    private static Specification<ActionToken> isBelongToDevice(final Device existingDevice) {
        return (Specification<ActionToken> & Serializable)
                (root, query, cb) -> {
                    // A null device matches only tokens with no device, so passing null never
                    // widens the search.
                    if (existingDevice != null)
                        return cb.equal(root.get("device"), existingDevice);
                    return cb.isNull(root.get("device"));
                };

    }

    private static Specification<ActionToken> isBelongToUserGroup(final UserGroup userGroup) {
        return (Specification<ActionToken> & Serializable)
                (root, query, cb) -> {
                    if (userGroup != null)
                        return cb.equal(root.get("userGroup"), userGroup);
                    return cb.isNull(root.get("userGroup"));
                };
    }

    private static Specification<ActionToken> isBelongToPerson(final Person person) {
        return (Specification<ActionToken> & Serializable)
                (root, query, cb) -> {
                    if (person != null)
                        return cb.equal(root.get("person"), person);
                    return cb.isNull(root.get("person"));
                };
    }

    /**
     * All four tests always apply, so a call with only customer set finds tokens whose user group,
     * person and device are all null.
     */
    public static Specification<ActionToken> getActionTokenFilter(final Customer customer, final UserGroup userGroup
            , final Person person, final Device device) {
        return Specification.where(isBelongToCustomer(customer))
                .and(isBelongToUserGroup(userGroup))
                .and(isBelongToPerson(person))
                .and(isBelongToDevice(device));
    }
}

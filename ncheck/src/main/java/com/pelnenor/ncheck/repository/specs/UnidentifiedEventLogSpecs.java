/*
 * Builds Spring Data JPA Specification filters for UnIdentifiedEventLog queries from a customer
 * plus optional criteria. The full filter starts with a customer-equality clause and ANDs one more
 * clause for each criterion supplied, so a null argument just drops its clause. Each clause comes
 * from a private factory returning a serializable lambda, which adds its predicate and any joins
 * only when the query is built.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.CloseMatch;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;
import com.pelnenor.ncheck.bo.UnIdentifiedIdData;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.view.IdDataSubType;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.criteria.Join;
import javax.persistence.criteria.JoinType;

import org.springframework.data.jpa.domain.Specification;

public class UnidentifiedEventLogSpecs {

    private UnidentifiedEventLogSpecs() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * Passes includeDeleted as true and every other criterion as null, so the query is just the
     * customer match with deleted rows kept.
     */
    public static Specification<UnIdentifiedEventLog> filter(Customer customer) {
        return filter(customer, null, null, null, null, null, null, true, null);
    }

    /**
     * For example, a customer, an errorEventType and a person, with everything else null, yields
     * customer = ? and errorEventType = ? and person = ?.
     */
    public static Specification<UnIdentifiedEventLog> filter(Customer customer, Date from, Date to, UnIdentifiedEventLog.ErrorEventType errorEventType, Person person, Person suggestedPerson, UserGroup userGroup, boolean includeDeleted, IdDataSubType idDataSubType) {
        Specification<UnIdentifiedEventLog> specs = Specification.where(isBelongToCustomer(customer));
        if (!includeDeleted) {
            specs = Specification.where(specs).and(notDeleted());
        }
        // The server-time range is applied only when both bounds are given; a lone from or to is
        // ignored rather than becoming an open range.
        if (from != null && to != null) {
            specs = Specification.where(specs).and(isBetween(from, to));
        }
        if (errorEventType != null) {
            specs = Specification.where(specs).and(isErrorEventType(errorEventType));
        }
        if (person != null) {
            specs = Specification.where(specs).and(isPerson(person));
        }
        if (userGroup != null) {
            specs = Specification.where(specs).and(isInUsergroup(userGroup));
        }
        if (suggestedPerson != null) {
            specs = Specification.where(specs).and(isSuggestedPerson(suggestedPerson));
        }
        if (idDataSubType != null) {
            specs = Specification.where(specs).and(biometricType(idDataSubType));
        }
        return specs;
    }

    private static Specification<UnIdentifiedEventLog> isBelongToCustomer(Customer customer) {
        return (Specification<UnIdentifiedEventLog> & Serializable) (root, query, cb) ->
                cb.equal(root.get("customer"), customer);
    }

    private static Specification<UnIdentifiedEventLog> notDeleted() {
        return (Specification<UnIdentifiedEventLog> & Serializable) (root, query, cb) ->
                cb.notEqual(root.get("deleted"), true);
    }

    /**
     * SQL BETWEEN is inclusive, so events stamped exactly at from or exactly at to are kept.
     */
    private static Specification<UnIdentifiedEventLog> isBetween(Date from, Date to) {
        return (Specification<UnIdentifiedEventLog> & Serializable) (root, query, cb) ->
                cb.between(root.get("serverTime"), from, to);
    }

    private static Specification<UnIdentifiedEventLog> isErrorEventType(UnIdentifiedEventLog.ErrorEventType errorEventType) {
        return (Specification<UnIdentifiedEventLog> & Serializable) (root, query, cb) ->
                cb.equal(root.get("errorEventType"), errorEventType);

    }

    private static Specification<UnIdentifiedEventLog> isPerson(Person person) {
        return (Specification<UnIdentifiedEventLog> & Serializable) (root, query, cb) ->
                cb.equal(root.get("person"), person);

    }

    private static Specification<UnIdentifiedEventLog> isInUsergroup(final UserGroup userGroup) {
        return (Specification<UnIdentifiedEventLog> & Serializable) (root, query, cb) -> {
            // Left joins keep logs that have no person or no memberships, so the direct userGroup
            // comparison below can still match them.
            final Join<Person, UserGroupMembership> unIdentifiedImageSuggestedPersonJoin = root
                    .join("person", JoinType.LEFT)
                    .join("memberships", JoinType.LEFT);
            // only memberships that have not ended
            unIdentifiedImageSuggestedPersonJoin.on(cb.isNull(unIdentifiedImageSuggestedPersonJoin.get("endDate")));
            // A log matches when its person holds an unended membership in the group, or when the
            // log itself records that group; for example, a log with no person but with userGroup
            // equal to the requested group passes through the second branch.
            return cb.or(cb.equal(unIdentifiedImageSuggestedPersonJoin.get("assignedGroup"), userGroup),
                    cb.equal(root.get("userGroup"), userGroup));
        };
    }

    private static Specification<UnIdentifiedEventLog> isSuggestedPerson(final Person suggestedPerson) {
        return (Specification<UnIdentifiedEventLog> & Serializable) (root, query, cb) -> {
            // The default join is inner, so logs with no close matches are excluded; a log matches
            // when any one of its close matches refers to the suggested person.
            final Join<UnIdentifiedEventLog, CloseMatch> unIdentifiedImageSuggestedPersonJoin =
                    root.join("closeMatches");
            return cb.equal(unIdentifiedImageSuggestedPersonJoin.get("person"), suggestedPerson);
        };
    }

    private static Specification<UnIdentifiedEventLog> biometricType(IdDataSubType idDataSubType) {
        return (Specification<UnIdentifiedEventLog> & Serializable) (root, query, cb) -> {
            // Only the log's unIdentifiedIdData association is checked; the log passes when a
            // joined record carries the requested subtype.
            Join<UnIdentifiedEventLog, UnIdentifiedIdData> unIdentifiedImageIdDataJoin =
                    root.join("unIdentifiedIdData", JoinType.LEFT);
            return cb.equal(unIdentifiedImageIdDataJoin.get("idDataSubType"), idDataSubType);
        };
    }
}

/*
 * Builds Spring Data JPA Specification filters for VisitAppointment queries. filter always starts
 * from a customer clause that also drops appointments whose attendant roster has a deleted date,
 * then ANDs one clause for each supplied argument. Null arguments, and an appointment id that is
 * not positive, add nothing. Each clause is a private factory returning a serializable lambda, so
 * joins and predicates are created only when the query is built. Together, the from and to clauses
 * select appointments that overlap the window rather than only those lying wholly inside it.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.bo.visit.VisitJob;

import java.io.Serializable;
import java.util.Collection;
import java.util.Date;

import javax.persistence.criteria.JoinType;

import org.springframework.data.jpa.domain.Specification;

public class VisitAppointmentSpecs {

    private VisitAppointmentSpecs() {
        throw new IllegalStateException("Utility class");
    }

    public static Specification<VisitAppointment> filter(Customer customer,
                                                         VisitJob visitJob,
                                                         Visit visit,
                                                         Person visitor,
                                                         RosterItem rosterItem,
                                                         Roster roster,
                                                         Collection<RosterItem> attendantRosterItems,
                                                         Date from,
                                                         Date to,
                                                         Long appointmentId,
                                                         VisitAppointment.RequestStatus requestStatus) {
        Specification<VisitAppointment> specs = Specification.where(isBelongToCustomer(customer));
        if (visitJob != null) {
            specs = specs.and(filterByJob(visitJob));
        }
        if (visit != null) {
            specs = specs.and(filterByVisit(visit));
        }
        if (visitor != null) {
            specs = specs.and(filterByVisitor(visitor));
        }
        if (rosterItem != null) {
            specs = specs.and(filterByRosterItem(rosterItem));
        }
        if (roster != null) {
            specs = specs.and(filterByRoster(roster));
        }
        if (from != null) {
            specs = specs.and(filterAfterFrom(from));
        }
        if (to != null) {
            specs = specs.and(filterBeforeTo(to));
        }
        // An id of 0 or below is treated like null and adds no clause.
        if ((appointmentId != null) && (appointmentId > 0)) {
            specs = specs.and(filterByAppointment(appointmentId));
        }
        if (requestStatus != null) {
            specs = specs.and(filterByRequestStatus(requestStatus));
        }
        // Only null is tested here, so an empty collection still adds an IN clause over no items.
        if (attendantRosterItems != null) {
            specs = specs.and(filterByAttendant(attendantRosterItems));
        }
        return specs;
    }

    private static Specification<VisitAppointment> isBelongToCustomer(Customer customer) {
        // Left joins let appointments with no attendant roster item, or whose item has no roster,
        // pass the deletedDate test because the joined value is null; only appointments tied to a
        // roster whose deletedDate is set are removed.
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) -> cb.and(
                cb.equal(root.get("customer"), customer),
                cb.isNull(root.join("attendantRosterItem", JoinType.LEFT)
                        .join("roster", JoinType.LEFT)
                        .get("deletedDate"))
        );
    }

    private static Specification<VisitAppointment> filterByJob(VisitJob job) {
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) ->
                cb.equal(root.get("visitJob"), job);
    }

    private static Specification<VisitAppointment> filterByVisit(Visit visit) {
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) ->
                cb.equal(root.get("visit"), visit);
    }

    private static Specification<VisitAppointment> filterByAppointment(Long appointmentId) {
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) ->
                cb.equal(root.get("id"), appointmentId);
    }

    private static Specification<VisitAppointment> filterByVisitor(Person visitor) {
        // Navigates through the appointment's visit and compares that visit's visitor.
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) ->
                cb.equal(root.get("visit").get("visitor"), visitor);
    }

    private static Specification<VisitAppointment> filterByRosterItem(RosterItem rosterItem) {
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) ->
                cb.equal(root.get("attendantRosterItem"), rosterItem);
    }

    private static Specification<VisitAppointment> filterByRoster(Roster roster) {
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) ->
                cb.equal(root.get("attendantRosterItem").get("roster"), roster);
    }

    private static Specification<VisitAppointment> filterByAttendant(Collection<RosterItem> attendantRosterItems) {
        // Matches appointments whose attendant roster item is one of the given items.
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) ->
                root.get("attendantRosterItem").in(attendantRosterItems);
    }

    private static Specification<VisitAppointment> filterByRequestStatus(VisitAppointment.RequestStatus requestStatus) {
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) ->
                cb.equal(root.get("requestStatus"), requestStatus);
    }

    /**
     * Keeps appointments that start at or after from, or that are still running after it; for
     * example, with from 10:00, one from 09:00 to 11:00 passes because its end 11:00 is after
     * 10:00, while one from 08:00 to 09:30 fails both tests.
     */
    private static Specification<VisitAppointment> filterAfterFrom(Date from) {
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) -> cb.or(
                cb.greaterThanOrEqualTo(root.get("appointmentStart"), from),
                cb.greaterThan(root.get("appointmentEnd"), from)
        );

    }

    /**
     * Mirrors the from clause: with to 10:00, an appointment from 09:00 to 11:00 passes because it
     * starts before 10:00, while one from 10:00 to 12:00 fails because its start is not before to
     * and its end is after it.
     */
    private static Specification<VisitAppointment> filterBeforeTo(Date to) {
        return (Specification<VisitAppointment> & Serializable) (root, query, cb) -> cb.or(
                cb.lessThan(root.get("appointmentStart"), to),
                cb.lessThanOrEqualTo(root.get("appointmentEnd"), to)
        );
    }
}

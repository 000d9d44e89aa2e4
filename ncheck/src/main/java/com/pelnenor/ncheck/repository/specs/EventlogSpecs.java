/*
 * Produces the Eventlog specifications used for event and attendance lookups. These cover
 * filtering by server-time window and by customer, group, person or task; finding a person's
 * check-in or check-out just before or after a moment; finding an identical log; and finding the
 * attendance logs of the same shift. Most entry points start from notDeleted and build on the
 * shared private predicates. A regular task is matched by equality. A task that Task.isDefaultTask
 * reports as default is matched by a null task column, plus the person's customer where one is
 * given.
 */
package com.pelnenor.ncheck.repository.specs;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.UserGroupMembership;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;
import com.pelnenor.ncheck.util.DateUtil;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.criteria.Join;

import org.springframework.data.jpa.domain.Specification;

public class EventlogSpecs {


    private EventlogSpecs() {
    }

    /**
     * The serverTime window and the not-deleted test always apply. The customer test applies only
     * when no other narrowing is given, or when defaultShift selects default-task rows.
     */
    public static Specification<Eventlog> userFilter(final Customer customer, final Date from, final Date to, final UserGroup userGroup, final Task task, final Person person, final boolean defaultShift) {
        Specification<Eventlog> specs = Specification
                .where(isBetween(from, to))
                .and(notDeleted());


        if (person == null && userGroup == null && task == null && !defaultShift) {
            specs = Specification.where(specs)
                    .and(isBelongToCustomer(customer));
        } else {
            // Group and person narrow the result independently, and this path adds no customer
            // test unless defaultShift holds and task is null.
            if (userGroup != null) {
                specs = Specification.where(specs)
                        .and(isInGroup(userGroup));
            }

            if (person != null) {
                specs = Specification.where(specs)
                        .and(isBelongsToPerson(person));
            }


            // A non-null task wins over defaultShift: with task set and defaultShift true, the
            // spec tests task equality and adds no default-task test.
            if (task != null) {
                specs = Specification.where(specs).and(isWithTask(task));
            } else if (defaultShift) {
                specs = Specification.where(specs).and(isBelongToCustomer(customer)).and(isDefaultTask());
            }
        }

        return specs;
    }

    public static Specification<Eventlog> userFilter(final Date on, final Task task, final Person person) {
        Specification<Eventlog> specs
                = Specification.where(notDeleted())
                .and(isBelongsToPerson(person));

        // On the default-task branch person must be non-null, since getCustomer is called on it
        // directly.
        if (!Task.isDefaultTask(task)) {
            specs = Specification.where(specs).and(isWithTask(task));
        } else {
            specs = Specification.where(specs).and(isBelongToCustomer(person.getCustomer())).and(isDefaultTask());
        }

        // The window is built with DateUtil from the day of on. cb.between is inclusive at both
        // ends, and if addTime counts seconds, 86399 makes the window end one second before the
        // next day's window starts.
        final Date from = DateUtil.getZeroDay(on);
        final Date to = DateUtil.addTime(from, 86399);

        specs = Specification.where(specs)
                .and((Specification<Eventlog> & Serializable)
                        (root, query, cb)
                                -> cb.between(root.get("shiftStart"), from, to)
                );

        return specs;
    }

    /**
     * Finds the person's attendance logs strictly before eventTime, so a log stamped exactly at
     * eventTime is not returned. A null visitAppointment adds no appointment test rather than
     * requiring a null appointment.
     */
    public static Specification<Eventlog> filterAttendanceLogBefore(final Date eventTime, final Task task, final Person person, final VisitAppointment visitAppointment) {
        Specification<Eventlog> specs
                = Specification.where(notDeleted())
                .and(isBelongsToPerson(person))
                .and(isAttendanceEventType());

        if (visitAppointment != null) {
            specs = specs.and(isSameAppointment(visitAppointment));
        }

        if (!Task.isDefaultTask(task)) {
            specs = Specification.where(specs).and(isWithTask(task));
        } else {
            specs = Specification.where(specs).and(isBelongToCustomer(person.getCustomer())).and(isDefaultTask());
        }

        specs = Specification.where(specs)
                .and((Specification<Eventlog> & Serializable)
                        (root, query, cb)
                                -> cb.lessThan(root.get("eventTime"), eventTime)
                );

        return specs;
    }

    /**
     * Mirrors filterAttendanceLogBefore with a strict greater-than, so together the two never
     * return a log stamped exactly at eventTime.
     */
    public static Specification<Eventlog> filterAttendanceLogAfter(final Date eventTime, final Task task, final Person person, final VisitAppointment visitAppointment) {
        Specification<Eventlog> specs
                = Specification.where(notDeleted())
                .and(isBelongsToPerson(person))
                .and(isAttendanceEventType());

        if (visitAppointment != null) {
            specs = specs.and(isSameAppointment(visitAppointment));
        }

        if (!Task.isDefaultTask(task)) {
            specs = Specification.where(specs).and(isWithTask(task));
        } else {
            specs = Specification.where(specs).and(isBelongToCustomer(person.getCustomer())).and(isDefaultTask());
        }

        specs = Specification.where(specs)
                .and((Specification<Eventlog> & Serializable)
                        (root, query, cb)
                                -> cb.greaterThan(root.get("eventTime"), eventTime)
                );

        return specs;
    }

    /**
     * Matches on exact person, event type, event time and time zone and, unlike the other filters,
     * does not exclude deleted logs.
     */
    public static Specification<Eventlog> findSimilarLog(Person person, Date eventTime, long timeZone, EventType eventType) {

        return Specification.where(isBelongsToPerson(person))
                .and(isEventType(eventType))
                .and(isEventTime(eventTime))
                .and(isEventTimeZone(timeZone));
    }


    private static Specification<Eventlog> isBelongToCustomer(final Customer customer) {
        return (Specification<Eventlog> & Serializable)
                (root, query, cb) -> cb.equal(root.get("person").get("customer"), customer);

    }

    /**
     * The join goes from the event's person to memberships, and the ON clause keeps only
     * memberships with no endDate. Only current group members count, so a person who has left the
     * group has their older events excluded too.
     */
    private static Specification<Eventlog> isInGroup(final UserGroup group) {
        return (Specification<Eventlog> & Serializable)
                (root, query, cb) -> {
                    Join<Person, UserGroupMembership> personUserGroupMembershipJoin = root.join("person").join("memberships");
                    personUserGroupMembershipJoin.on(cb.isNull(personUserGroupMembershipJoin.get("endDate")));

                    return cb.equal(
                            personUserGroupMembershipJoin.get("assignedGroup"), group
                    );
                };
    }

    private static Specification<Eventlog> isBelongsToPerson(final Person person) {
        return (Specification<Eventlog> & Serializable) (root, query, cb) -> cb.equal(root.get("person"), person);
    }

    private static Specification<Eventlog> isSameAppointment(final VisitAppointment visitAppointment) {
        return (Specification<Eventlog> & Serializable)
                (root, query, cb) -> cb.equal(root.get("visitAppointment"), visitAppointment);
    }

    private static Specification<Eventlog> isBelongsToDevice(final Device device) {
        return (Specification<Eventlog> & Serializable) (root, query, cb) -> cb.equal(root.get("device"), device);
    }

    /**
     * Compares serverTime, not eventTime, and is inclusive at both ends.
     */
    private static Specification<Eventlog> isBetween(final Date from, final Date to) {
        return (Specification<Eventlog> & Serializable)
                (root, query, cb) -> cb.between(root.get("serverTime"), from, to);
    }

    private static Specification<Eventlog> isEventTime(final Date eventTime) {
        return (Specification<Eventlog> & Serializable) (root, query, cb) -> cb.equal(root.get("eventTime"), eventTime);
    }

    private static Specification<Eventlog> isEventTimeZone(final long eventTimeZone) {
        return (Specification<Eventlog> & Serializable) (root, query, cb) -> cb.equal(root.get("eventTimeZone"), eventTimeZone);
    }

    private static Specification<Eventlog> notDeleted() {
        return (Specification<Eventlog> & Serializable) (root, query, cb) -> cb.notEqual(root.get("deleted"), true);
    }

    private static Specification<Eventlog> isWithTask(Task task) {
        return (Specification<Eventlog> & Serializable) (root, query, cb) -> cb.equal(root.get("task"), task);
    }

    private static Specification<Eventlog> isDefaultTask() {
        return (Specification<Eventlog> & Serializable) (root, query, cb) -> cb.isNull(root.get("task"));
    }

    private static Specification<Eventlog> isEventType(final EventType eventType) {
        return (Specification<Eventlog> & Serializable) (root, query, cb) -> cb.equal(root.get("eventType"), eventType);
    }

    /**
     * Attendance means CHECKIN or CHECKOUT; other event types never take part in the before/after
     * or same-shift searches.
     */
    private static Specification<Eventlog> isAttendanceEventType() {
        return (Specification<Eventlog> & Serializable) (root, query, cb)
                -> cb.or(
                cb.equal(root.get("eventType"), EventType.CHECKIN),
                cb.equal(root.get("eventType"), EventType.CHECKOUT)
        );
    }

    /**
     * eventlog must be non-null. The result includes eventlog itself when it is an undeleted
     * attendance log, so callers comparing against it will see it among the matches.
     */
    public static Specification<Eventlog> isSameShiftInstanceAttendanceLog(Eventlog eventlog) {
        Specification<Eventlog> specs
                = Specification.where(notDeleted()).and(isAttendanceEventType());

        // Person is added in both branches, and this default-task branch adds no customer test.
        if (!Task.isDefaultTask(eventlog.getTask())) {
            specs = Specification.where(specs).and(isWithTask(eventlog.getTask())).and(isBelongsToPerson(eventlog.getPerson()));
        } else {
            specs = Specification.where(specs).and(isDefaultTask()).and(isBelongsToPerson(eventlog.getPerson()));
        }

        // Same shift means exactly the same shiftStart value.
        specs = Specification.where(specs)
                .and((Specification<Eventlog> & Serializable)
                        (root, query, cb)
                                -> cb.equal(root.get("shiftStart"), eventlog.getShiftStart())
                );

        return specs;
    }
}

/*
 * Repository for VisitAppointment entities, with derived finders, JPQL queries and specification
 * queries. Several queries call the database functions ADD_TIME, ADD_DAYS, TO_DATE and
 * TO_DATETIME. These shift stored appointment times, or the given date, by the appointment's
 * timeZone before comparing. The visitor queries LEFT JOIN VisitorEnrollStatus to classify
 * visitors by enrollment.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RosterItem;
import com.pelnenor.ncheck.bo.visit.Visit;
import com.pelnenor.ncheck.bo.visit.VisitAppointment;

import java.util.Date;
import java.util.List;
import java.util.Set;

import org.springframework.data.jpa.domain.Specification;
import org.springframework.data.jpa.repository.EntityGraph;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.JpaSpecificationExecutor;
import org.springframework.data.jpa.repository.Query;
import org.springframework.lang.NonNull;

public interface VisitAppointmentRepository extends JpaRepository<VisitAppointment, Long>, JpaSpecificationExecutor<VisitAppointment> {
	
	VisitAppointment findByIdAndCustomer(Long id, Customer customer);

	VisitAppointment findBySystemIdAndCustomer(String systemId, Customer customer);
	
	/**
	 * BETWEEN includes both startFrom and startTo.
	 */
	@Query("SELECT va FROM VisitAppointment va WHERE va.customer=?1 AND va.attendantRosterItem.rosterItemId=?2 AND va.appointmentStart BETWEEN ?3 AND ?4")
	List<VisitAppointment> findAppointments(Customer customer, Long rosterItemId, Date startFrom, Date startTo);

	@Query("SELECT va FROM VisitAppointment va WHERE va.customer=?1 AND va.appointmentStart > ?2")
	List<VisitAppointment> findAppointments(Customer customer, Date startAfter);
	
	List<VisitAppointment> findByCustomerAndAttendantRosterItemAndSlotIndexAndRequestStatusAndAppointmentStartBetween(Customer customer, RosterItem attendantRosterItem, int slotIndex, VisitAppointment.RequestStatus requestStatus,  Date startFrom, Date startTo);

	/**
	 * Returns visitors of pending appointments (appointmentStatus null) whose start, shifted back
	 * by timeZone, falls between today and tomorrow. The LEFT JOIN keeps visitors with no status
	 * row, who count as not enrolled alongside those with enrolled false. A visitor with several
	 * such appointments appears more than once.
	 */
	@Query("SELECT va.visit.visitor FROM VisitAppointment va LEFT JOIN VisitorEnrollStatus ve ON va.visit.visitor = ve.visitor " +
			"WHERE va.customer=?1 AND va.appointmentStatus IS NULL AND ADD_TIME(va.appointmentStart, -1* va.timeZone) " +
			"BETWEEN ?2 AND ?3 AND (ve.id IS NULL OR ve.enrolled = FALSE) ORDER BY va.appointmentStart ASC")
	List<Person> getNotEnrolledVisitors(Customer customer, Date today, Date tomorrow);
	
	/**
	 * Counterpart returning only the personIds of enrolled visitors. The condition on ve drops
	 * rows with no status row, so the LEFT JOIN acts like an inner join.
	 */
	@Query("SELECT va.visit.visitor.personId FROM VisitAppointment va LEFT JOIN VisitorEnrollStatus ve ON va.visit.visitor = ve.visitor " +
			"WHERE va.customer=?1 AND va.appointmentStatus IS NULL AND ADD_TIME(va.appointmentStart, -1* va.timeZone) " +
			"BETWEEN ?2 AND ?3 AND ve.enrolled = TRUE ORDER BY va.appointmentStart ASC")
	List<Long> getEnrolledVisitors(Customer customer, Date today, Date tomorrow);
	
	/**
	 * Shifts today forward by each appointment's timeZone and truncates it to the start of that
	 * date. It then counts pending, enrolled appointments starting at or after that point; there
	 * is no upper bound, so later days count too.
	 */
	@Query("SELECT COUNT(va) FROM VisitAppointment va LEFT JOIN VisitorEnrollStatus ve ON va.visit.visitor = ve.visitor " +
			"WHERE va.customer =?1 AND va.appointmentStatus IS NULL  AND va.appointmentStart >=  "
			+ "TO_DATETIME(TO_DATE(ADD_TIME(?2, va.timeZone))) AND ve.enrolled = TRUE")
	Long getTodayEnrolledPersonCount(Customer customer, Date today);
	
	/**
	 * Returns enrolled visitors whose appointment end, shifted back by timeZone, plus one day is
	 * still before today. A visitor therefore stays enrolled for a day after the appointment ends.
	 */
	@Query("SELECT va.visit.visitor FROM VisitAppointment va LEFT JOIN VisitorEnrollStatus ve ON va.visit.visitor = ve.visitor " +
			"WHERE va.customer=?1 AND va.appointmentStatus IS NULL " +
			"AND ADD_DAYS(ADD_TIME(va.appointmentEnd, -1* va.timeZone), 1) < ?2 AND ve.enrolled = TRUE")
	List<Person> getVisitorsToBeUnenrolled(Customer customer, Date today);	
	
	/**
	 * Counts appointments in non-deleted rosters from the shifted date of today up to the next
	 * date. BETWEEN is inclusive, so an appointment starting exactly at the next midnight is also
	 * counted.
	 */
	@Query("SELECT COUNT(va) FROM VisitAppointment va WHERE va.customer =?1 AND " +
			"va.attendantRosterItem.roster.deletedDate IS NULL AND va.appointmentStart " +
			"BETWEEN TO_DATE(ADD_TIME(?2, va.timeZone)) AND " +
			"TO_DATE(ADD_DAYS(ADD_TIME(?2, va.timeZone), 1))")
	Long getTodayAppointmentCount(Customer customer, Date today);

    int countByAppointmentStartBetweenAndCustomer(Date min, Date max, Customer customer);

	List<VisitAppointment> findByVisitAndCustomer(Visit visit,Customer customer);

	/**
	 * ?1 is the date and ?2 the customer. The Set collapses a visit with several later
	 * appointments into one entry.
	 */
	@Query("SELECT va.visit FROM VisitAppointment va WHERE va.customer=?2 AND va.appointmentStart > ?1")
	Set<Visit> findVisits(Date date, Customer customer);

	/**
	 * Overrides the inherited specification query so it loads with the APPOINTMENT_ALL_PROPERTIES
	 * entity graph, fetching the associations named there together with the appointments.
	 */
	@NonNull
	@Override
	@EntityGraph(value = "APPOINTMENT_ALL_PROPERTIES")
	List<VisitAppointment> findAll(Specification<VisitAppointment> specification);
}

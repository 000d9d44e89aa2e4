/*
 * Spring Data JPA repository for report schedules. It offers per-customer lookups and counts, a
 * query for due schedules, and bulk deletes by group, person or task. It can also find schedules
 * by system id or by a missing report type.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.transaction.annotation.Transactional;

public interface ReportScheduleRepository extends JpaRepository<ReportSchedule, Long> {

	@Transactional(readOnly = true)
	public ReportSchedule findByScheduleIdAndCustomer(Long scheduleId, Customer customer);

	@Transactional(readOnly = true)
	public List<ReportSchedule> findByCustomer(Customer customer);

	public long countByCustomer(Customer customer);

	/**
	 * Returns schedules already started and not yet ended: scheduledDate at or before the date,
	 * and endDate null or at or after it. For example, with the date on the 10th, a schedule that
	 * starts and ends on the 10th is returned.
	 */
	@Transactional(readOnly = true)
	@Query("SELECT rs FROM ReportSchedule rs WHERE rs.scheduledDate <= ?1 AND (rs.endDate IS NULL OR rs.endDate >= ?1)")
	public List<ReportSchedule> findByScheduledDateBefore(Date date);

	/**
	 * These three derived deletes declare no transaction of their own, unlike the read-only
	 * finders.
	 */
	public void deleteByGroup(UserGroup group);

	public void deleteByPerson(Person person);

	public void deleteByTask(Task task);

	public List<ReportSchedule> findByCustomerAndTask(Customer customer, Task task);

	/**
	 * To find legacy schedules, which don't have a report type.
	 * 
	 * @return List<ReportSchedule>
	 */
	public List<ReportSchedule> findByReportTypeIsNull();

	/**
	 * Returns null when no schedule has the id.
	 */
	public ReportSchedule findBySystemId(String systemId);
}

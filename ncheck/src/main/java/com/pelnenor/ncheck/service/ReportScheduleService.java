package com.pelnenor.ncheck.service;

import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.ReportSchedule;
import com.pelnenor.ncheck.bo.Task;
import com.pelnenor.ncheck.bo.UserGroup;
import com.pelnenor.ncheck.bo.view.report.ReportScheduleView;

import java.util.List;

/**
 * Service that handles report scheduler related stuff
 */
public interface ReportScheduleService {

	boolean canAddReportSchedule(Customer customer);

	/**
	 * This overload returns views. The one below, filtered by task, returns the stored schedules.
	 */
	List<ReportScheduleView> getReportSchedules(Customer customer);

	List<ReportSchedule> getReportSchedules(Customer customer, Task taskInstance);

	ReportSchedule getReportSchedule(Customer customer, Long reportScheduleId);

    ReportScheduleView createReportSchedule(ReportScheduleView view, Customer customer);

	/**
	 * Takes both the new view and the existing schedule it replaces.
	 */
	ReportScheduleView updateReportSchedule(ReportScheduleView view, ReportSchedule oldScheduleBo, Customer customer);

	void deleteReportSchedule(Long reportScheduleId, Customer customer);

	void deleteRecipientUserForPerson(Person person);

	void sendScheduledReports(ReportSchedule scheduleBo);

	/**
	 * force sends the admin reports even when no admin mail list is set or today is not the
	 * configured admin report day.
	 */
	void sendScheduledAdminReports(boolean force);

    /**
     * These overloads remove the schedules tied to a group, a person or a task.
     */
    void removeAllSchedules(UserGroup group);

    void removeAllSchedules(Person person);

	void removeAllSchedules(Task task);

	void updateCustomerStatistics();

    void sendCustomerFeedbackEmail();

	void updateReportSchedulesForTask(List<ReportSchedule> existingSchedules, Task updatedTask);
}

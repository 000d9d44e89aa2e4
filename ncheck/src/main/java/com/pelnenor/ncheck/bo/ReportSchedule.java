/*
 * JPA entity for a recurring report. It records who the report covers (person, group, task or
 * roster), where it is delivered (emails, recipient users and groups, FTP or a local directory)
 * and when it runs. The two calculate methods derive dates from reportStartDate.
 * calculateNextReportScheduleDate places the send moment using groupType, the send offsets and the
 * time of day of scheduledDate, while calculateNextReportStartDate advances the start by
 * scheduleFrequency and frequencyInterval. Both only read fields and change nothing, so the caller
 * decides whether to store the results.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.view.report.WorkHourGroupType;
import com.pelnenor.ncheck.util.DateUtil;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "report_schedule")
public class ReportSchedule extends BaseTimestampEntity {

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long scheduleId;

	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "customer_id")
	private Customer customer;

	@ManyToOne
	@JoinColumn(name = "person_id")
	private Person person;

	/**
	 * The column name is written with backticks so the provider quotes it in SQL.
	 */
	@ManyToOne
	@JoinColumn(name = "`group_id`")
	private UserGroup group;

	@ManyToOne
	@JoinColumn(name = "task_id")
	private Task task;
	
	@ManyToOne
	@JoinColumn(name = "roster_id")
	private Roster roster;
	
	/**
	 * Accessors are isDefaultShift and setDefaultShift, so bean-based mappers see a property named
	 * defaultShift.
	 */
	private boolean isDefaultShift;

	private String emails;
	private String ftpDirectory;
	private String localDirectory;
	private String ftpUsername;
	/**
	 * Write-only in JSON: the password is accepted when a schedule is posted but left out of
	 * responses.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String ftpPassword;

	/**
	 * Both recipient sets are the inverse side, owned by the reportSchedule field of RecipientUser
	 * and RecipientGroup, and they load with every schedule.
	 */
	@OneToMany(fetch = FetchType.EAGER, mappedBy = "reportSchedule")
	private Set<RecipientUser> recipientUsers;

	@OneToMany(fetch = FetchType.EAGER, mappedBy = "reportSchedule")
	private Set<RecipientGroup> recipientGroups;

	@NotNull
	@Column(nullable = false)
	private Long timezone;
	
	/**
	 * Selects the branch in calculateNextReportScheduleDate; defaults to DAILY.
	 */
	@NotNull
	@Column(nullable = false)
	@Enumerated(EnumType.STRING)
	private WorkHourGroupType groupType = WorkHourGroupType.DAILY;

	private String sortJson;
	@Enumerated(EnumType.STRING)
	private ReportType reportType = ReportType.WORK_HOUR;
	
	@Enumerated(EnumType.STRING)
	private SendTimeType sendTimeType;

	private String systemId;

	@NotNull
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	@Column(nullable = false)
	private Date scheduledDate;
	
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	private Date reportStartDate;
	
	private Long reportEndDiff = 0L;
	
	private Long iterations = 1L;

	/**
	 * sendDayDiff and sendParameterDiff feed calculateNextReportScheduleDate, which reads null as
	 * 0 and truncates each value to int.
	 */
	private Long sendDayDiff = 0L;
	
	private Long sendParameterDiff = 0L;
	
	/**
	 * Has no default; calculateNextReportStartDate treats null as 1.
	 */
	private Long frequencyInterval ;
	
	/**
	 * Selects the branch in calculateNextReportStartDate; defaults to MONTHLY.
	 */
	@NotNull(message = "Frequency  is required.")
	@Enumerated(EnumType.STRING)
	private ScheduleFrequency scheduleFrequency = ScheduleFrequency.MONTHLY;
	
	@JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
	private Date endDate;
	
	@Column(length = 65535)
	private String columnConfig;

	public enum SendTimeType {
		SHIFT_START,
		SHIFT_END
	}
	
	public Long getScheduleId() {
		return scheduleId;
	}

	public void setScheduleId(Long scheduleId) {
		this.scheduleId = scheduleId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getEmails() {
		return emails;
	}

	public void setEmails(String emails) {
		this.emails = emails;
	}

	public WorkHourGroupType getGroupType() {
		return groupType;
	}

	public void setGroupType(WorkHourGroupType groupType) {
		this.groupType = groupType;
	}

	public ScheduleFrequency getScheduleFrequency() {
		return scheduleFrequency;
	}

	public void setScheduleFrequency(ScheduleFrequency scheduleFrequency) {
		this.scheduleFrequency = scheduleFrequency;
	}
	
	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public UserGroup getGroup() {
		return group;
	}

	public void setGroup(UserGroup group) {
		this.group = group;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public boolean isDefaultShift() {
		return isDefaultShift;
	}

	public void setDefaultShift(boolean isDefaultShift) {
		this.isDefaultShift = isDefaultShift;
	}

	public Long getTimezone() {
		return timezone;
	}

	public void setTimezone(Long timezone) {
		this.timezone = timezone;
	}

	public Date getScheduledDate() {
		return scheduledDate;
	}

	public void setScheduledDate(Date scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	public String getSortJson() {
		return sortJson;
	}

	public void setSortJson(String sortJson) {
		this.sortJson = sortJson;
	}

	public String getFtpDirectory() {
		return ftpDirectory;
	}

	public void setFtpDirectory(String ftpDirectory) {
		this.ftpDirectory = ftpDirectory;
	}

	public String getFtpUsername() {
		return ftpUsername;
	}

	public void setFtpUsername(String ftpUsername) {
		this.ftpUsername = ftpUsername;
	}

	public String getFtpPassword() {
		return ftpPassword;
	}

	public void setFtpPassword(String ftpPassword) {
		this.ftpPassword = ftpPassword;
	}

	public Set<RecipientUser> getRecipientUsers() {
		return recipientUsers;
	}

	public void setRecipientUsers(Set<RecipientUser> recipientUsers) {
		this.recipientUsers = recipientUsers;
	}

	public Set<RecipientGroup> getRecipientGroups() {
		return recipientGroups;
	}

	public void setRecipientGroups(Set<RecipientGroup> recipientGroups) {
		this.recipientGroups = recipientGroups;
	}

	public ReportType getReportType() {
		return reportType;
	}

	public void setReportType(ReportType reportType) {
		this.reportType = reportType;
	}

	public String getLocalDirectory() {
		return localDirectory;
	}

	public void setLocalDirectory(String localDirectory) {
		this.localDirectory = localDirectory;
	}

	public SendTimeType getSendTimeType() {
		return sendTimeType;
	}

	public void setSendTimeType(SendTimeType sendTimeType) {
		this.sendTimeType = sendTimeType;
	}
	
	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	
	public Long getFrequencyInterval() {
		return frequencyInterval;
	}

	public void setFrequencyInterval(Long frequencyInterval) {
		this.frequencyInterval = frequencyInterval;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}

	public String getColumnConfig() {
		return columnConfig;
	}

	/**
	 * The parameter name differs from the field; the value is stored in columnConfig unchanged.
	 */
	public void setColumnConfig(String visibleColumns) {
		this.columnConfig = visibleColumns;
	}

	public Date getReportStartDate() {
		return reportStartDate;
	}

	public void setReportStartDate(Date reportStartDate) {
		this.reportStartDate = reportStartDate;
	}
	
	public Long getReportEndDiff() {
		return reportEndDiff;
	}

	public void setReportEndDiff(Long reportEndDiff) {
		this.reportEndDiff = reportEndDiff;
	}

	public Long getIterations() {
		return iterations;
	}

	public void setIterations(Long iterations) {
		this.iterations = iterations;
	}

	public Long getSendDayDiff() {
		return sendDayDiff;
	}

	public void setSendDayDiff(Long sendDayDiff) {
		this.sendDayDiff = sendDayDiff;
	}

	public Long getSendParameterDiff() {
		return sendParameterDiff;
	}

	public void setSendParameterDiff(Long sendParameterDiff) {
		this.sendParameterDiff = sendParameterDiff;
	}

	public Roster getRoster() {
		return roster;
	}

	public void setRoster(Roster roster) {
		this.roster = roster;
	}

	/**
	 * Truncates reportStartDate with DateUtil.getZeroDay, moves it by the send offsets, then adds
	 * the seconds of the day taken from scheduledDate. Example with start day D, sendParameterDiff
	 * 1 and sendDayDiff 2: DAILY or CUSTOM give D+3, WEEKLY gives D+9, and MONTHLY gives one month
	 * after D plus 2 days, each at scheduledDate's time of day.
	 */
	public Date calculateNextReportScheduleDate() {		
		int intSParamDiff = this.sendParameterDiff != null ? this.sendParameterDiff.intValue() : 0;
		int intSendDayDiff = this.sendDayDiff != null ? this.sendDayDiff.intValue() : 0;
		// A null groupType makes this switch throw a NullPointerException; the field default keeps
		// new instances at DAILY.
		switch (this.groupType) {
			case DAILY:
			case CUSTOM: 
				Date dailyStartZeroDay = DateUtil.getZeroDay(this.reportStartDate);
				Date dailyAddDayDate = DateUtil.addDays(dailyStartZeroDay, intSParamDiff + intSendDayDiff);
				return DateUtil.addTime(dailyAddDayDate, DateUtil.getSecondsOfTheDay(this.scheduledDate));
			case MONTHLY:
				Date monthStartZeroDay = DateUtil.getZeroDay(this.reportStartDate);
				Date monthlyAddMonthDate = DateUtil.addMonths(monthStartZeroDay, intSParamDiff);
				Date dailyAddMonthDate = DateUtil.addDays(monthlyAddMonthDate, intSendDayDiff);
				return DateUtil.addTime(dailyAddMonthDate, DateUtil.getSecondsOfTheDay(this.scheduledDate));
			case WEEKLY:
				Date weeklyZeroDay = DateUtil.getZeroDay(this.reportStartDate);
				Date weeklyAddDate = DateUtil.addDays(weeklyZeroDay, 7 * intSParamDiff);
				Date dailyAddWeeklyDate = 	DateUtil.addDays(weeklyAddDate, intSendDayDiff);
				return DateUtil.addTime(dailyAddWeeklyDate, DateUtil.getSecondsOfTheDay(this.scheduledDate));
			// Any other group type returns the truncated start with no offsets and no time of day.
			default:
				return DateUtil.getZeroDay(this.reportStartDate);
		}
	}
	
	/**
	 * Steps the truncated reportStartDate forward by one frequency period times frequencyInterval,
	 * without adding a time of day. Example with start day D and interval 2: DAILY gives D+2,
	 * WEEKLY gives D+14, and MONTHLY gives two months after D.
	 */
	public Date calculateNextReportStartDate() {
		int intFrequencyInterval = this.frequencyInterval != null ? this.frequencyInterval.intValue() : 1;
		
		// A null scheduleFrequency throws a NullPointerException here; a frequency with no case
		// returns the truncated start.
		switch(this.scheduleFrequency) {
			case DAILY: 
				Date dailyStartZeroDay = DateUtil.getZeroDay(this.reportStartDate);
				return DateUtil.addDays(dailyStartZeroDay, intFrequencyInterval);
			case WEEKLY: 
				Date weeklyZeroDay = DateUtil.getZeroDay(this.reportStartDate);
				return DateUtil.addDays(weeklyZeroDay, 7 * intFrequencyInterval);
			case MONTHLY: 
				Date monthStartZeroDay = DateUtil.getZeroDay(this.reportStartDate);
				return DateUtil.addMonths(monthStartZeroDay, intFrequencyInterval);
			default: 
				return DateUtil.getZeroDay(this.reportStartDate);
		}
	}
	
}

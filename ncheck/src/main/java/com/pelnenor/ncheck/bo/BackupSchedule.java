package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.DateUtil;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains a scheduled backup of a customer (standalone deployments only): the
 * next run (scheduledDate), how often it repeats, where the password-protected backup goes (a local
 * directory, or that directory on an FTP server when ftpHost is set) and, when eventlogsFrom is
 * set, the first day whose event logs are included. The passwords are never written to JSON.
 */
@Entity
@Table(name = "backup_schedule")
public class BackupSchedule extends BaseTimestampEntity {

	private static final long serialVersionUID = 1842310766021157893L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long scheduleId;

	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id", nullable = false)
	private Customer customer;

	private Date scheduledDate;

	@Enumerated(EnumType.STRING)
	private ScheduleFrequency scheduleFrequency;

	private String directory;

	private String ftpHost;

	private String ftpUsername;

	@JsonIgnore
	private String ftpPassword;

	@JsonIgnore
	private String password;

	private Date eventlogsFrom;

	public BackupSchedule() {
	}

	/**
	 * The run after scheduledDate: one day, seven days or one calendar month later, repeated until
	 * the result lies in the future, so runs missed while the server was down are not replayed. A
	 * null frequency counts as DAILY and a null scheduledDate as now.
	 */
	public Date calculateNextScheduledDate() {
		Date now = new Date();
		Date next = scheduledDate != null ? scheduledDate : now;
		do {
			if (scheduleFrequency == ScheduleFrequency.MONTHLY) {
				next = DateUtil.addMonths(next, 1);
			} else if (scheduleFrequency == ScheduleFrequency.WEEKLY) {
				next = DateUtil.addDays(next, 7);
			} else {
				next = DateUtil.addDays(next, 1);
			}
		} while (!next.after(now));
		return next;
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

	public Date getScheduledDate() {
		return scheduledDate;
	}

	public void setScheduledDate(Date scheduledDate) {
		this.scheduledDate = scheduledDate;
	}

	public ScheduleFrequency getScheduleFrequency() {
		return scheduleFrequency;
	}

	public void setScheduleFrequency(ScheduleFrequency scheduleFrequency) {
		this.scheduleFrequency = scheduleFrequency;
	}

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getFtpHost() {
		return ftpHost;
	}

	public void setFtpHost(String ftpHost) {
		this.ftpHost = ftpHost;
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

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Date getEventlogsFrom() {
		return eventlogsFrom;
	}

	public void setEventlogsFrom(Date eventlogsFrom) {
		this.eventlogsFrom = eventlogsFrom;
	}
}

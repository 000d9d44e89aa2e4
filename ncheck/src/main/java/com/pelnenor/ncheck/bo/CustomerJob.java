package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;
import java.util.EnumSet;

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
 * This entity class contains a long-running job of a customer (backup, restore, biometric
 * re-extraction, de-duplication, deletion, QuickBooks event sync). jobId is the id handed to the
 * client, progress runs up to 100 and is set to 100 on completion, and cancelled is raised by a
 * cancel request and polled by the running job. Type and status are stored by name.
 */
@Entity
@Table(name = "customerjob")
public class CustomerJob extends BaseTimestampEntity {

	private static final long serialVersionUID = -5527314930817162749L;

	public enum CustomerJobType {
		BACKUP,
		RESTORE,
		RE_EXTRACT_ENROLLMENT,
		DE_DUPLICATE,
		DE_DUPLICATE_PERSON,
		DELETE,
		QUICKBOOK_EVENTLOG_SYNC;

		/**
		 * Job types a customer admin may list and cancel from the admin control panel.
		 */
		public static final EnumSet<CustomerJobType> ADMIN_JOBS = EnumSet.of(QUICKBOOK_EVENTLOG_SYNC);
	}

	public enum CustomerJobStatus {
		IN_PROGRESS,
		COMPLETED,
		FAILED,
		CANCELLED,
		FTP_CLIENT_CONNECTION_FAILED,
		FTP_UPLOAD_FAILED
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long id;

	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id")
	private Customer customer;

	private String jobId;

	@Enumerated(EnumType.STRING)
	private CustomerJobType customerJobType;

	@Enumerated(EnumType.STRING)
	private CustomerJobStatus status;

	private long progress;

	/**
	 * Null for rows written before the flag existed; read as not cancelled.
	 */
	private Boolean cancelled;

	private Date startTime;

	private Date endTime;

	private String remark;

	public CustomerJob() {
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getJobId() {
		return jobId;
	}

	public void setJobId(String jobId) {
		this.jobId = jobId;
	}

	public CustomerJobType getCustomerJobType() {
		return customerJobType;
	}

	public void setCustomerJobType(CustomerJobType customerJobType) {
		this.customerJobType = customerJobType;
	}

	public CustomerJobStatus getStatus() {
		return status;
	}

	public void setStatus(CustomerJobStatus status) {
		this.status = status;
	}

	public long getProgress() {
		return progress;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}

	public boolean isCancelled() {
		return cancelled != null && cancelled;
	}

	public void setCancelled(Boolean cancelled) {
		this.cancelled = cancelled;
	}

	public Date getStartTime() {
		return startTime;
	}

	public void setStartTime(Date startTime) {
		this.startTime = startTime;
	}

	public Date getEndTime() {
		return endTime;
	}

	public void setEndTime(Date endTime) {
		this.endTime = endTime;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}
}

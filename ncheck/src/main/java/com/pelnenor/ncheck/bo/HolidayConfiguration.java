package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;

/**
 * This entity class contains a recurring holiday of a customer: a week day (WEEKLY), a day of the
 * month (MONTHLY) or a day and month (YEARLY), valid between startDate and endDate. The task
 * service expands it into Holiday rows that point back to it.
 * <p>
 * day holds the ISO day of week (1 = Monday .. 7 = Sunday) for WEEKLY and the day of the month
 * otherwise; month (1 .. 12) is used by YEARLY only. systemId identifies the configuration across
 * backups and imports.
 */
@SqlResultSetMappings({
        // Backup export: the columns are passed in this order to the row constructor below.
        @SqlResultSetMapping(name = "HolidayConfigurationMapping", classes = @ConstructorResult(targetClass = HolidayConfiguration.class, columns = {
                @ColumnResult(name = "holiday_configuration_id", type = Long.class), @ColumnResult(name = "recurring_type", type = String.class),
                @ColumnResult(name = "day", type = Integer.class), @ColumnResult(name = "month", type = Integer.class),
                @ColumnResult(name = "description", type = String.class), @ColumnResult(name = "is_deleted", type = Boolean.class),
                @ColumnResult(name = "system_id", type = String.class), @ColumnResult(name = "start_date", type = Date.class),
                @ColumnResult(name = "end_date", type = Date.class)}))})
@Entity
@Table(name = "holidayconfiguration")
public class HolidayConfiguration extends BaseTimestampEntity implements Cloneable {

	private static final long serialVersionUID = 4761926406521893306L;

	/**
	 * How a configuration repeats. Stored by name.
	 */
	public enum RecurringType {
		WEEKLY, MONTHLY, YEARLY
	}

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long holidayConfigurationId;

	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id", nullable = false)
	private Customer customer;

	@Enumerated(EnumType.STRING)
	@Column(name = "recurring_type")
	private RecurringType recurringType;

	private Integer day;

	private Integer month;

	private String description;

	@Column(name = "is_deleted")
	private boolean deleted = false;

	private String systemId;

	private Date startDate;

	private Date endDate;

	public HolidayConfiguration() {
	}

	/**
	 * Row constructor of HolidayConfigurationMapping. The customer is not set; an unknown recurring
	 * type name leaves recurringType null and a null deleted flag counts as not deleted.
	 */
	public HolidayConfiguration(Long holidayConfigurationId, String recurringType, Integer day, Integer month,
			String description, Boolean deleted, String systemId, Date startDate, Date endDate) {
		this.holidayConfigurationId = holidayConfigurationId;
		if (recurringType != null) {
			try {
				this.recurringType = RecurringType.valueOf(recurringType);
			} catch (IllegalArgumentException e) {
				this.recurringType = null;
			}
		}
		this.day = day;
		this.month = month;
		this.description = description;
		this.deleted = deleted != null && deleted;
		this.systemId = systemId;
		this.startDate = startDate;
		this.endDate = endDate;
	}

	/**
	 * Shallow copy: the customer is shared with the original.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public Long getHolidayConfigurationId() {
		return holidayConfigurationId;
	}

	public void setHolidayConfigurationId(Long holidayConfigurationId) {
		this.holidayConfigurationId = holidayConfigurationId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public RecurringType getRecurringType() {
		return recurringType;
	}

	public void setRecurringType(RecurringType recurringType) {
		this.recurringType = recurringType;
	}

	public Integer getDay() {
		return day;
	}

	public void setDay(Integer day) {
		this.day = day;
	}

	public Integer getMonth() {
		return month;
	}

	public void setMonth(Integer month) {
		this.month = month;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(boolean deleted) {
		this.deleted = deleted;
	}

	public String getSystemId() {
		return systemId;
	}

	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}

	public Date getStartDate() {
		return startDate;
	}

	public void setStartDate(Date startDate) {
		this.startDate = startDate;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}

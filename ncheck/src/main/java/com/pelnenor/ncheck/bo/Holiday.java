/*
 * JPA entity for one holiday date of a customer, optionally grouped under a HolidayConfiguration,
 * with an is_deleted flag that marks a row inactive. The three-argument constructor rebuilds a
 * holiday from a backup-export row mapped by HolidayMapping. It sets the description, the parsed
 * date and, when an id is given, a placeholder configuration. It leaves customer unset, yet the
 * non-null customer_id column needs one before the row is saved.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "HolidayMapping", classes = @ConstructorResult(targetClass = Holiday.class, columns = {
        @ColumnResult(name = "description", type = String.class), @ColumnResult(name = "date", type = String.class),
        @ColumnResult(name = "holiday_configuration_id", type = Long.class)}))
@Entity
@Table(name = "holiday")
public class Holiday extends BaseTimestampEntity {

	private static final String TAG = Holiday.class.getSimpleName();

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long holidayId;
	// Lazily fetched, so the customer is loaded on first access; JsonIgnore keeps it out of JSON
	// output.
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id", nullable = false)
	private Customer customer;
	@NotNull
	@Column(name = "`date`", nullable = false)
	private Date date;
	@Column(name = "`description`")
	private String description; // Descriptional Details

	/*
	 * Is_deleted flag in Holiday table to denote the records which are deleted/inactive
	 */
	@Column(name = "is_deleted")
	private boolean deleted = false;
	
	// Optional, because the join column allows null; with the JPA default for ManyToOne it is
	// fetched eagerly.
	@ManyToOne
	@JoinColumn(name = "holiday_configuration_id")
	private HolidayConfiguration holidayConfiguration;

	public Holiday() {
	}

	/**
	 * @param description
	 * @param startdate
	 * @param holidayConfigurationId
	 */
	public Holiday(String description, String startdate, Long holidayConfigurationId) {
		this.description = description;
		try {
			// Unlike ExcludedLeaveDay, which uses YMD, the export text here is parsed with
			// YMD_HMSS_FORMAT2 and then converted through DateUtil.getUTCTime. On a parse failure
			// the error is only logged and date stays null.
			Date holDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, startdate);
			setDate(DateUtil.getUTCTime(holDate));
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "error occurred while parsing dates", e);
		}
		// A present id yields a new HolidayConfiguration with only that id set; a null id leaves
		// the holiday without a configuration.
		if (holidayConfigurationId!=null) {
			HolidayConfiguration hConfiguration = new HolidayConfiguration();
			hConfiguration.setHolidayConfigurationId(holidayConfigurationId);
			setHolidayConfiguration(hConfiguration);
		} else {
			setHolidayConfiguration(null);
		}
		// Rows rebuilt this way are always marked not deleted, since the export columns carry no
		// deleted flag.
		setDeleted(false);
	}

	public Long getHolidayId() {
		return holidayId;
	}

	public void setHolidayId(Long holidayId) {
		this.holidayId = holidayId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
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

	public HolidayConfiguration getHolidayConfiguration() {
		return holidayConfiguration;
	}

	public void setHolidayConfiguration(HolidayConfiguration holidayConfiguration) {
		this.holidayConfiguration = holidayConfiguration;
	}

}

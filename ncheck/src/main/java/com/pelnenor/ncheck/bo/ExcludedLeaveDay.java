/*
 * JPA entity for one day taken out of a leave, stored in excluded_leave_day and linked to its
 * leave through a required many-to-one join. JPA uses the no-argument constructor. The
 * three-string constructor rebuilds an instance from a backup-export row mapped by
 * ExcludedLeaveDayMapping. It attaches a placeholder leave that carries only a system id, parses
 * the date and resolves the exclude type by name.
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
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * One day left out of a leave, tied to that leave through the required leave_id column.
 */
// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "ExcludedLeaveDayMapping", classes = @ConstructorResult(targetClass = ExcludedLeaveDay.class, columns = {
        @ColumnResult(name = "system_id", type = String.class), @ColumnResult(name = "date", type = String.class),
        @ColumnResult(name = "exclude_type", type = String.class)}))
@Entity
@Table(name = "excluded_leave_day")
public class ExcludedLeaveDay extends BaseTimestampEntity {

	private static final String TAG = ExcludedLeaveDay.class.getSimpleName();

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long excludedLeaveDayId;
	// Kept out of JSON output; because leave_id is not nullable, a leave must be set before the
	// row can be saved.
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "leave_id", nullable = false)
	private LeaveAndMission leave;
	@NotNull
	@Column(name = "`date`", nullable = false)
	private Date date;
	
	public enum ExcludeType {
		HOLIDAY,
		BY_ADMIN;
	};
	
	// Stored by constant name rather than ordinal, so reordering ExcludeType does not change
	// existing rows; new instances default to HOLIDAY.
	@Enumerated(EnumType.STRING)
	@Column(nullable = false)
	private ExcludeType excludeType = ExcludeType.HOLIDAY;

	// Required by JPA to create instances when loading rows.
	public ExcludedLeaveDay() {

	}

	/**
	 * @param leaveSystemId system id of the leave the day belongs to
	 * @param date day in YMD format
	 * @param excludeType name of an {@link ExcludeType}
	 */
	public ExcludedLeaveDay(String leaveSystemId, String date, String excludeType) {
		// The attached leave is a new object with only its system id set and no database id.
		LeaveAndMission la = new LeaveAndMission();
		la.setSystemId(leaveSystemId);
		setLeave(la);
		// If the text does not match YMD_FORMAT, the error is only logged and date stays null,
		// even though the column is marked NotNull.
		try {
			Date excludedDate = DateUtil.parseDate(DateUtil.DateFormat.YMD_FORMAT, date);
			// The parsed date is passed through DateUtil.getZeroDay before being stored.
			setDate(DateUtil.getZeroDay(excludedDate));
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "error occurred while parsing dates", e);
		}
		// Runs even after a date parse failure; valueOf throws IllegalArgumentException for a name
		// other than HOLIDAY or BY_ADMIN, and NullPointerException for null.
		setExcludeType(ExcludeType.valueOf(excludeType));
	}

	public Long getExcludedLeaveDayId() {
		return excludedLeaveDayId;
	}

	public void setExcludedLeaveDayId(Long excludedLeaveDayId) {
		this.excludedLeaveDayId = excludedLeaveDayId;
	}

	public LeaveAndMission getLeave() {
		return leave;
	}

	public void setLeave(LeaveAndMission leave) {
		this.leave = leave;
	}

	public Date getDate() {
		return date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public ExcludeType getExcludeType() {
		return excludeType;
	}

	public void setExcludeType(ExcludeType excludeType) {
		this.excludeType = excludeType;
	}

}

/*
 * Models a scheduled task as a JPA entity: start and end are seconds within a day, with optional
 * windows that restrict check-in, check-out and overtime, an optional overtime cap, a red line,
 * soft deletion and a list of named break periods. Break periods exist in two forms kept in step,
 * the persisted breakTime string and the transient breakTimeList, and each setter converts to the
 * other through TaskUtil. Window getters fall back to the task start or end when their own value
 * is null, and updateTask copies another task's schedule through those getters. A constructor
 * matching TaskMapping builds tasks straight from native query rows.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.TaskUtil;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Access;
import javax.persistence.AccessType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "TaskMapping", classes = @ConstructorResult(targetClass = Task.class, columns = {
        @ColumnResult(name = "taskId", type = Long.class), @ColumnResult(name = "checkinEnd", type = Long.class),
        @ColumnResult(name = "checkinStart", type = Long.class), @ColumnResult(name = "checkoutEnd", type = Long.class),
        @ColumnResult(name = "checkoutStart", type = Long.class), @ColumnResult(name = "description", type = String.class),
        @ColumnResult(name = "endTimeSeconds", type = Long.class), @ColumnResult(name = "isDeleted", type = Boolean.class),
        @ColumnResult(name = "limitOT", type = Boolean.class), @ColumnResult(name = "maxOT", type = Long.class),
        @ColumnResult(name = "name", type = String.class), @ColumnResult(name = "otEnd", type = Long.class),
        @ColumnResult(name = "otStart", type = Long.class), @ColumnResult(name = "redLine", type = Long.class),
        @ColumnResult(name = "redlineEnabled", type = Boolean.class), @ColumnResult(name = "restrictCheckin", type = Boolean.class),
        @ColumnResult(name = "restrictCheckout", type = Boolean.class), @ColumnResult(name = "restrictOT", type = Boolean.class),
        @ColumnResult(name = "startTimeSeconds", type = Long.class), @ColumnResult(name = "systemId", type = String.class),
        @ColumnResult(name = "workHours", type = Long.class)}))
@Entity
@Table(name = "task")
public class Task extends BaseTimestampEntity implements Serializable {
	private static final long serialVersionUID = -8490968082735757595L;

	// A null task, a task with no id yet, or a negative id all count as the default task.
	public static boolean isDefaultTask(Task task) {
		return task == null || task.getTaskId() == null || task.getTaskId() < 0;
	}
	@Id @GeneratedValue(strategy = GenerationType.AUTO)
	private Long taskId;

	@Column(nullable = false)
	private String systemId;

	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "customer_id")
	private Customer customer;

	@NotNull
	@Column(nullable = false) private String name;
	private String description;

	@NotNull
	private Long startTimeSeconds; //seconds count in one day

	private boolean restrictCheckin; //Turn on check-in restrict
	private Long checkinStart;
	private Long checkinEnd;

	@NotNull
	private Long endTimeSeconds; //seconds count in one day
	private boolean restrictCheckout;
	private Long checkoutStart;
	private Long checkoutEnd;

	private Long workHours;

	// otStart and otEnd only matter while restrictOT is true, and maxOT only while limitOT is
	// true; updateTask nulls them otherwise.
	private boolean restrictOT = false;
	//OT start time defaults to the end time
	private Long otStart;
	private Long otEnd;
	private boolean limitOT = false; //if Over time time is a limit
	private Long maxOT;

	private boolean redlineEnabled = false;
	// The red line defaults to 0 and is not touched by updateTask.
	private Long redLine = 0L;

	// soft delete for task
	private boolean isDeleted;

	// Property access makes JPA read and write this column through getBreakTime and setBreakTime,
	// so loading a row also fills breakTimeList.
	@JsonIgnore
	@Column(name = "break_time_list", length = 65535)
	@Access(AccessType.PROPERTY)
	private String breakTime;

	// Not persisted; rebuilt from breakTime whenever setBreakTime receives a non-null string.
	@Transient
	private List<TimePeriod> breakTimeList;
	
	// One-to-one link through custom_data_id; neither the row constructor nor updateTask sets it.
	@OneToOne
	@JoinColumn(name = "custom_data_id")
	private CustomData customData;
	
	// A named period whose start and end are plain longs; the class imposes no order between them.
	public static class TimePeriod implements Serializable {
		private String name;
		private long start;
		private long end;
		public long getStart() {
			return start;
		}
		public void setStart(long start) {
			this.start = start;
		}
		public long getEnd() {
			return end;
		}
		public void setEnd(long end) {
			this.end = end;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
	}

	public static class TimestampPeriod {
		private Date start;
		private Date end;
		public Date getStart() {
			return start;
		}
		public void setStart(Date start) {
			this.start = start;
		}
		public Date getEnd() {
			return end;
		}
		public void setEnd(Date end) {
			this.end = end;
		}
	}

	// Copies the schedule only: id, systemId, customer, customData, isDeleted and the red line
	// settings keep their values. Window values are read through the fallback getters, so with
	// restrictCheckin on and the source's checkinStart null, a start of 28800 is stored as
	// checkinStart 28800. With a restriction off, its window fields become null.
	public void updateTask(Task task){
		this.name = task.getName();
		this.description = task.getDescription();
		this.startTimeSeconds = task.getStartTimeSeconds();
		this.restrictCheckin = task.isRestrictCheckin();
		this.checkinStart = this.restrictCheckin ? task.getCheckinStart() : null;
		this.checkinEnd = this.restrictCheckin ? task.getCheckinEnd() : null;

		this.endTimeSeconds = task.getEndTimeSeconds();
		this.restrictCheckout = task.isRestrictCheckout();
		this.checkoutStart = this.restrictCheckout ? task.getCheckoutStart() : null;
		this.checkoutEnd = this.restrictCheckout ?task.getCheckoutEnd() : null;

		this.workHours = task.getWorkHours();

		this.restrictOT = task.isRestrictOT();
		this.otStart = this.restrictOT ? task.getOtStart() : null;
		this.otEnd = this.restrictOT ? task.getOtEnd() : null;
		this.limitOT = task.isLimitOT();
		this.maxOT = this.limitOT ? task.getMaxOT() : null;
		// Going through setBreakTime also rebuilds breakTimeList when the string is non-null; a
		// null string leaves this task's list unchanged.
		this.setBreakTime(task.getBreakTime());
	}

	public Task(){
	}

	// Parameter order must match the ColumnResult order of TaskMapping. The Boolean parameters are
	// unboxed into primitive fields, so a null in any of those columns throws
	// NullPointerException. breakTime, customer and customData stay unset.
	public Task(Long taskId, Long checkinEnd, Long checkinStart, Long checkoutEnd, Long checkoutStart,
			String description, Long endTimeSeconds, Boolean isDeleted, Boolean limitOT, Long maxOT, String name,
			Long otEnd, Long otStart, Long redLine, Boolean redlineEnabled, Boolean restrictCheckin,
			Boolean restrictCheckout, Boolean restrictOT, Long startTimeSeconds, String systemId, Long workHours) {
		this.taskId = taskId;
		this.checkinEnd = checkinEnd;
		this.checkinStart = checkinStart;
		this.checkoutEnd = checkoutEnd;
		this.checkoutStart = checkoutStart;
		this.description = description;
		this.endTimeSeconds = endTimeSeconds;
		this.isDeleted = isDeleted;
		this.limitOT = limitOT;
		this.maxOT = maxOT;
		this.name = name;
		this.otEnd = otEnd;
		this.otStart = otStart;
		this.redLine = redLine;
		this.redlineEnabled = redlineEnabled;
		this.restrictCheckin = restrictCheckin;
		this.restrictCheckout = restrictCheckout;
		this.restrictOT = restrictOT;
		this.startTimeSeconds = startTimeSeconds;
		this.systemId = systemId;
		this.workHours = workHours;
	}

	public Long getTaskId() {
		return taskId;
	}
	public void setTaskId(Long taskId) {
		this.taskId = taskId;
	}
	public Customer getCustomer() {
		return customer;
	}
	public void setCustomer(Customer customer) {
		this.customer = customer;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
	public Long getStartTimeSeconds() {
		return startTimeSeconds;
	}
	public void setStartTimeSeconds(Long startTime) {
		this.startTimeSeconds = startTime;
	}
	public boolean isRestrictCheckin() {
		return restrictCheckin;
	}
	public void setRestrictCheckin(boolean restrictCheckin) {
		this.restrictCheckin = restrictCheckin;
	}
	public Long getCheckinStart() {
		// An unset check-in start falls back to startTimeSeconds and an unset end to
		// endTimeSeconds; either can still be null if the task bound is null too.
		return checkinStart == null ? this.startTimeSeconds : checkinStart;
	}
	public void setCheckinStart(Long checkinStart) {
		this.checkinStart = checkinStart;
	}
	public Long getCheckinEnd() {
		return checkinEnd == null ? this.endTimeSeconds : checkinEnd;
	}
	public void setCheckinEnd(Long checkinEnd) {
		this.checkinEnd = checkinEnd;
	}
	public Long getEndTimeSeconds() {
		return endTimeSeconds;
	}
	
	// Returns the task length in seconds, or -1 when either bound is null. An end not after the
	// start falls on the next day: start 79200 and end 21600 give 86400 + 21600 - 79200 = 28800,
	// and equal bounds give a full 86400.
	public int getSpanTime() {
		if (this.startTimeSeconds == null || this.endTimeSeconds == null) {
			return -1;
		}
		
		if (this.startTimeSeconds < this.endTimeSeconds) {
			return (int) (this.endTimeSeconds - this.startTimeSeconds);
		}
		
		// span wraps past midnight
		return (int) (86400L + this.endTimeSeconds - this.startTimeSeconds);
	}
	
	// Same arithmetic as getSpanTime for the OT window, but it reads the raw fields, so it returns
	// -1 when restrictOT is off or either OT bound is unset, even though getOtStart and getOtEnd
	// would fall back to the end time.
	public int getOTSpanTime() {
		if (!this.restrictOT || this.otStart == null || this.otEnd == null) {
			return -1;
		}
		
		if (this.otStart < this.otEnd) {
			return (int) (this.otEnd - this.otStart);
		}
		
		// span wraps past midnight
		return (int) (86400L + this.otEnd - this.otStart);
	}
	
	public void setEndTimeSeconds(Long endTime) {
		this.endTimeSeconds = endTime;
	}
	public boolean isRestrictCheckout() {
		return restrictCheckout;
	}
	public void setRestrictCheckout(boolean restrictCheckout) {
		this.restrictCheckout = restrictCheckout;
	}
	public Long getCheckoutStart() {
		// The check-out window falls back to the whole task span: the start time for its start and
		// the end time for its end.
		return checkoutStart== null ? this.startTimeSeconds : checkoutStart;
	}
	public void setCheckoutStart(Long checkoutStart) {
		this.checkoutStart = checkoutStart;
	}
	public Long getCheckoutEnd() {
		return checkoutEnd== null ? this.endTimeSeconds : checkoutEnd;
	}
	public void setCheckoutEnd(Long checkoutEnd) {
		this.checkoutEnd = checkoutEnd;
	}
	public Long getWorkHours() {
		return workHours;
	}
	public void setWorkHours(Long workHours) {
		this.workHours = workHours;
	}
	public boolean isDeleted() {
		return isDeleted;
	}
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}
	public boolean isRestrictOT() {
		return restrictOT;
	}
	public void setRestrictOT(boolean restrictOT) {
		this.restrictOT = restrictOT;
	}
	
	public Long getOtStart() {
		// Both OT getters fall back to endTimeSeconds, so an unset OT window has zero length at
		// the task end.
		return otStart == null ? this.endTimeSeconds : otStart;
	}
	
	public void setOtStart(Long otStart) {
		this.otStart = otStart;
	}
	public Long getOtEnd() {
		return otEnd == null ? this.endTimeSeconds : otEnd;
	}
	public void setOtEnd(Long otEnd) {
		this.otEnd = otEnd;
	}
	public boolean isLimitOT() {
		return limitOT;
	}

	public void setLimitOT(boolean limitOT) {
		this.limitOT = limitOT;
	}

	public Long getMaxOT() {
		return maxOT;
	}
	public void setMaxOT(Long maxOT) {
		this.maxOT = maxOT;
	}


	public boolean isRedlineEnabled() {
		return redlineEnabled;
	}


	public void setRedlineEnabled(boolean redlineEnabled) {
		this.redlineEnabled = redlineEnabled;
	}


	public Long getRedLine() {
		return redLine;
	}


	public void setRedLine(Long redLine) {
		this.redLine = redLine;
	}


	public String getSystemId() {
		return systemId;
	}


	public void setSystemId(String systemId) {
		this.systemId = systemId;
	}
	
	public CustomData getCustomData() {
		return customData;
	}
	public void setCustomData(CustomData customData) {
		this.customData = customData;
	}

	public String getBreakTime() {
		return breakTime;
	}
	// A null string only clears breakTime; the previously built list is kept.
	public void setBreakTime(String breakTime) {
		this.breakTime = breakTime;
		if (breakTime != null) {
			this.breakTimeList = TaskUtil.getBreakTime(breakTime);
		}
	}

	public List<TimePeriod> getBreakTimeList() {
		return breakTimeList;
	}
	// The string is rebuilt only for a non-null list, so setting null leaves the old breakTime
	// string, and the persisted column, unchanged.
	public void setBreakTimeList(List<TimePeriod> breakTimeList) {
		this.breakTimeList = breakTimeList;
		if (breakTimeList != null) {
			this.breakTime = TaskUtil.getBreakTime(breakTimeList);
		}
	}
	// Identity rests on the id alone: every unsaved task hashes to -1, and by equals any two tasks
	// with null ids are equal, which matters when they share a Set or serve as Map keys.
	@Override
	public int hashCode() {
		if (taskId != null) {
			return taskId.hashCode();
		}
		return -1;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof Task) {
			Task task = (Task) obj;
			return Objects.equals(task.getTaskId(), this.taskId);
		} else {
			return false;
		}
	}
}

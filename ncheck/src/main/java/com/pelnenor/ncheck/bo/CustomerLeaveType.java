/*
 * JPA entity for a leave type defined by a customer, with its description, an entitlement count
 * and an optional deletion date. The five-argument constructor serves the backup row mapping and
 * parses the deletion date from text. The getCreatedAt and setCreatedAt overrides read and write
 * the inherited createdAt field directly.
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
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * A customer may have each leave_type only once, and a duplicate pair is rejected by the database
 * constraint.
 */
// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "LeaveTypeMapping", classes = @ConstructorResult(targetClass = CustomerLeaveType.class, columns = {
        @ColumnResult(name = "customer_leave_type_id", type = Long.class), @ColumnResult(name = "leave_type", type = String.class),
        @ColumnResult(name = "description", type = String.class), @ColumnResult(name = "deleted_date", type = String.class),
        @ColumnResult(name = "entitlement", type = Long.class)}))
@Entity
@Table(name = "customer_leave_type",
	uniqueConstraints = { @UniqueConstraint(columnNames = { "customer_id", "leave_type" }) })
public class CustomerLeaveType extends BaseTimestampEntity {

	// Used only as the tag when logging a parse failure.
	private static final String TAG = CustomerLeaveType.class.getSimpleName();

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long customerLeaveTypeId;

    // The owning customer is required and hidden from JSON output.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id", nullable = false )
    private Customer customer;
	
	@Column(name="leave_type", nullable = false)
	private String leaveType;
	
	@Column(nullable = false)
	private String description;
	
	// Nullable, with no column constraint.
	private Date deletedDate;
	
	// Primitive, so it defaults to 0 when not set.
	@Column(nullable = false)
	private long entitlement;

	// If the date text fails to parse, the error is logged and deletedDate stays null, so the
	// object is still built with its other fields set. The customer is never set here.
	public CustomerLeaveType(Long customerLeaveTypeId, String leaveType, String description, String deletedDate, long entitlement) {
		this.customerLeaveTypeId = customerLeaveTypeId;
		this.leaveType = leaveType;
		this.description = description;
		try {
			// The text is parsed with YMD_HMSS_FORMAT2 and then passed through DateUtil.getUTCTime
			// before being stored.
			this.deletedDate = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, deletedDate));
		} catch (ParseException e) {
			LoggerUtil.logError(TAG, "error occurred while parsing dates", e);
		}
		this.entitlement = entitlement;
	}

	public CustomerLeaveType() {
	}

	public Long getCustomerLeaveTypeId() {
		return customerLeaveTypeId;
	}

	public void setCustomerLeaveTypeId(Long customerLeaveTypeId) {
		this.customerLeaveTypeId = customerLeaveTypeId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public String getLeaveType() {
		return leaveType;
	}

	public void setLeaveType(String leaveType) {
		this.leaveType = leaveType;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Date getDeletedDate() {
		return deletedDate;
	}

	public void setDeletedDate(Date deletedDate) {
		this.deletedDate = deletedDate;
	}

	public long getEntitlement() {
		return entitlement;
	}

	public void setEntitlement(long entitlement) {
		this.entitlement = entitlement;
	}

	// Reads the inherited field directly, which compiles only because createdAt is visible to this
	// subclass.
	@Override
	public Date getCreatedAt() {
		return createdAt;
	}

	@Override
	public void setCreatedAt(Date createdAt) {
		this.createdAt = createdAt;
	}
}

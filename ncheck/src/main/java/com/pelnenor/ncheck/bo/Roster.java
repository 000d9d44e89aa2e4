/*
 * JPA entity for the roster table, carrying a roster's name, date range, repetition, creator and
 * booking settings. It also declares two native-query constructor mappings. One builds Roster rows
 * from string columns, turning enum names into constants and date strings into Date values. The
 * other builds VisitShiftInstanceView rows. Two getters, getPassGenerationStrategy and
 * getBookingPeriod, give a default when the stored column is null. Roster items point back to a
 * roster through RosterItem.roster, and the customer and visit config are loaded lazily and left
 * out of JSON.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.view.visit.VisitShiftInstanceView;
import com.pelnenor.ncheck.bo.visit.VisitScheduleConfig;
import com.pelnenor.ncheck.util.DateUtil;
import com.pelnenor.ncheck.util.logging.LoggerUtil;

import java.text.ParseException;
import java.util.Date;
import java.util.Set;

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
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

/**
 * Constructor mappings for native queries. Column aliases must match the query exactly, and values
 * reach the target constructor in the listed order.
 */
@SqlResultSetMappings({
        // Feeds the nine-argument constructor below; the two dates arrive as strings, not Date
        // values.
        @SqlResultSetMapping(name = "RosterMapping", classes = @ConstructorResult(targetClass = Roster.class, columns = {
                @ColumnResult(name = "roster_id", type = Long.class), @ColumnResult(name = "roster_name", type = String.class),
                @ColumnResult(name = "roster_description", type = String.class), @ColumnResult(name = "roster_creator", type = String.class),
                @ColumnResult(name = "roster_type", type = String.class), @ColumnResult(name = "repetition", type = Integer.class),
                @ColumnResult(name = "start_date", type = String.class), @ColumnResult(name = "end_date", type = String.class),
                @ColumnResult(name = "system_id", type = String.class)})),
        @SqlResultSetMapping(name = "VisitShiftInstanceViewMapping", classes = @ConstructorResult(targetClass = VisitShiftInstanceView.class, columns = {
                @ColumnResult(name = "rosterId", type = Long.class), @ColumnResult(name = "shiftDate", type = Date.class),
                @ColumnResult(name = "periodStart", type = Date.class), @ColumnResult(name = "periodEnd", type = Date.class),
                @ColumnResult(name = "periodIndex", type = Long.class), @ColumnResult(name = "rosterItemId", type = Long.class),
                @ColumnResult(name = "slotTime", type = Integer.class), @ColumnResult(name = "slotOccupancy", type = Integer.class),
                @ColumnResult(name = "rosterItemCustomData", type = String.class), @ColumnResult(name = "locationCode", type = String.class),
                @ColumnResult(name = "locationName", type = String.class), @ColumnResult(name = "locationDescription", type = String.class),
                @ColumnResult(name = "latitude", type = Double.class), @ColumnResult(name = "longitude", type = Double.class),
                @ColumnResult(name = "timezone", type = Long.class), @ColumnResult(name = "shiftName", type = String.class),
                @ColumnResult(name = "shiftDescription", type = String.class), @ColumnResult(name = "startTimeSeconds", type = Long.class),
                @ColumnResult(name = "endTimeSeconds", type = Long.class), @ColumnResult(name = "breakTime", type = String.class)}))})
@Entity
@Table(name = "roster")
public class Roster extends BaseTimestampEntity {

    // Used as the log tag when the mapping constructor fails to parse a date.
    private static final String TAG = Roster.class.getSimpleName();

    // Persisted by constant name in rosterCreator. The mapping constructor resolves the
    // roster_creator string with valueOf, so any value other than the exact text VISIT_JOB throws
    // IllegalArgumentException.
    public static enum RosterCreator {
        VISIT_JOB
    }

    // Persisted by constant name, so renaming a constant orphans stored rows. GENERATED is also
    // what getPassGenerationStrategy reports when the column is null.
    public enum PassGenerationStrategy {
        GENERATED, // default
        GENERATED_REUSE,
        REQUIRED_REUSE,
        REQUIRED_NO_REUSE
    }

    // Required by JPA; rosterType starts as WEEKLY and bookingPeriod as DAILY from the field
    // initializers.
    public Roster() {
    }

    // Called through RosterMapping. A null creator is allowed, but rosterType must name a
    // RosterType constant or valueOf throws.
    public Roster(Long rosterId, String rosterName, String rosterDescription, String rosterCreator, String rosterType,
                  Integer repetition, String startDate, String endDate, String systemId) {
        this.rosterId = rosterId;
        this.rosterName = rosterName;
        this.rosterDescription = rosterDescription;
        // valueOf is case-sensitive: "VISIT_JOB" maps to the constant, while "visit_job" throws
        // and aborts building the row.
        this.rosterCreator = rosterCreator != null ? RosterCreator.valueOf(rosterCreator) : null;
        // Unlike rosterCreator there is no null guard here, so a null roster_type makes valueOf
        // throw NullPointerException.
        this.rosterType = RosterType.valueOf(rosterType);
        // Copied as given, so a null repetition column yields a null field.
        this.repetition = repetition;
        try {
            // Both dates are parsed with YMD_HMSS_FORMAT2 and passed through DateUtil.getUTCTime.
            // A parse error is only logged: failing on startDate leaves both dates null, failing
            // on endDate leaves only endDate null.
            this.startDate = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, startDate));
            this.endDate = DateUtil.getUTCTime(DateUtil.parseDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, endDate));
        } catch (ParseException e) {
            // The exception is not rethrown, so the row still becomes a Roster even though
            // startDate is @NotNull. For example, an unparsable start_date gives startDate null
            // and endDate null.
            LoggerUtil.logError(TAG, "error occurred while parsing dates", e);
        }
        // Assigned after the try block so systemId is set even when date parsing fails.
        this.systemId = systemId;
        // Mapped rows are always built with deletedDate null.
        this.deletedDate = null;
    }

    // Generated by the provider on persist, so it stays null for a new Roster until it is saved.
    // Mapped rows take it from roster_id instead.
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long rosterId;

    // Only the database enforces this one. There is no @NotNull, so a null systemId passes bean
    // validation and fails at insert.
    @Column(nullable = false)
    private String systemId;

    @NotNull
    @Column(nullable = false)
    private String rosterName;

    private String rosterDescription;

    // Both bean validation and the column reject null. Only the mapping constructor's
    // parse-failure path can leave it null in memory.
    @NotNull
    @Column(nullable = false)
    private Date startDate;

    // Optional end of the roster's date range, with no constraint tying it to startDate.
    private Date endDate;

    // Lazy and skipped by Jackson, so serializing a Roster never reads this association.
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    // Stored by constant name, so renaming a RosterType constant breaks existing rows.
    @Enumerated(EnumType.STRING)
    @Column(nullable = false)
    private RosterType rosterType = RosterType.WEEKLY;

    // Not null in the schema, while the field itself starts out null, so set it before persisting.
    @Column(nullable = false, columnDefinition = "int default 1")
    private Integer repetition;

    // Carries no column annotation, so it is nullable. The mapping constructor always clears it.
    private Date deletedDate;

    @Enumerated(EnumType.STRING)
    @Column
    private RosterCreator rosterCreator;

    // Kept nullable; read through getPassGenerationStrategy, which maps null to GENERATED.
    @Enumerated(EnumType.STRING)
    @Column
    private PassGenerationStrategy passGenerationStrategy;

    // Also stored by name and read through getBookingPeriod, which maps null to DAILY.
    @Enumerated(EnumType.STRING)
    @Column
    private RosterType bookingPeriod = RosterType.DAILY;
    // Plain nullable column with no default. No method of this class reads it or bookingPeriod to
    // derive a value.
    private Integer bookingPeriodValue;
    private Long bookingStartBefore;
    private Long bookingCloseAfter;

    // Joined through a column named id and hidden from JSON. Because it is lazy, it is only loaded
    // when the getter's result is used inside an open persistence context.
    @JsonIgnore
    @OneToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "id")
    private VisitScheduleConfig visitScheduleConfig;

    // No fetch type is given, so the JPA OneToOne default of eager applies. It is also included in
    // JSON output.
    @OneToOne
    @JoinColumn(name = "custom_data_id")
    private CustomData customData;

    // Owned by RosterItem.roster; changing this set alone does not update the database.
    @JsonIgnore
    @OneToMany(mappedBy = "roster")
    private Set<RosterItem> rosterItems;

    // Not persisted
    @Transient
    private byte[] thumbnail;

    public Long getRosterId() {
        return rosterId;
    }

    public void setRosterId(Long rosterId) {
        this.rosterId = rosterId;
    }

    public String getRosterName() {
        return rosterName;
    }

    public void setRosterName(String rosterName) {
        this.rosterName = rosterName;
    }

    public String getRosterDescription() {
        return rosterDescription;
    }

    public void setRosterDescription(String rosterDescription) {
        this.rosterDescription = rosterDescription;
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

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public RosterType getRosterType() {
        return rosterType;
    }

    // Accepts null, though the column is not null, so a null here only fails when the entity is
    // flushed.
    public void setRosterType(RosterType rosterType) {
        this.rosterType = rosterType;
    }

    public Integer getRepetition() {
        return repetition;
    }

    // Must be given a value before the first persist, since the field has no initializer.
    public void setRepetition(Integer repetition) {
        this.repetition = repetition;
    }

    public Date getDeletedDate() {
        return deletedDate;
    }

    public void setDeletedDate(Date deletedDate) {
        this.deletedDate = deletedDate;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    // Returns the field itself, so callers share it. It is null for rows built by the mapping
    // constructor.
    public Set<RosterItem> getRosterItems() {
        return rosterItems;
    }

    // Replacing this set does not change any RosterItem.roster link in the database.
    public void setRosterItems(Set<RosterItem> rosterItems) {
        this.rosterItems = rosterItems;
    }

    public RosterCreator getRosterCreator() {
        return rosterCreator;
    }

    public void setRosterCreator(RosterCreator rosterCreator) {
        this.rosterCreator = rosterCreator;
    }

    public VisitScheduleConfig getVisitScheduleConfig() {
        return visitScheduleConfig;
    }

    public void setVisitScheduleConfig(VisitScheduleConfig visitScheduleConfig) {
        this.visitScheduleConfig = visitScheduleConfig;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    // Returns the array itself, so changes made by the caller show up in this entity.
    public byte[] getThumbnail() {
        return thumbnail;
    }

    public void setThumbnail(byte[] thumbnail) {
        this.thumbnail = thumbnail;
    }

    public PassGenerationStrategy getPassGenerationStrategy() {
        // NULL values are treated as GENERATED
        return passGenerationStrategy == null ? PassGenerationStrategy.GENERATED : passGenerationStrategy;
    }

    // Storing null is allowed; readers then see GENERATED through the getter.
    public void setPassGenerationStrategy(PassGenerationStrategy passGenerationStrategy) {
        this.passGenerationStrategy = passGenerationStrategy;
    }

    public RosterType getBookingPeriod() {
        // NULL values are treated as DAILY
        return bookingPeriod == null ? RosterType.DAILY : bookingPeriod;
    }

    // Passing null stores null, while getBookingPeriod still reports DAILY.
    public void setBookingPeriod(RosterType bookingPeriod) {
        this.bookingPeriod = bookingPeriod;
    }

    public Integer getBookingPeriodValue() {
        return bookingPeriodValue;
    }

    public void setBookingPeriodValue(Integer bookingPeriodValue) {
        this.bookingPeriodValue = bookingPeriodValue;
    }

    public Long getBookingStartBefore() {
        return bookingStartBefore;
    }

    public void setBookingStartBefore(Long bookingStartBefore) {
        this.bookingStartBefore = bookingStartBefore;
    }

    public Long getBookingCloseAfter() {
        return bookingCloseAfter;
    }

    // Writes the given value to bookingCloseAfter.
    public void setBookingCloseAfter(Long bookingStartCloseAfter) {
        this.bookingCloseAfter = bookingStartCloseAfter;
    }
}

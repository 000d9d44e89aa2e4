/*
 * JPA entity for an identification attempt that ended in one of the ErrorEventType outcomes, tied
 * many-to-one to the customer, device, person and user group involved. The captured identification
 * data and close matches hang off it through one-to-many sets that the child rows own via their
 * unIdentifiedEventlog field, and both sets load eagerly with the event. The server and local time
 * getters fall back to the creation timestamp inherited from BaseTimestampEntity when no explicit
 * value was stored.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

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
@Table(name = "unidentified_eventlog")
public class UnIdentifiedEventLog extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long eventId;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "device_id")
    private Device device;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "person_id")
    private Person person;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "group_id")
    private UserGroup userGroup;

    private Date serverTime;

    /**
     * Primitive int, so an event whose zone was never set reads back as 0 rather than null.
     */
    private int timeZone;

    private Date timeLocal;

    /**
     * Coordinates are kept as free strings; nothing here checks that they parse as numbers.
     */
    private String latitude;

    private String longitude;

    private String address;


    /**
     * Bean validation rejects an event with no type, and the value is stored by constant name, so
     * renaming a constant breaks existing rows while reordering does not.
     */
    @NotNull(message = "error event type  is required.")
    @Enumerated(EnumType.STRING)
    private ErrorEventType errorEventType;

    /**
     * Mapped to the is_deleted column; setting the flag does not by itself remove the row.
     */
    @Column(name = "is_deleted")
    private boolean deleted;

    /**
     * Boxed so a NULL column value can be loaded; isFalseMatch treats that null as false.
     */
    @Column
    private Boolean falseMatch = false;

    /**
     * mappedBy makes UnIdentifiedIdData.unIdentifiedEventlog the owner of the link, so adding to
     * this set without setting that field on the child does not persist the relation; EAGER loads
     * every data row whenever the event is loaded.
     */
    @OneToMany(fetch = FetchType.EAGER, mappedBy = "unIdentifiedEventlog")
    private Set<UnIdentifiedIdData> unIdentifiedIdData;

    @OneToMany(fetch = FetchType.EAGER, mappedBy = "unIdentifiedEventlog")
    private Set<CloseMatch> closeMatches;

    public enum ErrorEventType {
        OFFLINE,
        UNIDENTIFIED,
        LOCATION_RESTRICTED,
        BLACKLIST,
        NO_TEMPLATES_AVAILABLE,
        TASK_NOT_AVAILABLE,
        UNSUPPORTED_MODALITY,
        ERROR,
        MULTIPLE_MATCHING,
        RESTRICTED_LEAVE,
        FAILED_TO_EXTRACT,
        MASK_DETECTED,
        SPOOF_DETECTED,
        BAD_OBJECT,
        BAD_DYNAMIC_RANGE,
        BAD_EXPOSURE,
        BAD_SHARPNESS,
        TOO_NOISY,
        BAD_CONTRAST,
        BAD_LIGHTING,
        OCCLUSION,
        BAD_POSE,
        BIOMETRIC_MATCHER_ERROR

    }

    public Long getEventId() {
        return eventId;
    }

    public void setEventId(Long eventId) {
        this.eventId = eventId;
    }

    public Set<UnIdentifiedIdData> getUnIdentifiedIdData() {
        return unIdentifiedIdData;
    }

    public void setUnIdentifiedIdData(Set<UnIdentifiedIdData> unIdentifiedIdData) {
        this.unIdentifiedIdData = unIdentifiedIdData;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    /**
     * Returns the stored server time, or getCreatedAt when none was set; passing null to the
     * setter restores this fallback.
     */
    public Date getServerTime() {
        if (serverTime != null) {
            return serverTime;
        }
        return this.getCreatedAt();
    }

    public void setServerTime(Date serverTime) {
        this.serverTime = serverTime;
    }

    public int getTimeZone() {
        return timeZone;
    }

    public void setTimeZone(int timeZone) {
        this.timeZone = timeZone;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.deleted = isDeleted;
    }

    public UserGroup getUserGroup() {
        return userGroup;
    }

    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }
    
    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public ErrorEventType getErrorEventType() {
        return errorEventType;
    }

    public void setErrorEventType(ErrorEventType errorEventType) {
        this.errorEventType = errorEventType;
    }

    /**
     * Same fallback as getServerTime: a null local time reports the creation timestamp instead.
     */
    public Date getTimeLocal() {
        if (timeLocal != null) {
            return timeLocal;
        }
        return this.getCreatedAt();
    }

    public void setTimeLocal(Date timeLocal) {
        this.timeLocal = timeLocal;
    }

    public Set<CloseMatch> getCloseMatches() {
        return closeMatches;
    }

    public void setCloseMatches(Set<CloseMatch> closeMatches) {
        this.closeMatches = closeMatches;
    }

    /**
     * Null-safe unboxing, so a row loaded with NULL reads as false instead of throwing.
     */
    public boolean isFalseMatch() {
        return falseMatch != null && falseMatch;
    }

    /**
     * Takes a primitive, so this setter can never put null back into the field.
     */
    public void setFalseMatch(boolean falseMatch) {
        this.falseMatch = falseMatch;
    }
}

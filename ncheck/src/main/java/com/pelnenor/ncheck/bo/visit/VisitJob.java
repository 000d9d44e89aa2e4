/*
 * Stores one visit job in visit_job: a name and description, access and scheduling flags, slot
 * length and occupancy, a physical location, a custom data record, and a JSON configuration held
 * as raw bytes. The byte form is hidden from JSON. The configuration is exposed instead as a
 * parsed tree through getJobConfigurationJson, which Jackson serialises as the
 * jobConfigurationJson property. The slot getters turn a stored null into 0, so callers always
 * receive a number.
 */
package com.pelnenor.ncheck.bo.visit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelnenor.ncheck.bo.CustomData;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "visit_job")
public class VisitJob extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    private String jobName;
    private String jobDescription;

    /**
     * A newly constructed job starts with publicAccessible and autoSchedule true and
     * kioskAccessible false; only kioskAccessible is mapped as not nullable.
     */
    private boolean publicAccessible = true;

    @Column(nullable = false)
    private boolean kioskAccessible = false;

    private boolean autoSchedule = true;

    /**
     * customer_id is not nullable, so a customer must be set before the job is persisted; Jackson
     * ignores the field when reading and when writing.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id", nullable = false)
    private Customer customer;

    /**
     * Boxed so a null column loads without error; the setters store null as given, and only the
     * getters below substitute 0.
     */
    private Integer slotTime = 0;
    private Integer slotOccupancy = 0;

    /**
     * Bean validation rejects a null array, and the column is sized for up to 16,777,215 bytes.
     */
    @NotNull
    @Column(length = 16777215)
    private byte[] jobConfiguration;

    @ManyToOne
    @JoinColumn(name = "location_id")
    private PhysicalLocation visitJobLocation;

    @OneToOne
    @JoinColumn(name = "custom_data_id")
    private CustomData customData;

    private Date configModifiedDate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getJobName() {
        return jobName;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public boolean isPublicAccessible() {
        return publicAccessible;
    }

    public void setPublicAccessible(boolean publicAccessible) {
        this.publicAccessible = publicAccessible;
    }

    public boolean isAutoSchedule() {
        return autoSchedule;
    }

    public void setAutoSchedule(boolean autoSchedule) {
        this.autoSchedule = autoSchedule;
    }

    /**
     * A row with a null slot_time yields 0 here, so callers can unbox the result without a null
     * check; getSlotOccupancy works the same way.
     */
    public Integer getSlotTime() {
        return slotTime == null ? 0 : slotTime;
    }

    public void setSlotTime(Integer slotTime) {
        this.slotTime = slotTime;
    }

    public Integer getSlotOccupancy() {
        return slotOccupancy == null ? 0 : slotOccupancy;
    }

    public void setSlotOccupancy(Integer slotOccupancy) {
        this.slotOccupancy = slotOccupancy;
    }

    @JsonIgnore
    public byte[] getJobConfiguration() {
        return jobConfiguration;
    }

    /**
     * Parses the stored bytes with a fresh ObjectMapper on every call, so each call repeats the
     * parse and returns a separate tree. For example, the bytes of {"slots":2} give an object node
     * whose slots field is 2. Null is returned both when no configuration is set and when parsing
     * throws; in the second case the stack trace is printed and the exception goes no further, so
     * callers see the same null in both cases.
     */
    public JsonNode getJobConfigurationJson() {
        if (jobConfiguration != null) {
            ObjectMapper mapper = new ObjectMapper();
            try {
                return mapper.readTree(jobConfiguration);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }


    public void setJobConfiguration(byte[] jobConfiguration) {
        this.jobConfiguration = jobConfiguration;
    }

    public PhysicalLocation getVisitJobLocation() {
        return visitJobLocation;
    }

    public void setVisitJobLocation(PhysicalLocation visitJobLocation) {
        this.visitJobLocation = visitJobLocation;
    }

    public boolean isKioskAccessible() {
        return kioskAccessible;
    }

    public void setKioskAccessible(boolean kioskAccessible) {
        this.kioskAccessible = kioskAccessible;
    }

    public CustomData getCustomData() {
        return customData;
    }

    public void setCustomData(CustomData customData) {
        this.customData = customData;
    }

    public Date getConfigModifiedDate() {
        return configModifiedDate;
    }

    public void setConfigModifiedDate(Date configModifiedDate) {
        this.configModifiedDate = configModifiedDate;
    }


}

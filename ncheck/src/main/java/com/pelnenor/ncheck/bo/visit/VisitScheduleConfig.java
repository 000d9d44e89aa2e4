/*
 * Holds visit scheduling settings in the visit_scenario_config table: public and kiosk access
 * flags, auto scheduling, slot time and occupancy, and a feedback view template string. Besides
 * normal entity loading, VisitScheduleConfigMapping lets a native query build instances directly
 * through the seven-argument constructor. The Hibernate proxy properties hibernateLazyInitializer
 * and handler are left out when Jackson serialises a lazily loaded instance.
 */
package com.pelnenor.ncheck.bo.visit;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;

@SqlResultSetMappings({
        // Columns are passed to the constructor in this exact order: id, public_accessible,
        // kiosk_accessible, auto_schedule, slot_time, slot_occupancy, feedback_view_template. The
        // constructor's parameters and a query's column aliases must change together with this
        // list. Instances built this way are not managed entities, so changes to them are not
        // saved automatically.
        @SqlResultSetMapping(
                name = "VisitScheduleConfigMapping",
                classes = @ConstructorResult(
                        targetClass = VisitScheduleConfig.class,
                        columns = {
                                @ColumnResult(name = "id", type = Long.class),
                                @ColumnResult(name = "public_accessible", type = Boolean.class),
                                @ColumnResult(name = "kiosk_accessible", type = Boolean.class),
                                @ColumnResult(name = "auto_schedule", type = Boolean.class),
                                @ColumnResult(name = "slot_time", type = Integer.class),
                                @ColumnResult(name = "slot_occupancy", type = Integer.class),
                                @ColumnResult(name = "feedback_view_template", type = String.class)
                        }
                )
        )
})
@JsonIgnoreProperties({"hibernateLazyInitializer", "handler"})
@Entity
@Table(name = "visit_scenario_config")
public class VisitScheduleConfig extends BaseTimestampEntity {
    // Target of VisitScheduleConfigMapping. Field initialisers run before this body, so every
    // declared default, the slot values included, is overwritten by what the row supplies, even
    // when that is null.
    public VisitScheduleConfig(Long id, boolean publicAccessible, boolean kioskAccessible, boolean autoSchedule, Integer slotTime, Integer slotOccupancy, String feedbackViewTemplate) {
        this.id = id;
        this.publicAccessible = publicAccessible;
        this.kioskAccessible = kioskAccessible;
        this.autoSchedule = autoSchedule;
        this.slotTime = slotTime;
        this.slotOccupancy = slotOccupancy;
        this.feedbackViewTemplate = feedbackViewTemplate;
    }

    // No-argument constructor JPA uses when loading the entity; fields keep their declared
    // defaults until the provider fills them.
    public VisitScheduleConfig() {
    }

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    private boolean publicAccessible = true;

    @Column(nullable = false)
    private boolean kioskAccessible = false;

    private boolean autoSchedule = true;

    // Unlike VisitJob's slot getters, the getters here return the stored value as is, so a null
    // from the row or the constructor reaches callers.
    private Integer slotTime = 0;
    private Integer slotOccupancy = 0;

    private String feedbackViewTemplate;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public boolean isPublicAccessible() {
        return publicAccessible;
    }

    public void setPublicAccessible(boolean publicAccessible) {
        this.publicAccessible = publicAccessible;
    }

    public boolean isKioskAccessible() {
        return kioskAccessible;
    }

    public void setKioskAccessible(boolean kioskAccessible) {
        this.kioskAccessible = kioskAccessible;
    }

    public boolean isAutoSchedule() {
        return autoSchedule;
    }

    public void setAutoSchedule(boolean autoSchedule) {
        this.autoSchedule = autoSchedule;
    }

    public Integer getSlotTime() {
        return slotTime;
    }

    public void setSlotTime(Integer slotTime) {
        this.slotTime = slotTime;
    }

    public Integer getSlotOccupancy() {
        return slotOccupancy;
    }

    public void setSlotOccupancy(Integer slotOccupancy) {
        this.slotOccupancy = slotOccupancy;
    }

    public String getFeedbackViewTemplate() {
        return feedbackViewTemplate;
    }

    public void setFeedbackViewTemplate(String feedbackViewTemplate) {
        this.feedbackViewTemplate = feedbackViewTemplate;
    }
}

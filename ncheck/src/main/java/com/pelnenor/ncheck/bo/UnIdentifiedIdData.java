/*
 * JPA entity for one identification sample captured during an unidentified event, holding the
 * event_id foreign key that the event's unIdentifiedIdData set maps by. It records the peripheral,
 * subtype, string data and enrolled flag; the raw and template byte arrays are transient and exist
 * only on the in-memory instance.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.view.IdDataSubType;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "unidentified_id_data")
public class UnIdentifiedIdData extends BaseTimestampEntity {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long dataId;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "event_id", nullable = false)
    private UnIdentifiedEventLog unIdentifiedEventlog;

    @ManyToOne
    @JoinColumn(name = "peripheral_id")
    private Peripheral peripheral;

    /**
     * Defaults to false until a caller marks the sample as enrolled.
     */
    private boolean enrolled = false;

    private String strData;

    @Enumerated(EnumType.STRING)
    @NotNull
    private IdDataSubType idDataSubType;
    
    @Transient
    private byte[] rawData;

    @Transient
    private byte[] templateData;

    public Long getDataId() {
        return dataId;
    }

    public void setDataId(Long eventIdDataId) {
        this.dataId = eventIdDataId;
    }

    public UnIdentifiedEventLog getUnIdentifiedEventlog() {
        return unIdentifiedEventlog;
    }

    public void setUnIdentifiedEventlog(UnIdentifiedEventLog unIdentifiedEventlog) {
        this.unIdentifiedEventlog = unIdentifiedEventlog;
    }

    public Peripheral getPeripheral() {
        return peripheral;
    }

    public String getStrData() {
        return strData;
    }

    public void setStrData(String strData) {
        this.strData = strData;
    }

    public void setPeripheral(Peripheral peripheral) {
        this.peripheral = peripheral;
    }

    public IdDataSubType getIdDataSubType() {
        return idDataSubType;
    }

    public void setIdDataSubType(IdDataSubType idDataSubType) {
        this.idDataSubType = idDataSubType;
    }

    /**
     * Returns the held array itself, so changes made by the caller are seen by this object.
     */
    public byte[] getRawData() {
        return rawData;
    }

    public byte[] getTemplateData() {
        return templateData;
    }

    public void setRawData(byte[] rawData) {
        this.rawData = rawData;
    }

    public void setTemplateData(byte[] templateData) {
        this.templateData = templateData;
    }

    public boolean isEnrolled() {
        return enrolled;
    }

    public void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }
}

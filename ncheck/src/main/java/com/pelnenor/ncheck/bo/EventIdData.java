/*
 * JPA entity for one identification record attached to an event log, naming the peripheral that
 * produced it and its sub-type. Only the id, the two links, the sub-type and eventIdReference are
 * persisted. The raw and template byte arrays are transient and exist only in memory, where
 * getIdentificationData wraps them in a new IdentificationData.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.IdDataSubType;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "event_id_data")
public class EventIdData implements Serializable{

	private static final long serialVersionUID = 7752368326562905079L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long dataId;

	/**
	 * Required, lazily loaded link to the owning event log, left out of JSON so serialization does
	 * not walk back into the event.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "event_id", nullable = false)
	private Eventlog eventlog;

	/**
	 * Required link, loaded with the record by the ManyToOne default.
	 */
	@ManyToOne
	@JoinColumn(name = "peripheral_id", nullable = false)
	private Peripheral peripheral;
	
	/**
	 * Stored by enum name and checked non-null by bean validation.
	 */
	@Enumerated(EnumType.STRING)
	@NotNull
	private IdDataSubType idDataSubType;
	
	private Long eventIdReference;
	
	/**
	 * Not mapped to a column, so these bytes are gone whenever the entity is reloaded from the
	 * database.
	 */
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

	public Eventlog getEventlog() {
		return eventlog;
	}

	public void setEventlog(Eventlog eventlog) {
		this.eventlog = eventlog;
	}

	public Peripheral getPeripheral() {
		return peripheral;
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

	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}
	
	public void setTemplateData(byte[] templateData) {
		this.templateData = templateData;
	}
	
	public byte[] getRawData() {
		return rawData;
	}
	
	public byte[] getTemplateData() {
		return templateData;
	}
	
	/**
	 * Builds a new IdentificationData on each call from the current arrays, either of which may be
	 * null.
	 */
	public IdentificationData getIdentificationData() {
		return new IdentificationData(rawData, templateData);
	}

	public static long getSerialVersionUID() {
		return serialVersionUID;
	}

	public Long getEventIdReference() {
		return eventIdReference;
	}

	public void setEventIdReference(Long eventIdReference) {
		this.eventIdReference = eventIdReference;
	}
	
}

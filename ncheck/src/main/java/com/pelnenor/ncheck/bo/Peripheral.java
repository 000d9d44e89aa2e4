/*
 * JPA entity for one peripheral that belongs to a device, kept in the peripheral table with
 * timestamp columns inherited from BaseTimestampEntity. Identity for equals and hashCode comes
 * from peripheralCode alone, not from the generated id, so two instances with the same code
 * compare equal even before either is saved. The owning Device link is lazy and left out of JSON.
 * The attached PeripheralConfiguration lives only in memory and is never read from or written to
 * the table.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.bo.view.IdDataSubType;

import java.io.Serializable;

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
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

@Entity
@Table(name="peripheral")
public class Peripheral extends BaseTimestampEntity implements Serializable {
	
	private static final long serialVersionUID = -4850741487784779163L;
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long peripheralId;
	
	@NotNull
	private String peripheralCode;
	private String peripheralName;
	@Enumerated(EnumType.STRING)
	@NotNull
	private IdDataSubType peripheralType;
	@Column(nullable = false)
	private boolean blocked = false;
	@Column(nullable = false)
	private boolean connected = true;
	@Column(nullable = false)
	private boolean peripheralTypeEditable = false;
	/**
	 * Boxed, unlike the other flags, and its column is not marked non-null, so a loaded row may
	 * carry null here despite the false default.
	 */
	private Boolean mirrored = false;
	private String resolution;
	@Transient
	private transient PeripheralConfiguration peripheralConfiguration;

	/**
	 * Required foreign key: saving a peripheral with no device fails on the non-null device_id
	 * column.
	 */
	@JsonIgnore
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "device_id", nullable = false)
	private Device device;
	
	/**
	 * A null or empty code hashes to -1. Changing the code changes the hash, so a peripheral
	 * already used in a HashSet or as a HashMap key can no longer be found after its code is
	 * modified.
	 */
	@Override
    public int hashCode() {
		return peripheralCode == null || peripheralCode.isEmpty() ? -1 : peripheralCode.hashCode();
	}
	
	/**
	 * Compares only peripheralCode, read through the other object's getter; ids, names and device
	 * are ignored, and the result is false whenever the other code is null.
	 */
	@Override 
    public boolean equals(Object obj) {
		if ( obj instanceof Peripheral) {
			Peripheral o = (Peripheral) obj;
			return o.getPeripheralCode() != null && o.getPeripheralCode().equals(peripheralCode);
		}

		return false;
	}

    public Long getPeripheralId() {
		return peripheralId;
	}

	public void setPeripheralId(Long peripheralId) {
		this.peripheralId = peripheralId;
	}
	
	public String getPeripheralCode() {
		return peripheralCode;
	}

	public void setPeripheralCode(String peripheralCode) {
		this.peripheralCode = peripheralCode;
	}

	public String getPeripheralName() {
		return peripheralName;
	}

	public void setPeripheralName(String peripheralName) {
		this.peripheralName = peripheralName;
	}

	public IdDataSubType getPeripheralType() {
		return peripheralType;
	}

	public void setPeripheralType(IdDataSubType peripheralType) {
		this.peripheralType = peripheralType;
	}

	public boolean isBlocked() {
		return blocked;
	}

	public void setBlocked(boolean blocked) {
		this.blocked = blocked;
	}

	public boolean isConnected() {
		return connected;
	}
	
	public boolean isPeripheralTypeEditable() {
		return peripheralTypeEditable;
	}

	public void setPeripheralTypeEditable(boolean peripheralTypeEditable) {
		this.peripheralTypeEditable = peripheralTypeEditable;
	}
	
	
	public void setConnected(boolean connected) {
		this.connected = connected;
	}
	
	public PeripheralConfiguration getPeripheralConfiguration() {
		return peripheralConfiguration;
	}

	public void setPeripheralConfiguration(PeripheralConfiguration peripheralConfiguration) {
		this.peripheralConfiguration = peripheralConfiguration;
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Boolean getMirrored() {
		return mirrored;
	}

	public void setMirrored(Boolean mirrored) {
		this.mirrored = mirrored;
	}

	public String getResolution() {
		return resolution;
	}

	public void setResolution(String resolution) {
		this.resolution = resolution;
	}
}

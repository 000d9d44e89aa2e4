/*
 * JPA entity describing how a customer's peripherals authenticate and which events they accept,
 * optionally tied to one device. The allowed events are kept as an integer bit mask.
 * setAllowedEvents also derives the deprecated events enum from that mask, so the two columns stay
 * consistent, and getAllowedEventsList decodes the mask back into EventType values through
 * BinaryUtil. External executables are loaded eagerly together with the configuration.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;
import com.pelnenor.ncheck.util.BinaryUtil;

import java.io.Serializable;
import java.util.List;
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
import javax.persistence.OneToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "peripheralconfiguration")
public class PeripheralConfiguration extends BaseTimestampEntity implements Serializable {

	private static final long serialVersionUID = 5707751974977648995L;

	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private Long peripheralConfigurationId;
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "customer_id", nullable = false)
	private Customer customer;
	@JsonIgnore
	@OneToOne
	@JoinColumn(name = "device_id")
	private Device device;
	@Enumerated(EnumType.STRING)
	@NotNull
	private AuthenticationMode authenticationMode;
	@Deprecated
	@Enumerated(EnumType.STRING)
	@NotNull
	private Events events;
	/**
	 * Bit mask in which each EventType's getBinary value marks one allowed event; write it through
	 * setAllowedEvents so the deprecated events field follows it.
	 */
	@Column(name = "allowed_events")
	private int allowedEvents;
	/**
	 * Inverse side, owned by ExternalExecutable's peripheralConfiguration field, so adding to this
	 * set alone does not write the link.
	 */
	@OneToMany(fetch = FetchType.EAGER, mappedBy = "peripheralConfiguration")
	private Set<ExternalExecutable> externalExecutables;
	private Boolean defaultConfig;
	private Boolean captureIdFirst = true;
	/**
	 * Boxed so that a null column can be loaded; getVerifyOnDuplicate turns null into false.
	 */
	private Boolean verifyOnDuplicate = false;
	
	/**
	 * The column is non-null, so this default string fills it for rows created without a name.
	 */
	@Deprecated
	@Column(name = "configuration_name", nullable=false)
	private String name = "configuration";
	
	public enum AuthenticationMode {
		IDENTIFICATION,
		VERIFICATION,
		NONE
	}
	
	@Deprecated
	public enum Events {
		ANY,
		CHECK_IN,
		CHECK_OUT,
		ACCESS
	}

	public Device getDevice() {
		return device;
	}

	public void setDevice(Device device) {
		this.device = device;
	}

	public Long getPeripheralConfigurationId() {
		return peripheralConfigurationId;
	}

	public void setPeripheralConfigurationId(Long peripheralConfigurationId) {
		this.peripheralConfigurationId = peripheralConfigurationId;
	}

	public Customer getCustomer() {
		return customer;
	}

	public void setCustomer(Customer customer) {
		this.customer = customer;
	}

	public AuthenticationMode getAuthenticationMode() {
		return authenticationMode;
	}

	public void setAuthenticationMode(AuthenticationMode authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	@Deprecated
	public Events getEvents() {
		return events;
	}
	
	public int getAllowedEvents() {
		return allowedEvents;
	}
	
	/**
	 * Returns the EventType values whose bits are set in allowedEvents, as selected by BinaryUtil
	 * over every EventType constant.
	 */
	public List<EventType> getAllowedEventsList() {
		return BinaryUtil.getSelectionFromBinarySelection(allowedEvents, EventType.values());
	}

	/**
	 * A mask equal to exactly CHECKIN's binary value maps to CHECK_IN, and exactly CHECKOUT's maps
	 * to CHECK_OUT. Anything else maps to ANY, including 0 or both bits combined. Events has no
	 * setter, so this is the only place it changes.
	 */
	public void setAllowedEvents(int allowedEvents) {
		if (allowedEvents ==  EventType.CHECKIN.getBinary()) 
			events = Events.CHECK_IN;
		else if (allowedEvents ==  EventType.CHECKOUT.getBinary())
			events = Events.CHECK_OUT;
		else 
			events = Events.ANY;
		
		this.allowedEvents = allowedEvents;
	}

	public Set<ExternalExecutable> getExternalExecutables() {
		return externalExecutables;
	}

	public void setExternalExecutables(Set<ExternalExecutable> externalExecutables) {
		this.externalExecutables = externalExecutables;
	}
	
	public Boolean getDefaultConfig() {
		return defaultConfig;
	}

	public void setDefaultConfig(Boolean defaultConfig) {
		this.defaultConfig = defaultConfig;
	}

	public Boolean getCaptureIdFirst() {
		return captureIdFirst;
	}

	public void setCaptureIdFirst(Boolean captureIdFirst) {
		this.captureIdFirst = captureIdFirst;
	}

	/**
	 * Collapses a null column value to false, so callers always get a primitive.
	 */
	public boolean getVerifyOnDuplicate() {
		return verifyOnDuplicate != null && verifyOnDuplicate;
	}

	public void setVerifyOnDuplicate(boolean verifyOnDuplicate) {
		this.verifyOnDuplicate = verifyOnDuplicate;
	}
}

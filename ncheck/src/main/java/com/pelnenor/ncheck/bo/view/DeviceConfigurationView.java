/*
 * Mutable device configuration holding an authentication mode, an allowed-events int, a set of
 * external executables and two boxed flags that start with defaults.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.ExternalExecutable;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;

import java.util.Set;

import javax.validation.constraints.NotNull;

public class DeviceConfigurationView {

	@NotNull
	private PeripheralConfiguration.AuthenticationMode authenticationMode;

	private int allowedEvents;
	
	private Set<ExternalExecutable> externalExecutables;
	
	/**
	 * captureIdFirst starts true and verifyOnDuplicate starts false, but both setters accept null,
	 * so readers must handle a null Boolean.
	 */
	private Boolean captureIdFirst = true;
	
	private Boolean verifyOnDuplicate = false;
	
	public PeripheralConfiguration.AuthenticationMode getAuthenticationMode() {
		return authenticationMode;
	}

	public void setAuthenticationMode(PeripheralConfiguration.AuthenticationMode authenticationMode) {
		this.authenticationMode = authenticationMode;
	}

	public int getAllowedEvents() {
		return allowedEvents;
	}

	public void setAllowedEvents(int allowedEvents) {
		this.allowedEvents = allowedEvents;
	}

	public Set<ExternalExecutable> getExternalExecutables() {
		return externalExecutables;
	}

	public void setExternalExecutables(Set<ExternalExecutable> externalExecutables) {
		this.externalExecutables = externalExecutables;
	}

	public Boolean getCaptureIdFirst() {
		return captureIdFirst;
	}

	public void setCaptureIdFirst(Boolean captureIdFirst) {
		this.captureIdFirst = captureIdFirst;
	}

	public Boolean getVerifyOnDuplicate() {
		return verifyOnDuplicate;
	}

	public void setVerifyOnDuplicate(Boolean verifyOnDuplicate) {
		this.verifyOnDuplicate = verifyOnDuplicate;
	}

}

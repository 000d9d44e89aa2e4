/*
 * Mutable pair of a ServiceInfo and a collection of DeviceUpdate entries, stored by reference
 * through plain setters.
 */
package com.pelnenor.ncheck.bo.view;

import java.util.Collection;

public class PingView {

	private ServiceInfo serviceInfo;
	private Collection<DeviceUpdate> deviceUpdates;

	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public Collection<DeviceUpdate> getDeviceUpdates() {
		return deviceUpdates;
	}

	public void setDeviceUpdates(Collection<DeviceUpdate> deviceUpdates) {
		this.deviceUpdates = deviceUpdates;
	}
}

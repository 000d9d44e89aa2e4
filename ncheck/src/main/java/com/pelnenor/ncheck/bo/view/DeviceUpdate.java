/*
 * Records, for one of the twelve data kinds named by DeviceUpdateKey, the time and the id of its
 * last update, all mutable through setters.
 */
package com.pelnenor.ncheck.bo.view;

import java.util.Date;

public class DeviceUpdate {
	public enum DeviceUpdateKey {
		DEFAULT_PERIPHERAL_CONFIG, DEVICE, PERSON, EVENTLOGS, SHIFT, ROSTER, ROSTER_ITEM, SETTINGS, RESTRICTED_LOCATIONS, GROUPS, GROUP_MEMBERSHIPS, LICENSE
	};

	private DeviceUpdateKey	deviceUpdateKey;

	private Date			lastUpdate;
	private long			lastUpdateId	= 0L;

	/**
	 * This is the only constructor and it needs all three values, so the argument always replaces
	 * the field's 0 initialiser; a null key or date is stored as is.
	 */
	public DeviceUpdate(DeviceUpdateKey key, Date date, long lastUpdateId) {
		deviceUpdateKey = key;
		lastUpdate = date;
		this.lastUpdateId = lastUpdateId;
	}

	public DeviceUpdateKey getDeviceUpdateKey() {
		return deviceUpdateKey;
	}

	public void setDeviceUpdateKey(DeviceUpdateKey deviceUpdateKey) {
		this.deviceUpdateKey = deviceUpdateKey;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

    public long getLastUpdateId() {
        return lastUpdateId;
    }

    public void setLastUpdateId(long lastUpdateId) {
        this.lastUpdateId = lastUpdateId;
    }

}

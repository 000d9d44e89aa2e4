/*
 * Carries a device's registration outcome as a plain mutable bean: flags for registration, face
 * availability, blocking and offline use; the customer, user and group ids; display texts and
 * device identification strings; a result dialog timeout; and collections of restricted locations,
 * settings and peripherals. Nothing is set by construction, so every field keeps its Java default
 * until a setter runs: false for the flags, 0 for the ids and the timeout, and null for the
 * strings, the mode and the collections. No setter checks its argument, and no field depends on
 * another.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.DeviceMode;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.RestrictedLocation;

import java.util.Collection;

public class DeviceRegistrationStatus {
	/**
	 * The four flags are independent, so registered can be true while userBlocked is also true,
	 * because nothing here links them.
	 */
	private boolean						registered;
	private DeviceMode					deviceMode;
	private boolean						facesAvailable;
	private boolean						userBlocked;

	/**
	 * The ids stay 0 until set, so this class alone cannot tell an unset id from a stored 0.
	 */
	private long						customerId;
	private long						userId;
	private long						groupId;

	private String						header;
	private String						subHeader;
	private String						thumpnail;

	private String						deviceCode;
	private String						devicePassword;
	private String						deviceUserName;

	/**
	 * Stored and returned as given, with no range enforced, so 0 or a negative value passes
	 * through unchanged.
	 */
	private int							resultDialogTimeout;
	
	private boolean						offlineEnabled;

	private Collection<RestrictedLocation> restrictedLocations;
	
	/**
	 * Holds DeviceSetting objects, whose equality depends only on the setting key, so a Set passed
	 * here keeps at most one value per key.
	 */
	private Collection<DeviceSetting>	deviceSettings;
	
	private Collection<Peripheral>		peripherals;

    public boolean isRegistered() {
        return registered;
    }
    
    public void setRegistered(boolean registered) {
        this.registered = registered;
    }
    
    public DeviceMode getDeviceMode() {
        return deviceMode;
    }
    
    public void setDeviceMode(DeviceMode deviceMode) {
        this.deviceMode = deviceMode;
    }

    public long getUserId() {
        return userId;
    }
    
    public void setUserId(long userId) {
        this.userId = userId;
    }
    
    public long getGroupId() {
        return groupId;
    }
    
    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public long getCustomerId() {
        return customerId;
    }
    
    public void setCustomerId(long customerId) {
        this.customerId = customerId;
    }

    public String getHeader() {
        return header;
    }
    
    public void setHeader(String header) {
        this.header = header;
    }
    
    public String getSubHeader() {
        return subHeader;
    }
    
    public void setSubHeader(String subHeader) {
        this.subHeader = subHeader;
    }

    public String getThumpnail() {
		return thumpnail;
	}

	public void setThumpnail(String thumpnail) {
		this.thumpnail = thumpnail;
	}

	public String getDevicePassword() {
        return devicePassword;
    }
    
    public void setDevicePassword(String devicePassword) {
        this.devicePassword = devicePassword;
    }
    
    public String getDeviceUserName() {
        return deviceUserName;
    }
    
    public void setDeviceUserName(String deviceUserName) {
        this.deviceUserName = deviceUserName;
    }

    public int getResultDialogTimeout() {
        return resultDialogTimeout;
    }
    
    public void setResultDialogTimeout(int resultDialogTimeout) {
        this.resultDialogTimeout = resultDialogTimeout;
    }
    
    public boolean isFacesAvailable() {
		return facesAvailable;
	}

	public void setFacesAvailable(boolean facesAvailable) {
		this.facesAvailable = facesAvailable;
	}

	public boolean isOfflineEnabled() {
		return offlineEnabled;
	}

	public void setOfflineEnabled(boolean offlineEnabled) {
		this.offlineEnabled = offlineEnabled;
	}

	public Collection<RestrictedLocation> getRestrictedLocations() {
		return restrictedLocations;
	}

	/**
	 * The collection setters keep the caller's reference and the getters return that same object,
	 * so later changes made through either side show up in this status.
	 */
	public void setRestrictedLocations(Collection<RestrictedLocation> restrictedLocations) {
		this.restrictedLocations = restrictedLocations;
	}
	
	public boolean isUserBlocked() {
		return userBlocked;
	}

	public void setUserBlocked(boolean userBlocked) {
		this.userBlocked = userBlocked;
	}

	public Collection<DeviceSetting> getDeviceSettings() {
		return deviceSettings;
	}

	public void setDeviceSettings(Collection<DeviceSetting> deviceSettings) {
		this.deviceSettings = deviceSettings;
	}

	public String getDeviceCode() {
		return deviceCode;
	}

	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	public Collection<Peripheral> getPeripherals() {
		return peripherals;
	}

	public void setPeripherals(Collection<Peripheral> peripherals) {
		this.peripherals = peripherals;
	}
}

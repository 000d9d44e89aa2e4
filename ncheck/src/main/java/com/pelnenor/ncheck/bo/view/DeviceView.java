/*
 * Collects what is shown about one device into a single object. DeviceView has settable slots for
 * a device snapshot, credentials, a thumbnail, a location, the last event, settings and updates.
 * Its nested classes turn domain entities into snapshots that are fixed at construction.
 * DeviceContent is built from a Device plus an optional PeripheralConfiguration and Customer, and
 * it builds the PersonDTO, UserGroupView and CustomerContent views from the assigned user, the
 * assigned group and the customer. The outer setters only assign and check nothing, so they can be
 * called in any order.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Application;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Device;
import com.pelnenor.ncheck.bo.DeviceMode;
import com.pelnenor.ncheck.bo.DeviceStatus;
import com.pelnenor.ncheck.bo.EventOrigin;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Peripheral;
import com.pelnenor.ncheck.bo.PeripheralConfiguration;
import com.pelnenor.ncheck.bo.PhysicalLocation;
import com.pelnenor.ncheck.bo.UserGroup;

import java.util.Collection;
import java.util.Date;

/**
 * Mutable aggregate built through setters. Every field stays null until set, and the getters
 * return the stored references, including the thumbnail array.
 */
public class DeviceView {
	/**
	 * Nothing links this snapshot to the other fields of the view. For example,
	 * device.getDefaultConfiguration() and defaultPeripheralConfiguration are set separately and
	 * may differ.
	 */
	private DeviceContent					device;
	/**
	 * The credentials are set independently of device, and nothing here checks them against the
	 * DeviceContent.
	 */
	private String							deviceUsername;
	private String							devicePassword;
	private byte[]							thumbnail;
	private ServiceInfo						serviceInfo;
	private PhysicalLocation deviceLocation;
	/**
	 * Uses the same EventType enum as EventlogView.eventType, but nothing here makes it match
	 * lastEventlog's type.
	 */
	private EventType personCurrentStatus;
	/**
	 * An EventlogView can only come from its single constructor, which copies an Eventlog.
	 */
	private EventlogView lastEventlog;
	
	/**
	 * This is separate from DeviceContent.defaultConfiguration, which is fixed when that snapshot
	 * is built. Setting one does not change the other.
	 */
	private PeripheralConfiguration			defaultPeripheralConfiguration;
	/**
	 * The collection is stored exactly as passed, and no setter turns null into an empty
	 * collection, so null and empty stay distinct.
	 */
	private Collection<RestrictedLocationView> restrictedLocation;
	/**
	 * DeviceSetting equality is by key only, so putting these into a Set keeps one value per key.
	 */
	private Collection<DeviceSetting>		deviceSettings;
	/**
	 * As with restrictedLocation, this class does no copying, filtering or ordering of the
	 * updates.
	 */
	private Collection<DeviceUpdate>		deviceUpdates;

	public DeviceContent getDevice() {
		return device;
	}

	public void setDevice(DeviceContent device) {
		this.device = device;
	}

	public String getDeviceUsername() {
		return deviceUsername;
	}

	public void setDeviceUsername(String deviceUsername) {
		this.deviceUsername = deviceUsername;
	}

	public String getDevicePassword() {
		return devicePassword;
	}

	public void setDevicePassword(String devicePassword) {
		this.devicePassword = devicePassword;
	}

	public byte[] getThumbnail() {
		return thumbnail;
	}

	public void setThumbnail(byte[] thumbnail) {
		this.thumbnail = thumbnail;
	}

	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public Collection<RestrictedLocationView> getRestrictedLocation() {
		return restrictedLocation;
	}

	public void setRestrictedLocation(Collection<RestrictedLocationView> restrictedLocation) {
		this.restrictedLocation = restrictedLocation;
	}

	public Collection<DeviceSetting> getDeviceSettings() {
		return deviceSettings;
	}

	public void setDeviceSettings(Collection<DeviceSetting> deviceSettings) {
		this.deviceSettings = deviceSettings;
	}

	public PeripheralConfiguration getDefaultPeripheralConfiguration() {
		return defaultPeripheralConfiguration;
	}

	public void setDefaultPeripheralConfiguration(PeripheralConfiguration defaultPeripheralConfiguration) {
		this.defaultPeripheralConfiguration = defaultPeripheralConfiguration;
	}

	public Collection<DeviceUpdate> getDeviceUpdates() {
		return deviceUpdates;
	}

	public void setDeviceUpdates(Collection<DeviceUpdate> deviceUpdates) {
		this.deviceUpdates = deviceUpdates;
	}

	public EventType getPersonCurrentStatus() {
		return personCurrentStatus;
	}

	public void setPersonCurrentStatus(EventType personCurrentStatus) {
		this.personCurrentStatus = personCurrentStatus;
	}



	public PhysicalLocation getDeviceLocation() {
		return deviceLocation;
	}

	public void setDeviceLocation(PhysicalLocation deviceLocation) {
		this.deviceLocation = deviceLocation;
	}

	public EventlogView getLastEventlog() {
		return lastEventlog;
	}

	public void setLastEventlog(EventlogView lastEventlog) {
		this.lastEventlog = lastEventlog;
	}


	/**
	 * Read-only view taken from a Device when constructed. Later reassignments on that Device do
	 * not reach these final fields.
	 */
	public static class DeviceContent {
		private final Long						deviceId;
		private final String					deviceCode;
		private final String					description;
		private final String					hardwareId;
		private final String					networkid;
		private final String					operatingSystem;
		private final String					osVersion;
		private final String					appVersion;
		private final boolean					registered;
		private Device.ThirdParty thirdpartyAccess;
		private final boolean					blocked;
		private final Application				application;
		private final CustomerContent			customer;
		private final PersonDTO					assignedUser;
		private final UserGroupView				assignedGroup;
		private final Date						createdAt;
		private final Date						modifiedAt;
		private final String 					lastModifiedTime;
		private final DeviceStatus 				status;
		private final Collection<Peripheral>	peripherals;
		private final PeripheralConfiguration	defaultConfiguration;
		private final DeviceMode deviceMode;
		private final Date  lastAccess;
		private final Date  lastUpdated;

		/**
		 * device must be non-null, since every field reads from it. peripheralConfiguration and
		 * customer may be null.
		 */
		public DeviceContent(Device device, PeripheralConfiguration peripheralConfiguration, Customer customer) {
			// Scalar values are read straight from the device getters, so any null they return is
			// kept as null.
			deviceId = device.getDeviceId();
			deviceCode = device.getDeviceCode();
			description = device.getDescription();
			hardwareId = device.getHardwareId();
			networkid = device.getNetworkid();
			appVersion = device.getAppVersion();
			operatingSystem = device.getOperatingSystem();
			osVersion = device.getOsVersion();
			// The Date references are stored as returned, and no copy is made here.
			createdAt = device.getCreatedAt();
			modifiedAt = device.getModifiedAt();
			// Both values are fixed here whatever the device holds: lastModifiedTime is always
			// null and status is always ENABLED.
			lastModifiedTime = null;
			status = DeviceStatus.ENABLED;
			// blocked and registered are primitive booleans, so each holds a plain true or false.
			blocked = device.isBlocked();
			// A device with no application is shown as BIO_ATTENDANCE.
			application = device.getApplication() == null ? Application.BIO_ATTENDANCE : device.getApplication();
			// Each nested view is built only when its source is non-null; otherwise the field is
			// null.
			this.customer = customer != null ? new CustomerContent(customer) : null;
			this.assignedUser = device.getAssignedUser() != null ? new PersonDTO(device.getAssignedUser()) : null;
			this.assignedGroup = device.getAssignedGroup() != null ? new UserGroupView(device.getAssignedGroup()) : null;
			// The peripheral collection is kept as the reference the device returned, and no copy
			// is made here.
			peripherals = device.getPeripherals();
			// This comes from the constructor argument, not from the device, and stays null when
			// the caller passes null.
			this.defaultConfiguration = peripheralConfiguration;
			this.registered = device.isRegistered();
			// thirdpartyAccess is the only non-final field in DeviceContent, yet only this
			// constructor assigns it, and there is no setter.
			this.thirdpartyAccess = device.getThirdpartyAccess();
			// A registered device with an assigned user gets USER. A registered device without one
			// gets GROUP, even when assignedGroup is null. An unregistered device gets null. This
			// reads the registered and assignedUser fields, so both must be assigned above.
			if (registered)
				this.deviceMode = this.assignedUser != null ? DeviceMode.USER : DeviceMode.GROUP;
			else
				this.deviceMode = null;
			// lastAccess and lastUpdated are read last, and nothing above depends on them.
			this.lastAccess = device.getLastAccess();
			this.lastUpdated = device.getLastUpdated();
		}

		public Device.ThirdParty getThirdpartyAccess() {
			return thirdpartyAccess;
		}

		public DeviceMode getDeviceMode() {
			return deviceMode;
		}
		
		

		public Long getDeviceId() {
			return deviceId;
		}

		public String getDeviceCode() {
			return deviceCode;
		}

		public String getDescription() {
			return description;
		}

		public String getHardwareId() {
			return hardwareId;
		}

		public String getNetworkid() {
			return networkid;
		}

		public String getOperatingSystem() {
			return operatingSystem;
		}

		public String getOsVersion() {
			return osVersion;
		}

		public String getAppVersion() {
			return appVersion;
		}

		public Date getCreatedAt() {
			return createdAt;
		}

		public Date getModifiedAt() {
			return modifiedAt;
		}

		public boolean isBlocked() {
			return blocked;
		}

		public boolean isRegistered() {
			return registered;
		}

		public String getLastModifiedTime() {
			return lastModifiedTime;
		}

		public DeviceStatus getStatus() {
			return status;
		}

		/**
		 * Never null, because the constructor substitutes BIO_ATTENDANCE whenever the device
		 * returns null.
		 */
		public Application getApplication() {
			return application;
		}

		public CustomerContent getCustomer() {
			return customer;
		}

		public PersonDTO getAssignedUser() {
			return assignedUser;
		}

		public UserGroupView getAssignedGroup() {
			return assignedGroup;
		}

		public Collection<Peripheral> getPeripherals() {
			return peripherals;
		}

		public PeripheralConfiguration getDefaultConfiguration() {
			return defaultConfiguration;
		}

		public Date getLastAccess() {
			return lastAccess;
		}

		public Date getLastUpdated() {
			return lastUpdated;
		}
		
	}

	/**
	 * View of a UserGroup; group must be non-null. deletedDate is carried over, so a deleted group
	 * still yields a view that holds its deletion date.
	 */
	public static class UserGroupView {

		private final Long				groupId;
		private final String			description;
		private final String			groupCode;
		private final Date				deletedDate;

		/**
		 * Copies four values and keeps no reference to the UserGroup. deletedDate holds the same
		 * Date object the group returned.
		 */
		public UserGroupView(UserGroup group) {
			groupId = group.getGroupId();
			description = group.getDescription();
			groupCode = group.getGroupCode();
			deletedDate = group.getDeletedDate();
		}

		public Long getGroupId() {
			return groupId;
		}

		public String getDescription() {
			return description;
		}

		public String getGroupCode() {
			return groupCode;
		}

		public Date getDeletedDate() {
			return deletedDate;
		}

	}

	/**
	 * View of an Eventlog; eventlog must be non-null. The Long, Integer and String fields keep any
	 * nulls from the source. isOtEnabled and isLimitOT are primitives and can never be null.
	 */
	public static class EventlogView {
		private final Long						eventId;
		private final EventOrigin				eventOrigin;
		private final Date						eventTimeLocal;
		private final Date						eventTime;
		private final Long						eventTimeZone;
		private final Date						serverTime;
		private final EventType					eventType;
		private final Date						shiftStart;
		private final Long						shiftSpanSeconds;
		private final Long						workHours;
		private final boolean					isOtEnabled;
		private final Date						otStart;
		private final Long						otSpanSeconds;
		private final boolean					isLimitOT;
		private final Long						maxOT;

		private final String					latitude;
		private final String					longitude;
		private final String					address;
		private final String					description;

		private final Integer					faceMaskConfidence;
		private final String					sensorData;

		/**
		 * Every value is read once, here, and the view keeps no reference to the eventlog. Later
		 * changes to the eventlog's fields are not seen, though the Date objects are stored as
		 * returned.
		 */
		public EventlogView(Eventlog eventlog) {
			eventId = eventlog.getEventId();
			eventOrigin = eventlog.getEventOrigin();
			eventTimeLocal = eventlog.getEventTimeLocal();
			eventTime = eventlog.getEventTime();
			eventTimeZone = eventlog.getEventTimeZone();
			serverTime = eventlog.getServerTime();
			eventType = eventlog.getEventType();
			shiftStart = eventlog.getShiftStart();
			shiftSpanSeconds = eventlog.getShiftSpanSeconds();
			workHours = eventlog.getWorkHours();
			isOtEnabled = eventlog.isOtEnabled();
			// otStart and otSpanSeconds are copied whatever isOtEnabled holds. The view does not
			// clear them when overtime is disabled.
			otStart = eventlog.getOtStart();
			otSpanSeconds = eventlog.getOtSpanSeconds();
			isLimitOT = eventlog.isLimitOT();
			// maxOT is copied even when isLimitOT is false. Neither value is checked against the
			// other.
			maxOT = eventlog.getMaxOT();

			// The coordinates stay Strings exactly as the eventlog holds them, and no numeric
			// parsing or range check happens here.
			latitude = eventlog.getLatitude();
			longitude = eventlog.getLongitude();
			address = eventlog.getAddress();
			description = eventlog.getDescription();

			faceMaskConfidence = eventlog.getFaceMaskConfidence();
			// sensorData is carried as an opaque String, and this class neither parses nor
			// validates it.
			sensorData = eventlog.getSensorData();
		}

		public Long getEventId() {
			return eventId;
		}

		public EventOrigin getEventOrigin() {
			return eventOrigin;
		}

		public Date getEventTimeLocal() {
			return eventTimeLocal;
		}

		public Date getEventTime() {
			return eventTime;
		}

		public Long getEventTimeZone() {
			return eventTimeZone;
		}

		public Date getServerTime() {
			return serverTime;
		}

		public EventType getEventType() {
			return eventType;
		}

		public Date getShiftStart() {
			return shiftStart;
		}

		public Long getShiftSpanSeconds() {
			return shiftSpanSeconds;
		}

		public Long getWorkHours() {
			return workHours;
		}

		public boolean isOtEnabled() {
			return isOtEnabled;
		}

		public Date getOtStart() {
			return otStart;
		}

		public Long getOtSpanSeconds() {
			return otSpanSeconds;
		}

		public boolean isLimitOT() {
			return isLimitOT;
		}

		/**
		 * Returns the copied maxOT. A caller should consult isLimitOT to decide whether it
		 * applies.
		 */
		public Long getMaxOT() {
			return maxOT;
		}

		public String getLatitude() {
			return latitude;
		}

		public String getLongitude() {
			return longitude;
		}

		public String getAddress() {
			return address;
		}

		public String getDescription() {
			return description;
		}

		public Integer getFaceMaskConfidence() {
			return faceMaskConfidence;
		}

		public String getSensorData() {
			return sensorData;
		}

	}
}

package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.Device;

/**
 * This view class contains the result of a device registration: the device together with the
 * username and the plain password of its login. Username and password are null when the
 * registration did not take place.
 */
public class RegisterDeviceView {

	private final Device device;
	private final String username;
	private final String password;

	public RegisterDeviceView(Device device, String username, String password) {
		this.device = device;
		this.username = username;
		this.password = password;
	}

	public Device getDevice() {
		return device;
	}

	public String getUsername() {
		return username;
	}

	public String getPassword() {
		return password;
	}

}

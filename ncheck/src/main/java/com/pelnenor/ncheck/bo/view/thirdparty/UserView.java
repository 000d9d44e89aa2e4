package com.pelnenor.ncheck.bo.view.thirdparty;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * This view class contains a person as third-party clients read and write it: employee code,
 * names, email, status (0 for blocked, 1 for active) and the optional login name and password.
 */
public class UserView {

	public static final int STATUS_BLOCKED = 0;
	public static final int STATUS_ACTIVE = 1;

	private String employeeCode;
	private String firstName;
	private String lastName;
	private String email;
	private int status = STATUS_ACTIVE;
	private String loginName;
	/**
	 * Accepted from requests only; never written to a response.
	 */
	@JsonProperty(access = JsonProperty.Access.WRITE_ONLY)
	private String password;

	/**
	 * Empty constructor for deserialization
	 */
	public UserView() {
		super();
	}

	public UserView(String employeeCode, String firstName, String lastName, String email, boolean blocked,
			String loginName, String password) {
		this.employeeCode = employeeCode;
		this.firstName = firstName;
		this.lastName = lastName;
		this.email = email;
		this.status = blocked ? STATUS_BLOCKED : STATUS_ACTIVE;
		this.loginName = loginName;
		this.password = password;
	}

	public String getEmployeeCode() {
		return employeeCode;
	}

	public void setEmployeeCode(String employeeCode) {
		this.employeeCode = employeeCode;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getLoginName() {
		return loginName;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

}

package com.pelnenor.ncheck.bo.util;

/**
 * Form data of a password reset request: the email address of the account and the response of
 * the captcha the user solved (not used in the standalone deployment). The captcha form field is
 * bound as "gRecaptchaResponse".
 */
public class ResetPasswordRequest {

	private String email;
	private String gRecaptchaResponse;

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getgRecaptchaResponse() {
		return gRecaptchaResponse;
	}

	public void setgRecaptchaResponse(String gRecaptchaResponse) {
		this.gRecaptchaResponse = gRecaptchaResponse;
	}

}

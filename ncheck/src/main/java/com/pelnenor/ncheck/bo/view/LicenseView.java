package com.pelnenor.ncheck.bo.view;

import java.util.Date;

/**
 * This view class contains the licence handed to a device: the licence file content and its
 * expiry date.
 */
public class LicenseView {

	private String file;
	private Date expireDate;

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public Date getExpireDate() {
		return expireDate;
	}

	public void setExpireDate(Date expireDate) {
		this.expireDate = expireDate;
	}

}

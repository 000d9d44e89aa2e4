/*
 * Groups one ClientApp per client edition across Windows, Android and iOS in standard, lite and
 * visitor variants, as a plain bean with one getter and setter per slot. No field has a default,
 * so any edition that is not set reads as null and callers must check for that.
 */
package com.pelnenor.ncheck.util.web;

public class AppUrls {

	private ClientApp windowsStd;
	private ClientApp windowsLite;
	private ClientApp androidStd;
	private ClientApp androidLite;
	/**
	 * The only iOS slot, because the class has no standard or visitor variant for iOS.
	 */
	private ClientApp iosLite;
	private ClientApp windowsVisitor;
	private ClientApp androidVisitor;

	public ClientApp getWindowsStd() {
		return windowsStd;
	}

	public void setWindowsStd(ClientApp windowsStd) {
		this.windowsStd = windowsStd;
	}

	public ClientApp getWindowsLite() {
		return windowsLite;
	}

	public void setWindowsLite(ClientApp windowsLite) {
		this.windowsLite = windowsLite;
	}

	public ClientApp getAndroidStd() {
		return androidStd;
	}

	public void setAndroidStd(ClientApp androidStd) {
		this.androidStd = androidStd;
	}

	public ClientApp getAndroidLite() {
		return androidLite;
	}

	public void setAndroidLite(ClientApp androidLite) {
		this.androidLite = androidLite;
	}

	public ClientApp getIosLite() {
		return iosLite;
	}

	public void setIosLite(ClientApp iosLite) {
		this.iosLite = iosLite;
	}

	public ClientApp getWindowsVisitor() {
		return windowsVisitor;
	}

	public void setWindowsVisitor(ClientApp windowsVisitor) {
		this.windowsVisitor = windowsVisitor;
	}

	public ClientApp getAndroidVisitor() {
		return androidVisitor;
	}

	public void setAndroidVisitor(ClientApp androidVisitor) {
		this.androidVisitor = androidVisitor;
	}

}

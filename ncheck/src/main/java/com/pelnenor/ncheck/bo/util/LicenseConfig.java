/*
 * JAXB-mapped bean for a LicenseConfig XML element. Each getter carries an @XmlElement naming its
 * child element, so marshalling and unmarshalling go through the getter and setter pairs rather
 * than the fields. Values are stored exactly as given, with no parsing or validation in this
 * class.
 */
package com.pelnenor.ncheck.bo.util;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement(name = "LicenseConfig")
public class LicenseConfig {
    private String licenseMode;
    /**
     * Boxed Boolean, so a missing CloudLicense element leaves this null instead of false.
     */
    private Boolean cloudLicense;
    private String proxyServer;
    private String proxyPort;
    private String cloudLicenseExpiration;
    /**
     * Primitive int, so a missing CameraCount element leaves it at 0.
     */
    private int cameraCount;

    @XmlElement(name = "LicenseMode")
    public String getLicenseMode() {
        return licenseMode;
    }

    public void setLicenseMode(String licenseMode) {
        this.licenseMode = licenseMode;
    }

    @XmlElement(name = "CloudLicense")
    public Boolean getCloudLicense() {
        return cloudLicense;
    }

    public void setCloudLicense(Boolean cloudLicense) {
        this.cloudLicense = cloudLicense;
    }

    @XmlElement(name = "ProxyServer")
    public String getProxyServer() {
        return proxyServer;
    }

    public void setProxyServer(String proxyServer) {
        this.proxyServer = proxyServer;
    }

    /**
     * The port is kept as text, so any numeric use needs a conversion outside this class.
     */
    @XmlElement(name = "ProxyPort")
    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    /**
     * The expiration is kept as a plain string; no date format is applied here.
     */
    @XmlElement(name = "CloudLicenseExpiration")
    public String getCloudLicenseExpiration() {
        return cloudLicenseExpiration;
    }

    public void setCloudLicenseExpiration(String cloudLicenseExpiration) {
        this.cloudLicenseExpiration = cloudLicenseExpiration;
    }

    @XmlElement(name = "CameraCount")
    public int getCameraCount() {
        return cameraCount;
    }

    public void setCameraCount(int cameraCount) {
        this.cameraCount = cameraCount;
    }
}

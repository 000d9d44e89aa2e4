package com.pelnenor.ncheck.service.util;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Reply body of the dynamic license service: the status of the operation, and for a generated
 * license its id on the service and the license file content. Any field the service leaves out
 * stays null.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Response {

    private String status;
    private Long licenseId;
    private String file;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public Long getLicenseId() {
        return licenseId;
    }

    public void setLicenseId(Long licenseId) {
        this.licenseId = licenseId;
    }

    public String getFile() {
        return file;
    }

    public void setFile(String file) {
        this.file = file;
    }

}

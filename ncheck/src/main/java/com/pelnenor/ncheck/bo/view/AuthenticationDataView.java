/*
 * Read-only snapshot of an AuthenticationData record. The constructor copies six values once, so
 * later setter calls on the source do not show here. A null source throws NullPointerException at
 * the first getter call inside the constructor.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.AuthenticationData;
import com.pelnenor.ncheck.bo.BiometricType;

public class AuthenticationDataView {
    private final Long dataId;

    private final String systemId;

    private final BiometricType modality;

    private final AuthenticationDataStatus status;

    private final String strData;
    /**
     * Boxed Integer copied from the source, so it stays null when the record has no quality value.
     */
    private final Integer templateQuality;

    public AuthenticationDataView(AuthenticationData authenticationData) {
        this.dataId = authenticationData.getDataId();
        this.systemId = authenticationData.getSystemId();
        this.modality = authenticationData.getModality();
        this.status = authenticationData.getStatus();
        this.strData = authenticationData.getStrData();
        this.templateQuality = authenticationData.getTemplateQuality();
    }

    public Long getDataId() {
        return dataId;
    }

    public String getSystemId() {
        return systemId;
    }

    public BiometricType getModality() {
        return modality;
    }

    public AuthenticationDataStatus getStatus() {
        return status;
    }

    public String getStrData() {
        return strData;
    }

    public Integer getTemplateQuality() {
        return templateQuality;
    }
}

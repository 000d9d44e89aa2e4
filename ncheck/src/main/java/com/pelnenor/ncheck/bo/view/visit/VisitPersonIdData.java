/*
 * Holds identity data as Base64 text with its subtype and exposes the decoded bytes.
 */
package com.pelnenor.ncheck.bo.view.visit;

import com.pelnenor.ncheck.bo.view.IdDataSubType;

import java.util.Base64;

public class VisitPersonIdData {

    private String rawData;
    private IdDataSubType dataType;

    /**
     * Decodes on each call and returns null when rawData is null. The basic decoder throws
     * IllegalArgumentException on text that is not valid Base64.
     */
    public byte[] getByteRawData() {
        if (rawData != null) {
            return Base64.getDecoder().decode(rawData);
        }
        return null;
    }

    public String getRawData() {
        return rawData;
    }

    public void setRawData(String rawData) {
        this.rawData = rawData;
    }

    public IdDataSubType getDataType() {
        return dataType;
    }

    public void setDataType(IdDataSubType dataType) {
        this.dataType = dataType;
    }

}

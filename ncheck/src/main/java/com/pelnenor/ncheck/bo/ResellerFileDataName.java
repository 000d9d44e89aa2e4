/*
 * Pairs each of two reseller file entries with a fixed lowercase name string that getFileName
 * returns.
 */
package com.pelnenor.ncheck.bo;

public enum ResellerFileDataName {

    THUMBNAIL("thumbnail"),
    FOOTER_THUMBNAIL("footer_thumbnail");

    private String fileName;

    ResellerFileDataName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

}

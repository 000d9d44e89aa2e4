/*
 * Read-only pairing of a License with its device count, fixed at construction.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.License;

public class LicenseStatusView {

    private final License license;
    private final int count;


    public LicenseStatusView(License license) {
        this.license = license;
        // The size is read once here, so devices added to the license later are not counted, and a
        // null license throws NullPointerException.
        this.count = license.getLicenseDevices().size();
    }

    public License getLicense() {
        return license;
    }

    public int getCount() {
        return count;
    }
}

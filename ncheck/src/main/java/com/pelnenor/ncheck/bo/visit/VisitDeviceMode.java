/*
 * Two modes a visit device can run in: access control or attendant.
 */
package com.pelnenor.ncheck.bo.visit;

public enum VisitDeviceMode {
    ACCESS_CONTROL, ATTENDANT
}

/*
 * Lists where a location came from: none, GPS or predefined.
 */
package com.pelnenor.ncheck.bo;

public enum LocationSource {
    NOT_AVAILABLE,
    GPS,
    PREDEFINED
}

/*
 * Modalities an AuthenticationData item can have, stored by constant name.
 */
package com.pelnenor.ncheck.bo;

public enum BiometricType {
    
    face,
    finger,
    iris,
    secret
}

/*
 * Kinds of ActionToken, stored by name in its actionTokenType column.
 */
package com.pelnenor.ncheck.bo;

public enum ActionTokenType {

    USER_DEVICE_REGISTRATION, GROUP_DEVICE_REGISTRATION
}

package com.pelnenor.ncheck.bo;

/**
 * This enum maintains the current status of a device.
 */
public enum DeviceStatus {
    /**
     * Device.status stores the ordinal, so keep this order.
     */
    ENABLED,
    DISABLED
}

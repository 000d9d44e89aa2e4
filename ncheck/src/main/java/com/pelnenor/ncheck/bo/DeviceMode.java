package com.pelnenor.ncheck.bo;

/**
 * Mode of enrollment for the attendance device. <br/>
 * <ul>
 * <li>{@link #USER}</li>
 * <li>{@link #GROUP}</li>
 * </ul>
 */
public enum DeviceMode {

    /**
     * Not persisted here; Device.getDeviceMode derives it.
     */
    USER,
    GROUP;
}

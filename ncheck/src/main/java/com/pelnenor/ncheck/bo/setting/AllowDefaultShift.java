package com.pelnenor.ncheck.bo.setting;

/**
 *Enum to handle shift of user
 */
public enum AllowDefaultShift {
    /**
     * Stored by name in DEFAULT_WITH_OTHER_SHIFTS, whose default is ALLOW_WHEN_SHIFT.
     */
    DONT_ALLOW (),//Doesn't allow DEFAULT shift, when the user has a valid shift
    ALLOW_WHEN_NO_SHIFT (),//Allow DEFAULT shift, when it is not possible to find a shift
    ALLOW_WHEN_SHIFT ()   //Allow DEFAULT shift, even when the user has a shift
}

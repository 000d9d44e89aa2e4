package com.pelnenor.ncheck.bo.setting;

/**
 * Type of visitor pass generate
 */
public enum VisitorPassGenerate {
    /**
     * Stored by name in VISITOR_PASS_GENERATE, default DISABLED. That key is in the
     * device-overridable set.
     */
    DISABLED,               //disable generating such reference number, but user can enter manually if required
    MANUAL,                 //calculate by pressing button on visit
    AUTOMATIC                //calculate every time when visit is created
}

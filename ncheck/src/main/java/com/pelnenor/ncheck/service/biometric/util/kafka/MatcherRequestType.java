/*
 * Gathers the string codes for matcher request kinds as public constants; the private constructor
 * means the class is never instantiated and only the constants are used.
 */
package com.pelnenor.ncheck.service.biometric.util.kafka;

public class MatcherRequestType {

    private MatcherRequestType(){
    }
    public static final String ENROLL = "enroll";
    public static final String ENROLL_WITHOUT_DUPLICATE_CHECK = "enroll-ndc";
    public static final String DELETE = "delete";
    public static final String DELETE_INSTANCE = "delete-instance";
    public static final String MATCHING = "matching";
    public static final String GROUP_MATCHING = "group-matching";
}

/*
 * Result codes for biometric operations, from OK through matching, enrollment and engine failures
 * to image quality problems. Two fixed EnumSets group the extraction codes and the matcher codes.
 * mapExtractionErrors turns an extraction code into an UnIdentifiedEventLog error event type and
 * throws for any other code.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.UnIdentifiedEventLog.ErrorEventType;

import java.util.EnumSet;
import java.util.Set;

public enum AuthenticationError {

    OK,
    NO_MATCHING,
    DUPLICATE_FOUND,

    VERIFICATION_ERROR,
    IDENTIFICATION_ERROR,
    ENROLLMENT_ERROR,
    DELETE_ERROR,
    NOT_ALLOWED,
    USER_NOT_FOUND,
    MULTIPLE_MATCHES_FOUND,
    BIOMETRIC_TYPE_NOT_SUPPORTED,
    PENDING_DELETION,
    PENDING_ENROLLMENT,
    ACTIVATION_ERROR,
    INITIALIZING_ERROR,
    BIOMETRIC_MATCHER_ERROR,
    EXTRACTION_ERROR,
    SPOOF_DETECTED,
    OBJECT_NOT_FOUND,
    BAD_OBJECT,
    BAD_DYNAMIC_RANGE,
    BAD_EXPOSURE,
    BAD_SHARPNESS,
    TOO_NOISY,
    BAD_CONTRAST,
    BAD_LIGHTING,
    OCCLUSION,
    MASK_DETECTED,
    BAD_POSE,
    ;
    
    /**
     * Thirteen members. This set decides which codes mapExtractionErrors accepts, so a new image
     * quality code must be added here as well as to its switch, or it will throw.
     */
    public static final Set<AuthenticationError> EXTRACTION_ERRORS = 
            EnumSet.of(EXTRACTION_ERROR,
                       SPOOF_DETECTED,

                       OBJECT_NOT_FOUND,
                       BAD_OBJECT,

                       BAD_DYNAMIC_RANGE,
                       BAD_EXPOSURE,
                       BAD_SHARPNESS,
                       TOO_NOISY,
                       BAD_CONTRAST,
                       BAD_LIGHTING,
                       OCCLUSION,
                       MASK_DETECTED,
                       BAD_POSE);

    /**
     * Three codes for activation, initialization and matcher failures, kept apart from the
     * extraction codes.
     */
    public static final Set<AuthenticationError> MATCHER_ERRORS =
            EnumSet.of(ACTIVATION_ERROR,
                       INITIALIZING_ERROR,
                       BIOMETRIC_MATCHER_ERROR);

    /**
     * Membership is checked first. Codes outside EXTRACTION_ERRORS, such as OK or NO_MATCHING,
     * throw UnsupportedOperationException with the code in the message.
     */
    public com.pelnenor.ncheck.bo.UnIdentifiedEventLog.ErrorEventType mapExtractionErrors() throws UnsupportedOperationException {
        if (EXTRACTION_ERRORS.contains(this)) {
            // Each case returns the ErrorEventType of the same name, e.g. TOO_NOISY gives
            // ErrorEventType.TOO_NOISY.
            switch (this) {
                case SPOOF_DETECTED:
                    return ErrorEventType.SPOOF_DETECTED;
                case BAD_OBJECT:
                    return ErrorEventType.BAD_OBJECT;
                case BAD_DYNAMIC_RANGE:
                    return ErrorEventType.BAD_DYNAMIC_RANGE;
                case BAD_EXPOSURE:
                    return ErrorEventType.BAD_EXPOSURE;
                case BAD_SHARPNESS:
                    return ErrorEventType.BAD_SHARPNESS;
                case TOO_NOISY:
                    return ErrorEventType.TOO_NOISY;
                case BAD_CONTRAST:
                    return ErrorEventType.BAD_CONTRAST;
                case BAD_LIGHTING:
                    return ErrorEventType.BAD_LIGHTING;
                case OCCLUSION:
                    return ErrorEventType.OCCLUSION;
                case BAD_POSE:
                    return ErrorEventType.BAD_POSE;
                case MASK_DETECTED:
                    return ErrorEventType.MASK_DETECTED;
                // Reached only by the two set members with no case of their own, EXTRACTION_ERROR
                // and OBJECT_NOT_FOUND, which both map to FAILED_TO_EXTRACT.
                default:
                    return ErrorEventType.FAILED_TO_EXTRACT;
            }
        } else {
            throw new UnsupportedOperationException("Enum is not mapped to extraction error: " + this);
        }
    }

}

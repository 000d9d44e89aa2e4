package com.pelnenor.ncheck.bo.setting;

import com.pelnenor.ncheck.bo.visit.VisitDeviceMode;
import com.pelnenor.ncheck.util.DateUtil;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Enum to define the possible settings
 */
public enum SettingsKey {
    /**
     * Every default is a string. Booleans come from String.valueOf as "true"/"false", enum
     * defaults from name(), and numbers as decimal text. Parsers must accept exactly these forms.
     */
    DEFAULT_TIMEZONE("0"),
    DAY_START_TIME("0"),
    /**
     * Holds the Calendar day constant as text, so Monday is "2", not "1" or "MONDAY".
     */
    WEEK_START_DAY(String.valueOf(Calendar.MONDAY)),
    MONTH_START_DATE("1"),
    DATE_FORMAT("yyyy-MM-dd"),
    TIME_FORMAT("HH:mm:ss"),

    DUPLICATE_EVENT_TIMEOUT("3"), // in seconds
    GROUP_TOKEN_REGISTRATION_ATTEMPTS("1"),
    USER_TOKEN_REGISTRATION_ATTEMPTS("1"),
    LOG_UNIDENTIFIED_IMAGES(String.valueOf(true)),
    UNIDENTIFIED_LOG_COUNT(String.valueOf(-1)), //INFO: -1 means infinity

    EVENTLOG_IMAGE_SIZE(EventlogThumbnailSize.MEDIUM.name()),
    KIOSK_MODE_ENABLED(String.valueOf(false)),
    KIOSK_MODE_EXIT_CODE(""), // used to close Kiosk mode
    @Deprecated
    KIOSK_MODE_URL(""), // used to set URL in KIOSK mode, deprecated
    KIOSK_CONFIG(""), // used for KIOSK mode configuration data

    DEFAULT_WITH_OTHER_SHIFTS(AllowDefaultShift.ALLOW_WHEN_SHIFT.name()),
    ENABLE_MAX_BREAK_TIME(String.valueOf(false)),
    MAX_BREAK_TIME("24"),
    /**
     * Seconds since midnight: 0 is 00:00:00.
     */
    SHIFT_START_TIME(String.valueOf(0)), //00:00:00
    AUTO_CHECKOUT(String.valueOf(false)),

    /**
     * Seconds since midnight: 86399 = 24*3600 - 1, i.e. 23:59:59.
     */
    SHIFT_END_TIME(String.valueOf(86399)), //23:59:59

    RECOGNITION_ACCURACY("48"),
    VERIFICATION_ACCURACY("36"),
    ENROLLMENT_ACCURACY("48"),
    FACE_CONFIDENCE("30"),
    FACE_QUALITY("30"),
    FINGER_QUALITY("50"),
    IRIS_QUALITY("30"),
    SERVER_LIVENESS_CHECK(String.valueOf(false)),   //Indicates if the server will validate liveness in an image
    LIVENESS_CONFIDENCE_THRESHOLD("50"),
    MAX_FACE_YAW("30"),
    GROUP_FACES_MIN_IOD("10"), //is the division used by the client

    ENROLLMENT_FACE_CONFIDENCE("30"),
    ENROLLMENT_FACE_QUALITY("48"),
    ENROLLMENT_FINGER_QUALITY("50"),
    ENROLLMENT_IRIS_QUALITY("50"),

    HIGH_SPEED_FACE_DETECTION(String.valueOf(false)),

    ENABLE_HAT_DETECTION(String.valueOf(false)),
    HAT_DETECTION_THRESHOLD("48"),

    ENABLE_MASK_DETECTION(MaskDetectionMode.DO_NOT_DETECT.name()),
    MASK_DETECTION_THRESHOLD("50"),

    RESULT_DIALOG_TIMEOUT("5"),
    AUTOMATIC_REGISTRATION(String.valueOf(true)),
    ALLOW_GUARD_APPLICATION_SUPPORT(String.valueOf(false)),
    OFFLINE_ENABLED(String.valueOf(false)),
    AUTO_SYNC_OFFLINE_DATA(String.valueOf(true)),
    AUTOMATIC_SYNC_INTERVAL("5"),
    SHOW_WORK_HOURS_CLIENT(String.valueOf(false)),
    @Deprecated
    ALLOW_WITHOUT_BIOMETRIC(String.valueOf(false)),
    MANUAL_FACE_SELECTION(String.valueOf(true)),
    LICENSE_ENABLED(String.valueOf(false)),
    FACE_LIVENESS_MODE("NONE"),
    FACE_LIVENESS_THRESHOLD("50"),
    OFFLINE_CLIENT_LOGIN("admin"),
    HIDE_USERLIST(String.valueOf(false)),
    @Deprecated
    BIOMETRIC_REQUIREMENT(BiometricRequirementKey.PRIORITY.name()),
    MULTIFACE_MODE(String.valueOf(true)),
    VERIFY_ON_ID_FAIL(String.valueOf(false)), // used for biometric token, searches global search by biometrics even when member id is in system

    /**
     * Default is the epoch, new Date(0), formatted once while the enum class initializes. DateUtil
     * must not refer back to SettingsKey, or it would see uninitialized constants.
     */
    RESYNC_TIME(DateUtil.formatDate(DateUtil.DateFormat.YMD_HMSS_FORMAT2, new Date(0))),

    @Deprecated
    ALLOW_PREDEFINED_LOCATION(String.valueOf(false)),
    GPS_REQUIREMENT(GPSRequirementKey.ALWAYS_GPS.name()), // determines how locations points are shown
    LATE_CHECKOUT_REASON(String.valueOf(false)), // enables free text when user checks out
    ENABLE_MANUAL_EVENTS(String.valueOf(false)),
    MANUAL_CAPTURE_START(ManualCaptureStartTypes.SELECT_START_BUTTON.name()),
    ENABLE_SELF_ENROLLMENT(String.valueOf(false)), //allow user to enroll his personal data
    ALLOW_VERIFY_BY_CLIENT(String.valueOf(false)), //if false then server will handle verification
    PDF_REPORT_FONT("en"), //this holds the font type used on the report, abbreviation

    /**
     * Only MAP_TYPE and MAP_API_KEY use the two-argument constructor with version 1. Every other
     * key has version 0.
     */
    MAP_TYPE("INT", 1),
    MAP_API_KEY("YOUR_MAP_API_KEY", 1),

    EXTERNAL_RESOURCES(""), //This variable is a comma separated list of ips or urls that is trusted to embed N-Check info
    NOTIFY_ON_RESTRICTED_LEAVE(String.valueOf(false)), //If the user has in his/hers visit entered group breaks then some of them can be restricted. This settings lets the guard know if any break group is restricted

    SEND_EMAIL(String.valueOf(false)),
    SEND_NOTIFICATION(String.valueOf(false)),
    NOTIFICATION_CONFIG(""),

    RECIPIENT_VALIDATION_EXPIRE("3"),// in years, if a client has not been host for this long a registration is required

    VISITOR_PASS_GENERATE(VisitorPassGenerate.DISABLED.name()),

    AUTOMATIC_VISIT_REQUEST_ACCEPT(String.valueOf(false)),

    /**
     * Keys are stored by name (EnumType.STRING), so deprecated constants stay to keep existing
     * rows mappable.
     */
    @Deprecated
    VISIT_DEVICE_MODE(VisitDeviceMode.ACCESS_CONTROL.name());

    private final String defaultValue;

    private final int version;

    /**
     * Per-device keys, including deprecated ones such as KIOSK_MODE_URL and VISIT_DEVICE_MODE.
     * Enum constants initialize before this static field, so constructors must not read it.
     */
    private static final Set<SettingsKey> deviceOverridableKeys = new HashSet<>(Arrays.asList(
            RESULT_DIALOG_TIMEOUT,
            AUTOMATIC_REGISTRATION,
            OFFLINE_ENABLED,
            AUTO_SYNC_OFFLINE_DATA,
            AUTOMATIC_SYNC_INTERVAL,
            SHOW_WORK_HOURS_CLIENT,
            ALLOW_WITHOUT_BIOMETRIC,
            MANUAL_FACE_SELECTION,
            LICENSE_ENABLED,
            FACE_LIVENESS_MODE,
            FACE_LIVENESS_THRESHOLD,
            OFFLINE_CLIENT_LOGIN,
            ALLOW_PREDEFINED_LOCATION,
            LATE_CHECKOUT_REASON,
            ENABLE_MANUAL_EVENTS,
            ENABLE_SELF_ENROLLMENT,
            ALLOW_VERIFY_BY_CLIENT,
            KIOSK_MODE_ENABLED,
            KIOSK_MODE_EXIT_CODE,
            GPS_REQUIREMENT,
            ENABLE_HAT_DETECTION,
            HAT_DETECTION_THRESHOLD,
            ENABLE_MASK_DETECTION,
            MASK_DETECTION_THRESHOLD,
            HIDE_USERLIST,
            VISITOR_PASS_GENERATE,
            VISIT_DEVICE_MODE,
            RESYNC_TIME,
            MAX_FACE_YAW,
            KIOSK_MODE_URL,
            KIOSK_CONFIG,
            MANUAL_CAPTURE_START,
            GROUP_FACES_MIN_IOD,
            MULTIFACE_MODE,
            FACE_QUALITY
    ));

    /**
     * Returns the shared set itself, not a copy, so callers must not modify it.
     */
    public static Set<SettingsKey> getDeviceOverridableKeys() {
        return deviceOverridableKeys;
    }

    /**
     * Keys built without an explicit version get version 0.
     */
    SettingsKey(String defaultValue) {
        this.defaultValue = defaultValue;
        this.version = 0;
    }

    SettingsKey(String defaultValue, int version) {
        this.defaultValue = defaultValue;
        this.version = version;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getVersion() {
        return version;
    }

    /**
     * Stored by name in MANUAL_CAPTURE_START, whose default is SELECT_START_BUTTON.
     */
    public enum ManualCaptureStartTypes {
        CHECK_IN_CHECKOUT_SELECTION,
        SELECT_START_BUTTON
    }
}

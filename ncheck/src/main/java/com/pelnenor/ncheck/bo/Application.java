/*
 * Applications, each carrying a name suffix and two flags that say whether personal and group
 * registration are allowed. The values are fixed per constant, and the getters only read them
 * back.
 */
package com.pelnenor.ncheck.bo;

public enum Application {

    /**
     * Every constant allows group registration, but only BIO_ATTENDANCE, NCHECK, PREMIUM and
     * THIRD_PARTY allow personal registration.
     */
    BIO_ATTENDANCE("", true, true), NCHECK("_NCHECK", true, true), CLASS_ROOM("_CLASS_ROOM", false, true),
    PREMIUM("_PREMIUM", true, true), NCHECKSURVEILLANCE("_NCHECK_SURVEILLANCE", false, true),
    THIRD_PARTY("_THIRD_PARTY", true, true),
    GUARD("_GUARD", false, true),
    VISITOR_CONTROL("_VISITOR_CONTROL", false, true);
    private final String appExtension;
    private final boolean personalRegistrationAllowed;
    private final boolean groupRegistrationAllowed;

    private Application(String extension, boolean personalRegistration, boolean groupRegistration) {
        this.appExtension = extension;
        this.personalRegistrationAllowed = personalRegistration;
        this.groupRegistrationAllowed = groupRegistration;
    }

    public String getExtension() {
        return appExtension;
    }

    public boolean isPersonalRegistrationAllowed() {
        return personalRegistrationAllowed;
    }

    public boolean isGroupRegistrationAllowed() {
        return groupRegistrationAllowed;
    }
}

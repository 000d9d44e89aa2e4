/*
 * Holds the property key names for the mail server settings (host, username, password, send port
 * and SSL flag), and the private constructor prevents instances.
 */
package com.pelnenor.ncheck.util;

public final class SystemProperties {
    public static final String MAIL_SERVER = "ncheck.mailserver";

    public static final String MAIL_SERVER_USERNAME = "ncheck.mailserver.username";

    public static final String MAIL_SERVER_PASS = "ncheck.mailserver.password";

    public static final String MAIL_SERVER_PORT = "ncheck.mailserver.sendport";

    public static final String MAIL_SERVER_SSL = "ncheck.mailserver.ssl2";

    private SystemProperties() {
    }
}

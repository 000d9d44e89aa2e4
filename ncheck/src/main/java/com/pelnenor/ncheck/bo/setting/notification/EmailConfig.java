package com.pelnenor.ncheck.bo.setting.notification;

/**
 * SMTP settings used to send notification mail. password is kept encrypted (CryptoUtil) once
 * stored. sender is the From address; when it is null the user name is used instead.
 * authentication turns SMTP AUTH on, sslEnabled selects SSL instead of STARTTLS.
 */
public class EmailConfig {

    private String host;

    private int port;

    private String userName;

    private String password;

    private String sender;

    private boolean sslEnabled;

    private boolean authentication;

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getSender() {
        return sender;
    }

    public void setSender(String sender) {
        this.sender = sender;
    }

    public boolean isSslEnabled() {
        return sslEnabled;
    }

    public void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public boolean isAuthentication() {
        return authentication;
    }

    public void setAuthentication(boolean authentication) {
        this.authentication = authentication;
    }
}

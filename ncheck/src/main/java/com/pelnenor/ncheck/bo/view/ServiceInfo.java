/*
 * Fixed description of a running service: the constructor sets all seven fields once and the
 * getters only return them. The Date is handed out as the same object, so a caller that changes it
 * changes this value too.
 */
package com.pelnenor.ncheck.bo.view;

import java.util.Date;

public class ServiceInfo {

    private final String databaseID;
    private final ServiceType serviceType;
    private final String serverVersion;
    private final String minClientVersion;
    private final String serverOS;
    private final long userCount;
    private final Date resyncTime;

    /**
     * Three deployment kinds; renaming a constant changes the text that name() and toString() give
     * for it.
     */
    public static enum ServiceType {
        Cloud, Onpremises, Standalone;
    }

    /**
     * minClientVersion comes before serverOS in the parameter list, so callers must keep those two
     * strings in that order.
     */
    public ServiceInfo(String databaseID, ServiceType serviceType,
            String serverVersion, String minClientVersion, String serverOS, long userCount, Date resyncTime) {
        super();
        this.databaseID = databaseID;
        this.serviceType = serviceType;
        this.serverVersion = serverVersion;
        this.serverOS = serverOS;
        this.minClientVersion = minClientVersion;
        this.userCount = userCount;
        this.resyncTime = resyncTime;
    }

    public String getDatabaseID() {
        return databaseID;
    }

    public ServiceType getServiceType() {
        return serviceType;
    }

    public String getServerVersion() {
        return serverVersion;
    }

    public String getServerOS() {
        return serverOS;
    }

    public String getMinClientVersion() {
        return minClientVersion;
    }

    public long getUserCount() {
        return userCount;
    }

    public Date getResyncTime() {
        return resyncTime;
    }
}

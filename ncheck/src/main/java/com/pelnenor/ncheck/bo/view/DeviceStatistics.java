/*
 * Holds three device counts (total, person and group) as plain longs that start at 0; nothing in
 * the class ties the total to the sum of the other two, so each must be set separately.
 */
package com.pelnenor.ncheck.bo.view;

public class DeviceStatistics {

    private long	totalDevices;
    private long	personDevices;
    private long	groupDevices;
    
    public long getTotalDevices() {
        return totalDevices;
    }
    
    public void setTotalDevices(long totalDevices) {
        this.totalDevices = totalDevices;
    }
    
    public long getPersonDevices() {
        return personDevices;
    }
    
    public void setPersonDevices(long personDevices) {
        this.personDevices = personDevices;
    }
    
    public long getGroupDevices() {
        return groupDevices;
    }
    
    public void setGroupDevices(long groupDevices) {
        this.groupDevices = groupDevices;
    }
}

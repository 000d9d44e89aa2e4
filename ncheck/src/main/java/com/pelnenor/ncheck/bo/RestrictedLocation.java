package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.SqlResultSetMappings;
import javax.persistence.Table;

/**
 * This entity class contains a location restriction (geo-fence): a circle of radius meters around
 * latitude/longitude inside which events may be recorded. It belongs to one person (assignedUser),
 * to one group (assignedGroup), or, with neither, to every person of the customer. allowBypass
 * lets an event outside the circle through, reporting its distance. Deleting only sets the
 * deleted flag; a null flag counts as not deleted.
 */
@SqlResultSetMappings({
        // Backup export: the columns are passed in this order to the row constructor below.
        @SqlResultSetMapping(name = "RLMapping", classes = @ConstructorResult(targetClass = RestrictedLocation.class, columns = {
                @ColumnResult(name = "address", type = String.class), @ColumnResult(name = "allow_bypass", type = Boolean.class),
                @ColumnResult(name = "description", type = String.class), @ColumnResult(name = "latitude", type = Double.class),
                @ColumnResult(name = "longitude", type = Double.class), @ColumnResult(name = "name", type = String.class),
                @ColumnResult(name = "radius", type = Long.class), @ColumnResult(name = "assigned_group_id", type = Long.class),
                @ColumnResult(name = "assigned_user_id", type = Long.class), @ColumnResult(name = "deleted", type = Boolean.class)}))})
@Entity
@Table(name = "restrictedlocation")
public class RestrictedLocation extends BaseTimestampEntity {

    private static final long serialVersionUID = 8226305135962497641L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long locationId;

    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    private String name;

    private String description;

    private String address;

    private double latitude;

    private double longitude;

    /**
     * Radius in meters.
     */
    private long radius;

    private boolean allowBypass;

    @JsonIgnoreProperties(value = {"manager", "customData"}, ignoreUnknown = true, allowSetters = true)
    @ManyToOne
    @JoinColumn(name = "assigned_group_id")
    private UserGroup assignedGroup;

    @JsonIgnoreProperties(value = {"primaryGroup", "user", "customData", "designation"}, ignoreUnknown = true, allowSetters = true)
    @ManyToOne
    @JoinColumn(name = "assigned_user_id")
    private Person assignedUser;

    private Boolean deleted = false;

    public RestrictedLocation() {
    }

    /**
     * Row constructor of RLMapping. The group and person are stubs holding only their ids (none
     * for a null or zero id), the location id and customer are not set, and null numbers become 0.
     */
    public RestrictedLocation(String address, Boolean allowBypass, String description, Double latitude, Double longitude,
                              String name, Long radius, Long assignedGroupId, Long assignedUserId, Boolean deleted) {
        this.address = address;
        this.allowBypass = allowBypass != null && allowBypass;
        this.description = description;
        this.latitude = latitude != null ? latitude : 0d;
        this.longitude = longitude != null ? longitude : 0d;
        this.name = name;
        this.radius = radius != null ? radius : 0L;
        if (assignedGroupId != null && assignedGroupId > 0) {
            UserGroup group = new UserGroup();
            group.setGroupId(assignedGroupId);
            this.assignedGroup = group;
        }
        if (assignedUserId != null && assignedUserId > 0) {
            Person person = new Person();
            person.setPersonId(assignedUserId);
            this.assignedUser = person;
        }
        this.deleted = deleted;
    }

    public Long getLocationId() {
        return locationId;
    }

    public void setLocationId(Long locationId) {
        this.locationId = locationId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public long getRadius() {
        return radius;
    }

    public void setRadius(long radius) {
        this.radius = radius;
    }

    public boolean isAllowBypass() {
        return allowBypass;
    }

    public void setAllowBypass(boolean allowBypass) {
        this.allowBypass = allowBypass;
    }

    public UserGroup getAssignedGroup() {
        return assignedGroup;
    }

    public void setAssignedGroup(UserGroup assignedGroup) {
        this.assignedGroup = assignedGroup;
    }

    public Person getAssignedUser() {
        return assignedUser;
    }

    public void setAssignedUser(Person assignedUser) {
        this.assignedUser = assignedUser;
    }

    /**
     * The "employeeCode" property read by the CSV export of person restrictions, which writes the
     * employee code of the person returned here. Not persisted and not part of the JSON.
     */
    @JsonIgnore
    public Person getEmployeeCode() {
        return assignedUser;
    }

    public Boolean getDeleted() {
        return deleted;
    }

    public void setDeleted(Boolean deleted) {
        this.deleted = deleted;
    }
}

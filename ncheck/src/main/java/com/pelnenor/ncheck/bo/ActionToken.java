/*
 * JPA entity for a token string of one ActionTokenType, optionally linked to a customer, person,
 * user group, device and device location, with a lifetime held in validSeconds. Timestamps come
 * from BaseTimestampEntity. The class only stores these values and checks nothing itself:
 * uniqueness of the token and the non-null type are enforced by the database column and bean
 * validation when the entity is saved.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.setting.DeviceTokenSetting;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@Entity
@Table(name = "action_token")
public class ActionToken extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The id is generated on persist and is null until then.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long tokenId;

    @NotNull
    @Column(nullable = false, unique = true)
    private String token;

    /**
     * The customer, person, group and device links are hidden from JSON output. None of their join
     * columns is declared non-null, so any of them may be absent.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "person_id")
    private Person person;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "group_id")
    private UserGroup userGroup;

    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "device_id")
    private Device device;

    /**
     * The type is stored by constant name, so reordering ActionTokenType keeps old rows readable,
     * but renaming a constant does not.
     */
    @Enumerated(EnumType.STRING)
    @NotNull
    private ActionTokenType actionTokenType;


    /**
     * Unlike the other links, this one is not JsonIgnore, so it appears when a token is
     * serialized.
     */
    @ManyToOne
    @JoinColumn(name = "location_id")
    private PhysicalLocation deviceLocation;

    /**
     * Primitive, so it reads 0 when never set. Nothing in this class turns it into an expiry time.
     */
    private long validSeconds;

    /**
     * This is the inverse side, owned by the actionToken field of DeviceTokenSetting. Changing
     * this set alone does not change any database rows.
     */
    @JsonIgnore
    @OneToMany(mappedBy = "actionToken")
    private Set<DeviceTokenSetting> tokenSettings;


    public Long getTokenId() {
        return tokenId;
    }

    public void setTokenId(Long tokenId) {
        this.tokenId = tokenId;
    }

    /**
     * @return the Token
     */
    public String getToken() {
        return token;
    }

    /**
     * @param token the Token to set
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * @return the Customer
     */
    public Customer getCustomer() {
        return customer;
    }

    /**
     * @param customer the Customer to set
     */
    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    /**
     * @return the person
     */
    public Person getPerson() {
        return person;
    }

    /**
     * @param person the person to set
     */
    public void setPerson(Person person) {
        this.person = person;
    }

    /**
     * @return the userGroup
     */
    public UserGroup getUserGroup() {
        return userGroup;
    }

    /**
     * @param userGroup the userGroup to set
     */
    public void setUserGroup(UserGroup userGroup) {
        this.userGroup = userGroup;
    }

    /**
     * @return the actionTokenType
     */
    public ActionTokenType getActionTokenType() {
        return actionTokenType;
    }

    /**
     * @param actionTokenType the actionTokenType to set
     */
    public void setActionTokenType(ActionTokenType actionTokenType) {
        this.actionTokenType = actionTokenType;
    }

    /**
     * @return the serialVersionUID
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }

    public long getValidSeconds() {
        return validSeconds;
    }

    public void setValidSeconds(long validSeconds) {
        this.validSeconds = validSeconds;
    }

    public Device getDevice() {
        return device;
    }

    public void setDevice(Device device) {
        this.device = device;
    }

    public PhysicalLocation getDeviceLocation() {
        return deviceLocation;
    }

    public void setDeviceLocation(PhysicalLocation deviceLocation) {
        this.deviceLocation = deviceLocation;
    }

    public Set<DeviceTokenSetting> getTokenSettings() {
        return tokenSettings;
    }

    public void setTokenSettings(Set<DeviceTokenSetting> tokenSettings) {
        this.tokenSettings = tokenSettings;
    }
}

/*
 * JPA entity for one authentication item of a person, keyed by a generated dataId and linked to a
 * Person row. Besides the no-argument constructor used by JPA, two constructors build instances
 * from plain values: one takes the modality and status as strings for the backup row mapping, and
 * the other takes the enums directly. Equality and hash code depend only on dataId, so instances
 * compare by database identity.
 */
package com.pelnenor.ncheck.bo;

import com.pelnenor.ncheck.bo.view.AuthenticationDataStatus;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;

import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;

/**
 * Authentication item of one modality for a person. rawData and templateData stay in memory only
 * and are never stored.
 */
// Backup export: the columns are passed in this order to the row constructor below.
@SqlResultSetMapping(name = "AuthDataMapping", classes = @ConstructorResult(targetClass = AuthenticationData.class, columns = {
        @ColumnResult(name = "data_id", type = Long.class), @ColumnResult(name = "modality", type = String.class),
        @ColumnResult(name = "status", type = String.class), @ColumnResult(name = "str_data", type = String.class),
        @ColumnResult(name = "system_id", type = String.class), @ColumnResult(name = "person_id", type = Long.class)}))
@Entity
@Table(name = "authenticationdata")
public class AuthenticationData extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    public AuthenticationData() {
    }

    // Both strings must exactly match a constant name, or valueOf throws IllegalArgumentException;
    // a null string throws NullPointerException. The Person is a new object holding only the id,
    // not a loaded row, so its other fields are unset.
    public AuthenticationData(Long dataId, String modality, String status,
            String strData, String systemId, Long personId) {
        this.dataId = dataId;
        this.modality = BiometricType.valueOf(modality);
        this.status = AuthenticationDataStatus.valueOf(status);
        this.strData = strData;
        this.systemId = systemId;
        Person p = new Person();
        p.setPersonId(personId);
        this.person = p;
    }
    // Person and templateQuality stay null here, so callers attach the person themselves before
    // saving.
    public AuthenticationData(Long dataId, BiometricType modality, AuthenticationDataStatus status,
            String strData, String systemId ) {
        this.dataId = dataId;
        this.modality = modality;
        this.status = status;
        this.strData = strData;
        this.systemId = systemId;
    }

	@Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long dataId;

    // systemId is a non-null column, so an item without it fails on insert.
    @Column(nullable = false)
    private String systemId;

    @ManyToOne
    @JoinColumn(name = "person_id")
    private Person person;

    @Enumerated(EnumType.STRING)
    private BiometricType modality;
    
    // Objects from the no-argument constructor start as SUCCESS_ENROLLMENT, while both value
    // constructors overwrite the status with their argument.
    @Enumerated(EnumType.STRING)
    private AuthenticationDataStatus status  = AuthenticationDataStatus.SUCCESS_ENROLLMENT;

    private String strData;

    // The wrapper type allows null when no quality score was given.
    @Column(nullable = true)
    private Integer templateQuality;
    
     @Transient
    private byte[] rawData;

    @Transient
    private byte[] templateData;

    public Long getDataId() {
        return dataId;
    }

	public BiometricType getModality() {
		return modality;
	}

	public void setModality(BiometricType modality) {
		this.modality = modality;
	}

	public void setDataId(Long dataId) {
        this.dataId = dataId;
    }   

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public String getStrData() {
        return strData;
    }

    public void setStrData(String strData) {
        this.strData = strData;
    }

    public AuthenticationDataStatus getStatus() {
        return status;
    }

    public void setStatus(AuthenticationDataStatus status) {
        this.status = status;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

	
	public byte[] getRawData() {
		return rawData;
	}

	
	public void setRawData(byte[] rawData) {
		this.rawData = rawData;
	}

	
	public byte[] getTemplateData() {
		return templateData;
	}

	
	public void setTemplateData(byte[] templateData) {
		this.templateData = templateData;
	}

	public Integer getTemplateQuality() {
		return templateQuality;
	}

	public void setTemplateQuality(Integer templateQuality) {
		this.templateQuality = templateQuality;
	}	

	// Every unsaved instance hashes to -1. The hash changes once an id is assigned, so an object
	// put into a hash set before persisting may not be found there afterwards.
	@Override
	public int hashCode() {
		if(dataId!=null)
			return dataId.hashCode();
		return -1;
	}
	
	// Two objects are equal only when both carry the same non-null dataId. An object with no id
	// equals nothing, and subclass instances also pass the instanceof check.
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof AuthenticationData){
			AuthenticationData p = (AuthenticationData)obj;
			return (p.getDataId()!=null && p.getDataId().equals(dataId));
		}
		return false;
	}

}

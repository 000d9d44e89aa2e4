/*
 * JPA entity mapped to duplicate_person, pairing a required person with an optional customer and a
 * group code through plain accessors. It declares no constructor, so JPA uses the implicit
 * no-argument one.
 */
package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains one member of a duplicate group: persons found to be the same during
 * enrollment share a duplicateGroupCode, one row per person and group.
 */
@Entity
@Table(name = "duplicate_person")
public class DuplicatePerson extends BaseTimestampEntity {

    private static final long serialVersionUID = -1754402996318740731L;

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long duplicatePersonId;

    /**
     * Hidden from JSON output and fetched eagerly, as ManyToOne is by default.
     */
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    /**
     * person_id is generated as NOT NULL, so a row cannot be stored without its person.
     */
    @ManyToOne
    @JoinColumn(name = "person_id", nullable = false)
    private Person person;

    /**
     * Plain string with no uniqueness rule, so any number of rows may share one code.
     */
    private String duplicateGroupCode;

    public Long getDuplicatePersonId() {
        return duplicatePersonId;
    }

    public void setDuplicatePersonId(Long duplicatePersonId) {
        this.duplicatePersonId = duplicatePersonId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public String getDuplicateGroupCode() {
        return duplicateGroupCode;
    }

    public void setDuplicateGroupCode(String duplicateGroupCode) {
        this.duplicateGroupCode = duplicateGroupCode;
    }
}

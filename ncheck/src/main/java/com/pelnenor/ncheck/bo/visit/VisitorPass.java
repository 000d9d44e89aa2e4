/*
 * Stores a visitor pass in visitor_pass: a generated passId, a pass code string, the owning
 * customer, and the visitor as a Person linked one-to-one through person_id.
 */
package com.pelnenor.ncheck.bo.visit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToOne;
import javax.persistence.Table;

@Entity
@Table(name = "visitor_pass")
public class VisitorPass extends BaseTimestampEntity {
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long passId;

    /**
     * Loaded lazily and ignored by Jackson, so serialising a pass never touches the customer
     * proxy, and JSON input cannot set the customer.
     */
    @JsonIgnore
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "customer_id")
    private Customer customer;

    private String passCode;

    /**
     * A one-to-one link uses eager fetching by default, so loading a pass also loads the visitor
     * Person.
     */
    @OneToOne
    @JoinColumn(name = "person_id")
    private Person visitor;

    public Long getPassId() {
        return passId;
    }

    public void setPassId(Long passId) {
        this.passId = passId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public String getPassCode() {
        return passCode;
    }

    public void setPassCode(String passCode) {
        this.passCode = passCode;
    }

    public Person getVisitor() {
        return visitor;
    }

    public void setVisitor(Person visitor) {
        this.visitor = visitor;
    }
}

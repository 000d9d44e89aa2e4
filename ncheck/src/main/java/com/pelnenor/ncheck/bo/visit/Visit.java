package com.pelnenor.ncheck.bo.visit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.util.Date;
import java.util.Set;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.Table;

/**
 * This entity class contains a visit of one visitor to a customer, found by its visit code
 * (systemId). A visit groups the visitor's appointments; visitStart and visitEnd give the span it
 * covers and stay empty for a visit booked as several appointments.
 */
@Entity
@Table(name = "visit")
public class Visit extends BaseTimestampEntity implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    // The visit code, a random UUID given when the visit is created.
    @Column
    private String systemId;

    // Excluded from JSON in both directions, so the customer is set in code only.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    // A person of type VISITOR. Read from a request body too, where it may be a new visitor.
    @ManyToOne
    @JoinColumn(name = "person_id")
    private Person visitor;

    private Date visitStart;

    private Date visitEnd;

    // The inverse side: VisitAppointment owns the foreign key through its visit field, so this
    // set alone stores no link. Hidden from JSON, as each appointment refers back to its visit.
    @JsonIgnore
    @OneToMany(mappedBy = "visit")
    private Set<VisitAppointment> appointments;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public Customer getCustomer() {
        return customer;
    }

    public void setCustomer(Customer customer) {
        this.customer = customer;
    }

    public Person getVisitor() {
        return visitor;
    }

    public void setVisitor(Person visitor) {
        this.visitor = visitor;
    }

    public Date getVisitStart() {
        return visitStart;
    }

    public void setVisitStart(Date visitStart) {
        this.visitStart = visitStart;
    }

    public Date getVisitEnd() {
        return visitEnd;
    }

    public void setVisitEnd(Date visitEnd) {
        this.visitEnd = visitEnd;
    }

    public Set<VisitAppointment> getAppointments() {
        return appointments;
    }

    public void setAppointments(Set<VisitAppointment> appointments) {
        this.appointments = appointments;
    }

    /**
     * A shallow copy: the clone shares the customer, visitor and appointment set with this visit.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

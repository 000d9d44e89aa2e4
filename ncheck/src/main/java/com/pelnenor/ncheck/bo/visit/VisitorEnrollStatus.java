package com.pelnenor.ncheck.bo.visit;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.Customer;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains the biometric enrolment state of one visitor of a customer: enrolled
 * is true while the visitor's templates are enrolled for matching (around an appointment) and
 * false once they have been removed again. There is one row per customer and visitor; a visitor
 * without a row has never been enrolled.
 */
@Entity
@Table(name = "visit_enroll_status")
public class VisitorEnrollStatus extends BaseTimestampEntity implements Cloneable {

    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long id;

    // Excluded from JSON, so it is set in code only.
    @JsonIgnore
    @ManyToOne
    @JoinColumn(name = "customer_id")
    private Customer customer;

    @ManyToOne
    @JoinColumn(name = "person_id")
    private Person visitor;

    @Column(nullable = false)
    private boolean enrolled = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public boolean isEnrolled() {
        return enrolled;
    }

    public void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }

    /**
     * A shallow copy: the clone shares the customer and visitor with this row.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}

/*
 * Maps the suggested_person table, where each row points at one person; the rest of its state
 * comes from BaseTimestampEntity.
 */
package com.pelnenor.ncheck.bo;

import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * This entity class contains a person suggested by the matcher. Rows are removed with their person
 * and purged by creation time.
 */
@Entity
@Table(name = "suggested_person")
public class SuggestedPerson extends BaseTimestampEntity {

    private static final long serialVersionUID = 6120593385541788012L;

    /**
     * Generated by the provider on first save; null before that.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private Long suggestedPersonId;

    /**
     * Required and loaded with the row: the join column is not nullable, so a row cannot be saved
     * without its person.
     */
    @ManyToOne
    @JoinColumn(name = "person_id", nullable = false)
    private Person person;

    public Long getSuggestedPersonId() {
        return suggestedPersonId;
    }

    public void setSuggestedPersonId(Long suggestedPersonId) {
        this.suggestedPersonId = suggestedPersonId;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }
}

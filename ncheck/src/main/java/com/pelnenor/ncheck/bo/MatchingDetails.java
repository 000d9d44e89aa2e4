package com.pelnenor.ncheck.bo;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.pelnenor.ncheck.bo.view.BaseTimestampEntity;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;

/**
 * Score and threshold recorded for one person against one event log. Both links are required.
 */
@Entity
@Table(name = "matching_details")
public class MatchingDetails extends BaseTimestampEntity implements Serializable {

    private static final long serialVersionUID = -3707232445701440321L;

    /**
     * Primitive long, so an unsaved row has id 0 rather than null.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.AUTO)
    private long matchingDetailsId;

    @ManyToOne
    @JoinColumn(name = "person_id",nullable = false)
    private Person person;

    /**
     * Left out of JSON; the person link is still written.
     */
    @ManyToOne
    @JsonIgnore
    @JoinColumn(name = "event_id",nullable = false)
    private Eventlog eventlog;


    /**
     * score and threshold both default to 0. No relation between them is enforced here.
     */
    private int score;

    private int threshold;

    /**
     * @return the matchingDetailsId
     */
    public long getMatchingDetailsId() {
        return matchingDetailsId;
    }


    /**
     * @param matchingDetailsId the matchingDetailsId to set
     */
    public void setMatchingDetailsId(long matchingDetailsId) {
        this.matchingDetailsId = matchingDetailsId;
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
     * @return the eventlog
     */
    public Eventlog getEventlog() {
        return eventlog;
    }


    /**
     * @param eventlog the eventlog to set
     */
    public void setEventlog(Eventlog eventlog) {
        this.eventlog = eventlog;
    }


    /**
     * @return the score
     */
    public int getScore() {
        return score;
    }


    /**
     * @param score the score to set
     */
    public void setScore(int score) {
        this.score = score;
    }


    /**
     * @return the threshold
     */
    public int getThreshold() {
        return threshold;
    }


    /**
     * @param threshold the threshold to set
     */
    public void setThreshold(int threshold) {
        this.threshold = threshold;
    }

}

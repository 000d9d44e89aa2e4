/*
 * JPA entity linking one Person to one UnIdentifiedEventLog with two integer values, score and
 * threshold, which it stores but never compares. Creation time comes from BaseTimestampEntity.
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

@Entity
@Table(name = "closematches")
public class CloseMatch extends BaseTimestampEntity {

	/**
	 * The primitive id reads 0, not null, before the entity is persisted.
	 */
	@Id
	@GeneratedValue(strategy = GenerationType.AUTO)
	private long closeMatchId;

	/**
	 * Both join columns are non-null, so saving without a person or an event fails.
	 */
	@ManyToOne
	@JoinColumn(name = "person_id", nullable = false)
	private Person person;

	/**
	 * The event link is hidden from JSON, while the person is still serialized.
	 */
	@JsonIgnore
	@ManyToOne
	@JoinColumn(name = "event_id", nullable = false)
	private UnIdentifiedEventLog unIdentifiedEventlog;

	private int score;

	private int threshold;

	public long getCloseMatchId() {
		return closeMatchId;
	}

	public void setCloseMatchId(long closeMatchId) {
		this.closeMatchId = closeMatchId;
	}

	public Person getPerson() {
		return person;
	}

	public void setPerson(Person person) {
		this.person = person;
	}

	public UnIdentifiedEventLog getUnIdentifiedEventlog() {
		return unIdentifiedEventlog;
	}

	public void setUnIdentifiedEventlog(UnIdentifiedEventLog unIdentifiedEventlog) {
		this.unIdentifiedEventlog = unIdentifiedEventlog;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int threshold) {
		this.threshold = threshold;
	}
}

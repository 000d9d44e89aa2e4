/*
 * Flattens an unidentified event log for display. The copying constructor takes the error type,
 * person, server time, time zone and close matches from the log and counts the matches. The
 * no-argument constructor and the setters let the fields be filled one by one.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.CloseMatch;
import com.pelnenor.ncheck.bo.UnIdentifiedEventLog;

import java.util.Collection;
import java.util.Date;

public class UnidentifiedEventlogView {

private UnIdentifiedEventLog.ErrorEventType errorEventType;

private PersonDTO person;

/**
 * The copying constructor never sets maxScore, so it stays 0 until setMaxScore is called.
 */
private int maxScore;

private int closeMatchClount;

private Date eventTime;

private int eventTimezone;

private Collection<CloseMatch> closeMatches;

public UnidentifiedEventlogView() {
}

public UnidentifiedEventlogView(UnIdentifiedEventLog unidentifiedEventlog) {

	super();

	this.errorEventType = unidentifiedEventlog.getErrorEventType();

	// A missing person stays null rather than becoming an empty PersonDTO.
	this.person = unidentifiedEventlog.getPerson() == null ? null
			: new PersonDTO(unidentifiedEventlog.getPerson());

	this.eventTime = unidentifiedEventlog.getServerTime();
	this.eventTimezone = unidentifiedEventlog.getTimeZone();

	// The log's close-match collection is kept, not copied, and the count is taken only once here.
	// A null collection leaves the count at 0, and setCloseMatches does not update it.
	this.closeMatches = unidentifiedEventlog.getCloseMatches();
	if (closeMatches != null) {
		this.closeMatchClount = closeMatches.size();
	}

}

public UnIdentifiedEventLog.ErrorEventType getErrorEventType() {
	return errorEventType;
}

public void setErrorEventType(UnIdentifiedEventLog.ErrorEventType errorEventType) {
	this.errorEventType = errorEventType;
}

public PersonDTO getPerson() {
	return person;
}

public void setPerson(PersonDTO person) {
	this.person = person;
}

public int getMaxScore() {
	return maxScore;
}

public void setMaxScore(int maxScore) {
	this.maxScore = maxScore;
}

public int getCloseMatchClount() {
	return closeMatchClount;
}

public void setCloseMatchClount(int closeMatchClount) {
	this.closeMatchClount = closeMatchClount;
}

public Date getEventTime() {
	return eventTime;
}

public void setEventTime(Date eventTime) {
	this.eventTime = eventTime;
}

public int getEventTimezone() {
	return eventTimezone;
}

public void setEventTimezone(int eventTimezone) {
	this.eventTimezone = eventTimezone;
}

public Collection<CloseMatch> getCloseMatches() {
	return closeMatches;
}

public void setCloseMatches(Collection<CloseMatch> closeMatches) {
	this.closeMatches = closeMatches;
}

}

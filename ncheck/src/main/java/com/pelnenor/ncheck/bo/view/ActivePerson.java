/*
 * Pairs a Person with the type, time and timezone of one last event and a list of restricted
 * locations. One constructor takes flat column values and builds a new Person. Another takes an
 * existing Person and an Eventlog. Jackson writes the event time as formatted text.
 */
package com.pelnenor.ncheck.bo.view;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.pelnenor.ncheck.bo.EventType;
import com.pelnenor.ncheck.bo.Eventlog;
import com.pelnenor.ncheck.bo.Person;
import com.pelnenor.ncheck.bo.RestrictedLocation;

import java.util.Date;
import java.util.List;

public class ActivePerson {
    private Person person;
    private EventType lastEventType;
    
    /**
     * With no timezone attribute, Jackson formats this date in its default zone (UTC), not in the
     * zone given by lastEventTimezone.
     */
    @JsonFormat(pattern = "yyyy-MM-dd HH:mm:ss")
    private Date lastEventTime;
    private Long lastEventTimezone;
    private List<RestrictedLocation> restrictedLocations;

    public ActivePerson() {
    }

    /**
     * Only the id, employee code, first and last name and address1 are copied into the new Person.
     * The other contact fields, the blocked flag and the custom data are accepted but not stored.
     * restrictedLocations stays null on this path.
     */
    public ActivePerson(Long person_id, String employee_code, String first_name, String last_name, String email,
            String primary_telephone, String address1, String address2, String city, String country,
            String state_province_region, String zip_or_postal_code, Boolean is_blocked, String customdata,
            Long lastEventType, Date lastEventTime, Long lastEventTimezone) {
        super();
        this.person = new Person();
        this.person.setPersonId(person_id);
        this.person.setEmployeeCode(employee_code);
        this.person.setFirstName(first_name);
        this.person.setLastName(last_name);
        this.person.setAddress1(address1);
        // The event type arrives as a numeric code. A null code leaves lastEventType null instead
        // of being passed to EventType.getEventType.
        if (lastEventType != null) {
            this.lastEventType = EventType.getEventType(lastEventType);
        }
        this.lastEventTime = lastEventTime;
        this.lastEventTimezone = lastEventTimezone;
    }

    /**
     * The person and the list are kept as the same references. A null lastEventlog leaves type,
     * time and timezone all null.
     */
    public ActivePerson(Person person, Eventlog lastEventlog, List<RestrictedLocation> restrictedLocations) {
        super();
        this.person = person;
        if (lastEventlog != null) {
            this.lastEventType = lastEventlog.getEventType();
            this.lastEventTime = lastEventlog.getEventTime();
            this.lastEventTimezone = lastEventlog.getEventTimeZone();
        }
        this.restrictedLocations = restrictedLocations;
    }

    public Person getPerson() {
        return person;
    }

    public void setPerson(Person person) {
        this.person = person;
    }

    public EventType getLastEventType() {
        return lastEventType;
    }

    public void setLastEventType(EventType lastEventType) {
        this.lastEventType = lastEventType;
    }

    public Date getLastEventTime() {
        return lastEventTime;
    }

    public void setLastEventTime(Date lastEventTime) {
        this.lastEventTime = lastEventTime;
    }

    public Long getLastEventTimezone() {
        return lastEventTimezone;
    }

    public void setLastEventTimezone(Long lastEventTimezone) {
        this.lastEventTimezone = lastEventTimezone;
    }

    public List<RestrictedLocation> getRestrictedLocations() {
        return restrictedLocations;
    }

    public void setRestrictedLocations(List<RestrictedLocation> restrictedLocations) {
        this.restrictedLocations = restrictedLocations;
    }
}

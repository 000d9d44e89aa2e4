/*
 * Finds and removes notification settings by roster, by event type, or by both.
 */
package com.pelnenor.ncheck.repository;

import com.pelnenor.ncheck.bo.Roster;
import com.pelnenor.ncheck.bo.notification.RosterNotificationConfiguration;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;

public interface RosterNotificationConfigurationRepository extends JpaRepository<RosterNotificationConfiguration, Long> {

    List<RosterNotificationConfiguration> findBySchedule(Roster roster);
    List<RosterNotificationConfiguration> findByScheduleAndEventType(Roster schedule, RosterNotificationConfiguration.EventType eventType);
    List<RosterNotificationConfiguration> findByEventType(RosterNotificationConfiguration.EventType eventType);

    /**
     * A derived delete loads and removes each matching row, so the caller must provide a
     * read-write transaction.
     */
    void deleteBySchedule(Roster roster);
}

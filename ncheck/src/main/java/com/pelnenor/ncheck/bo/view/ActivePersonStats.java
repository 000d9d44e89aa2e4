/*
 * Immutable pair of an event type, looked up from its numeric code, and a user count.
 */
package com.pelnenor.ncheck.bo.view;

import com.pelnenor.ncheck.bo.EventType;

public class ActivePersonStats {

    private final EventType eventType;
    private final long userCount;

    public ActivePersonStats(Long event_type, Long user_count) {
        this.eventType = EventType.getEventType(event_type);
        // user_count is unboxed into a primitive long, so a null count throws
        // NullPointerException.
        this.userCount = user_count;
    }

    public EventType getEventType() {
        return eventType;
    }

    public long getUserCount() {
        return userCount;
    }

}

package com.pelnenor.ncheck.bo;

import com.pelnenor.ncheck.util.BinaryEnum;

import java.util.EnumSet;

/**
 * This enum contains the type of event that can be set for an event captured by a attendance
 * device. <br/>
 * <ul>
 * <li>{@link #CHECKIN}</li>
 * <li>{@link #CHECKOUT}</li>
 * <li>{@link #ACCESS}</li>
 * </ul>
 */
public enum EventType implements BinaryEnum {
    /**
     * Check in event.
     */
    CHECKIN(0, 1),
    /**
     * Check out event type is to be set for the event of exit.
     */
    CHECKOUT(1, 2),
    /**
     * Access Event.
     */
    ACCESS(2, 4);

    /**
     * The index is what getEventType maps from. The binary value is a distinct power of two, so
     * types can be OR-ed into one mask.
     */
    private final int index;
    private final int binary;

    private EventType(int index, int binary) {
        this.index = index;
        this.binary = binary;
    }

    @Override
    public int getIndex() {
        return index;
    }

    @Override
    public int getBinary() {
        return binary;
    }


    /**
     * Event types that count as attendance events.
     */
    public static final EnumSet<EventType> ATTENDANCE_EVENT = EnumSet.of(CHECKIN, CHECKOUT);

    /**
     * The cast to int runs before the switch. Any index other than 0, 1 or 2 throws
     * UnsupportedOperationException.
     */
    public static EventType getEventType(long index) {
        switch ((int) index) {
        case 0:
            return CHECKIN;
        case 1:
            return CHECKOUT;
        case 2:
            return ACCESS;
        default:
            throw new UnsupportedOperationException("index not mapped to an Enum");

        }
    }
}

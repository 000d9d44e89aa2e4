/*
 * Maps occurrence kinds to fixed integer codes 0 to 7 and back; because each code is given
 * explicitly, reordering the constants does not change their codes.
 */
package com.pelnenor.ncheck.bo;

public enum OccurrenceType {

    NotDefined(0),
    Optional(1),
    Once(2),
    Hourly(3),
    Daily(4),
    Monthly(5),
    Yearly(6),
    CustomCalender(7),
    ;

    private final int value;

    OccurrenceType(final int value) {
        this.value = value;
    }


    public int getValue() {
        return this.value;
    }


    /**
     * Any code outside 0 to 7, such as 9 or -1, falls back to NotDefined instead of throwing.
     */
    public static OccurrenceType getEnumValue(final int value) {
        switch (value) {
            case 0:
                return NotDefined;

            case 1:
                return Optional;

            case 2:
                return Once;

            case 3:
                return Hourly;

            case 4:
                return Daily;

            case 5:
                return Monthly;

            case 6:
                return Yearly;

            case 7:
                return CustomCalender;

            default:
                return NotDefined;
        }
    }
}

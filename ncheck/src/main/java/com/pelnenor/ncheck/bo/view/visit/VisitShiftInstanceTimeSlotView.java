/*
 * Mutable pair giving a visit time slot's number and its booking count; both are ints that read as
 * 0 until set.
 */
package com.pelnenor.ncheck.bo.view.visit;

public class VisitShiftInstanceTimeSlotView {

    private int slotNumber;
    private int bookings;

    public int getSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slotNumber) {
        this.slotNumber = slotNumber;
    }

    public int getBookings() {
        return bookings;
    }

    public void setBookings(int bookings) {
        this.bookings = bookings;
    }

}

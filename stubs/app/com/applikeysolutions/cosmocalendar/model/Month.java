/*
 * Stand-in for the cosmocalendar library (com.applikeysolutions:cosmocalendar is not served): only
 * the members that the app calls, as a working month view.
 */
package com.applikeysolutions.cosmocalendar.model;

public class Month {
    private final Day firstDay;

    public Month(Day firstDay) {
        this.firstDay = firstDay;
    }

    public Day getFirstDay() {
        return firstDay;
    }
}

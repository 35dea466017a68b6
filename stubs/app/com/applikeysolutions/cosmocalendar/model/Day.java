/*
 * Stand-in for the cosmocalendar library (com.applikeysolutions:cosmocalendar is not served): only
 * the members that the app calls, as a working month view.
 */
package com.applikeysolutions.cosmocalendar.model;

import java.util.Calendar;
import java.util.Date;

/** One calendar day; two Days of the same date are equal. */
public class Day {
    private final Calendar calendar = Calendar.getInstance();

    public Day(Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    public Calendar getCalendar() {
        return (Calendar) calendar.clone();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Day && ((Day) o).calendar.getTimeInMillis() == calendar.getTimeInMillis();
    }

    @Override
    public int hashCode() {
        return Long.valueOf(calendar.getTimeInMillis()).hashCode();
    }
}

/*
 * Stand-in for the cosmocalendar library (com.applikeysolutions:cosmocalendar is not served): only
 * the members that the app calls, as a working month view.
 */
package com.applikeysolutions.cosmocalendar.selection;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.selection.criteria.BaseCriteria;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Keeps the selected days; toggleDay tells its listener after each toggle. */
public class MultipleSelectionManager {
    private final Set<Day> days = new HashSet<>();
    private final OnDaySelectedListener onDaySelectedListener;

    public MultipleSelectionManager(OnDaySelectedListener onDaySelectedListener) {
        this.onDaySelectedListener = onDaySelectedListener;
    }

    public MultipleSelectionManager(BaseCriteria criteria, OnDaySelectedListener onDaySelectedListener) {
        this(onDaySelectedListener);
    }

    public MultipleSelectionManager(List<BaseCriteria> criteria, OnDaySelectedListener onDaySelectedListener) {
        this(onDaySelectedListener);
    }

    public void toggleDay(Day day) {
        if (!days.remove(day)) {
            days.add(day);
        }
        onDaySelectedListener.onDaySelected();
    }

    public boolean isDaySelected(Day day) {
        return days.contains(day);
    }

    public void clearSelections() {
        days.clear();
    }
}

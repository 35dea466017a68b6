/*
 * Stand-in for the cosmocalendar library (com.applikeysolutions:cosmocalendar is not served): only
 * the members that the app calls, as a working month view.
 */
package com.applikeysolutions.cosmocalendar.listeners;

import com.applikeysolutions.cosmocalendar.model.Month;

public interface OnMonthChangeListener {
    void onMonthChanged(Month month);
}

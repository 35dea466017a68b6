/*
 * Stand-in for the cosmocalendar library (com.applikeysolutions:cosmocalendar is not served): only
 * the members that the app calls, as a working month view.
 */
package com.applikeysolutions.cosmocalendar.selection.criteria;

public abstract class BaseCriteria {
}

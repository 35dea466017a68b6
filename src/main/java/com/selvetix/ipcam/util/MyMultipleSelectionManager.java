/*
 * Extends the calendar library's multiple-selection manager so that, after the normal toggle, a
 * tapped day is also reported to an optional OnDayClickedListener. The three constructors pass
 * their arguments straight to the library's matching ones. setOnDayClickedListener can be called
 * at any time. Without a listener, toggleDay works like the base class except that it swallows a
 * NullPointerException.
 */
package com.selvetix.ipcam.util;

import android.support.annotation.NonNull;

import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.selection.MultipleSelectionManager;
import com.applikeysolutions.cosmocalendar.selection.OnDaySelectedListener;
import com.applikeysolutions.cosmocalendar.selection.criteria.BaseCriteria;

import java.util.List;

public class MyMultipleSelectionManager extends MultipleSelectionManager {
    private OnDayClickedListener mOnDayClickedListener;

    public interface OnDayClickedListener{
        public void onDayClicked(Day day);
    }

    public void setOnDayClickedListener(OnDayClickedListener onDayClickedListener){
        mOnDayClickedListener = onDayClickedListener;
    }

    public MyMultipleSelectionManager(OnDaySelectedListener listener) {
        super(listener);
    }

    public MyMultipleSelectionManager(@NonNull BaseCriteria criteria, OnDaySelectedListener listener) {
        super(criteria, listener);
    }

    public MyMultipleSelectionManager(@NonNull List<BaseCriteria> criterias, OnDaySelectedListener listener) {
        super(criterias, listener);
    }

    @Override
    public void toggleDay(@NonNull Day day) {
        try {
            super.toggleDay(day);
        } catch (NullPointerException ne) {
            // ignored, the click is still reported below
        }

        // Called after each toggle, whether the day ended up selected or not.
        if (null != this.mOnDayClickedListener) {
            this.mOnDayClickedListener.onDayClicked(day);
        }

    }

}

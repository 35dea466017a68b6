/*
 * Stand-in for the cosmocalendar library (com.applikeysolutions:cosmocalendar is not served): only
 * the members that the app calls, as a working month view.
 */
package com.applikeysolutions.cosmocalendar.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applikeysolutions.cosmocalendar.listeners.OnMonthChangeListener;
import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.model.Month;
import com.applikeysolutions.cosmocalendar.selection.MultipleSelectionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A month of days under a title with previous and next buttons. A tapped day goes to the selection
 * manager's toggleDay; selected days are drawn on the selected-day colour.
 */
public class CalendarView extends LinearLayout {
    private final Calendar month = Calendar.getInstance();
    private final TextView title;
    private final GridLayout grid;
    private OnMonthChangeListener onMonthChangeListener;
    private MultipleSelectionManager selectionManager;
    private int selectedDayBackgroundColor = Color.RED;

    public CalendarView(Context context) {
        this(context, null);
    }

    public CalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        month.set(Calendar.DAY_OF_MONTH, 1);
        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.addView(monthButton("<", -1));
        title = new TextView(context);
        title.setGravity(Gravity.CENTER);
        header.addView(title, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(monthButton(">", 1));
        addView(header);
        grid = new GridLayout(context);
        grid.setColumnCount(7);
        addView(grid);
        showMonth();
    }

    private Button monthButton(String text, final int delta) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                month.add(Calendar.MONTH, delta);
                showMonth();
                if (onMonthChangeListener != null) {
                    onMonthChangeListener.onMonthChanged(new Month(new Day(month.getTime())));
                }
            }
        });
        return button;
    }

    /** Builds the days of the shown month, the first one under its day of the week. */
    private void showMonth() {
        title.setText(new SimpleDateFormat("yyyy/MM", Locale.US).format(month.getTime()));
        grid.removeAllViews();
        int blanks = month.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        for (int i = 0; i < blanks; i++) {
            grid.addView(new TextView(getContext()));
        }
        Calendar date = (Calendar) month.clone();
        for (int d = 1; d <= month.getActualMaximum(Calendar.DAY_OF_MONTH); d++) {
            date.set(Calendar.DAY_OF_MONTH, d);
            final Day day = new Day(date.getTime());
            TextView dayView = new TextView(getContext());
            dayView.setText(String.valueOf(d));
            dayView.setGravity(Gravity.CENTER);
            dayView.setMinWidth(96);
            dayView.setMinHeight(96);
            dayView.setTag(day);
            dayView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (selectionManager != null) {
                        selectionManager.toggleDay(day);
                    }
                    update();
                }
            });
            grid.addView(dayView);
        }
        update();
    }

    /** Colours each day of the shown month as selected or not. */
    public void update() {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (child.getTag() instanceof Day) {
                boolean selected = selectionManager != null && selectionManager.isDaySelected((Day) child.getTag());
                child.setBackgroundColor(selected ? selectedDayBackgroundColor : Color.TRANSPARENT);
            }
        }
    }

    public void setOnMonthChangeListener(OnMonthChangeListener listener) {
        onMonthChangeListener = listener;
    }

    public void setSelectedDayBackgroundColor(int color) {
        selectedDayBackgroundColor = color;
        update();
    }

    public void setSelectionManager(MultipleSelectionManager manager) {
        selectionManager = manager;
        update();
    }

    public MultipleSelectionManager getSelectionManager() {
        return selectionManager;
    }

    public void clearSelections() {
        if (selectionManager != null) {
            selectionManager.clearSelections();
        }
        update();
        // Days toggled right after clearing are coloured once their caller is done.
        post(new Runnable() {
            @Override
            public void run() {
                update();
            }
        });
    }
}

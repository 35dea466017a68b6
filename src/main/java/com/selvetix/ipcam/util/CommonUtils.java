package com.selvetix.ipcam.util;

import android.os.AsyncTask;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CommonUtils {
    /** The camera's form of a date and time: start_time, end_time and an event's "T". */
    private static final String SIMPLE_DATE_TIME = "yyyyMMddHHmmss";
    private static final String DISPLAY_DATE = "yyyy/MM/dd";
    private static final String DISPLAY_TIME = "HH:mm:ss";

    /** Runs the task beside others, off the UI thread. */
    @SuppressWarnings("unchecked")
    public static void executeAsyncTask(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /** Runs the task after those handed in before it, off the UI thread. */
    @SuppressWarnings("unchecked")
    public static void executeAsyncTaskSerially(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.SERIAL_EXECUTOR);
    }

    public static String formatTwoDigitNumber(int number) {
        return String.format(Locale.US, "%02d", number);
    }

    public static String formatSimpleDateTime(long millis) {
        return new SimpleDateFormat(SIMPLE_DATE_TIME, Locale.US).format(millis);
    }

    /** Throws NumberFormatException for text that is not in the camera's form. */
    public static Calendar parseSimpleDateTime(String dateTime) {
        Calendar calendar = Calendar.getInstance();
        try {
            calendar.setTime(new SimpleDateFormat(SIMPLE_DATE_TIME, Locale.US).parse(dateTime));
        } catch (ParseException e) {
            throw new NumberFormatException(e.getMessage());
        }
        return calendar;
    }

    public static String formatDisplayDate(Calendar calendar) {
        return new SimpleDateFormat(DISPLAY_DATE, Locale.US).format(calendar.getTime());
    }

    public static String formatDisplayTime(Calendar calendar) {
        return new SimpleDateFormat(DISPLAY_TIME, Locale.US).format(calendar.getTime());
    }
}

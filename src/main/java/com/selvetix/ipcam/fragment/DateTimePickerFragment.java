/*
 * Shows a dialog where the user picks a playback date on a calendar page and then an hour and
 * minute on a time page, both inside a view pager that only code can move. The calendar marks the
 * days listed in the hosting VideoActivity's mHasPlaybackDataDateSet. That set is refreshed per
 * month through queryHasDataDate. Clicking a day asks the camera over HTTP for that day's recorded
 * events and stores their times in mHasTimeSet. The time page then shows "NO DATA" and recolors
 * its wheels depending on whether the picked hour matches a stored time. OK on the time page
 * reports the choice to the listener, saves it in preferences and dismisses.
 */
package com.selvetix.ipcam.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selvetix.common.NonSwipeableViewPager;
import com.selvetix.ipcam.R;
import com.selvetix.ipcam.VideoActivity;
import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.MyMultipleSelectionManager;
import com.selvetix.ipcam.util.PreferenceUtils;
import com.selvetix.ipcam.util.Utils;
import com.applikeysolutions.cosmocalendar.listeners.OnMonthChangeListener;
import com.applikeysolutions.cosmocalendar.model.Day;
import com.applikeysolutions.cosmocalendar.model.Month;
import com.applikeysolutions.cosmocalendar.view.CalendarView;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DateTimePickerFragment extends DialogFragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_CODE = "code";
    private static final String ARG_MILLIS = "millis";
    private static final String ARG_SET_PREFERENCE = "preference";

    private OnDateSetListener mListener;
    private Activity mContext;
    private int mCode;
    private long mMillis;
    private Button mOkBtn;
    private Button mCancelBtn;
    private boolean mSetPreference;
    /**
     * Set in onAttach by a plain cast, so the host activity must be a VideoActivity; the month
     * query and the day marks both go through it.
     */
    private VideoActivity mActivity;

    private CalendarView mDatePicker;
    private TextView mTV_isTimeHasData;

    private View mLayout_timepicker;
    private TimePicker mTimePicker;

    private PickerPagerAdapter mPickerPagerAdapter;
    private NonSwipeableViewPager mViewPager;

    /**
     * Epoch milliseconds of recorded events for the clicked day. The set is concurrent because the
     * OkHttp callback thread fills it while the UI thread reads it.
     */
    private Set mHasTimeSet = new ConcurrentSkipListSet<Long>();
    /**
     * Starts as the current time in onCreateView and is replaced only when a day is clicked, so
     * OK, OK without a click uses today's date.
     */
    private Calendar mSelectedDate;
    /**
     * Read from a "device" argument that the factory methods here do not write; while it is null,
     * no day is marked and no hour query is sent.
     */
    private CameraRecord mDevice;
    private int mCurrentIndex = 0;//0:calendar_view 1:time_picker


    /**
     * Starts from the stored playback time and saves the result back (setPreference true).
     */
    public static DateTimePickerFragment newInstance(Context context, int code) {
        return newInstance(code, PreferenceUtils.getPlaybackMillis(context), true);
    }

    /**
     * Uses the given millis and leaves the stored playback time untouched.
     */
    public static DateTimePickerFragment newInstance(int code, long millis) {
        return newInstance(code, millis, false);
    }

    /**
     * Values go through the arguments Bundle so they are restored when the framework recreates the
     * fragment.
     */
    public static DateTimePickerFragment newInstance(int code, long millis,
                                                     boolean setPreference) {
        DateTimePickerFragment fragment = new DateTimePickerFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CODE, code);
        args.putLong(ARG_MILLIS, millis);
        args.putBoolean(ARG_SET_PREFERENCE, setPreference);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them.
     */
    public DateTimePickerFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity is kept for runOnUiThread calls and preference reads and writes.
        this.mContext = getActivity();
        mPickerPagerAdapter = new PickerPagerAdapter();
        Bundle args = getArguments();
        if (args != null) {
            mCode = args.getInt(ARG_CODE);
            mMillis = args.getLong(ARG_MILLIS);
            mSetPreference = args.getBoolean(ARG_SET_PREFERENCE);
            // getSerializable yields null when the key is absent, leaving mDevice null.
            mDevice = (CameraRecord) args.getSerializable("device");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mSelectedDate = Calendar.getInstance();
        // requestFeature must run before the dialog's content is set, which is why it comes before
        // inflation.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_date_time_picker, container, false);

        //view_pager
        mViewPager = (NonSwipeableViewPager) view.findViewById(R.id.pager);
        // With swiping off, the page changes only through setCurrentItem from the OK button or a
        // day click.
        mViewPager.setPagingEnabled(false);
        //buttons
        mOkBtn = (Button) view.findViewById(R.id.okBtn);
        mCancelBtn = (Button) view.findViewById(R.id.cancelBtn);
        //view_pager_init
        mViewPager.setAdapter(mPickerPagerAdapter);
        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Tracked so the OK button knows whether to advance or to finish.
                mCurrentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
        //buttons_click_listener
        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the calendar page, OK only moves to the time page; the date stays whatever
                // mSelectedDate already holds.
                if (mCurrentIndex == 0) {
                    mViewPager.setCurrentItem(1);
                } else {
                    int year = mSelectedDate.get(Calendar.YEAR);
                    int monthOfYear = mSelectedDate.get(Calendar.MONTH) + 1;
                    int dayOfMonth = mSelectedDate.get(Calendar.DAY_OF_MONTH);

                    int hour = mTimePicker.getCurrentHour();
                    int minute = mTimePicker.getCurrentMinute();
                    if (mSetPreference) {
                        Calendar calendar = Calendar.getInstance();
                        calendar.set(year, monthOfYear - 1, dayOfMonth, hour, minute, 0);
                        PreferenceUtils.setPlaybackMillis(getActivity(), calendar.getTimeInMillis());
                    }
                    if (mListener != null) {
                        mListener.onDateSet(mCode, year, monthOfYear, dayOfMonth, hour, minute);
                    }
                    PreferenceUtils.setUserPickedPlaybackHour(mContext, hour);
                    PreferenceUtils.setUserPickedPlaybackMinute(mContext, minute);
                    DateTimePickerFragment.this.dismiss();
                }
            }
        });
        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimePickerFragment.this.dismiss();
            }
        });

        //calendar_picker
        mDatePicker = (CalendarView) getLayoutInflater(savedInstanceState).inflate(R.layout.datepicker, null);
        mDatePicker.setOnMonthChangeListener(new OnMonthChangeListener() {
            @Override
            public void onMonthChanged(Month month) {
                // The first day of the newly shown month supplies the year and the 1-based month
                // for the query, and the finish callback redraws the marks.
                Day firstDay = month.getFirstDay();
                Calendar calendar = firstDay.getCalendar();
                try {
                    mActivity.queryHasDataDate(mDevice, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) + 1,
                            new VideoActivity.IQueryDataDateFinish() {
                                @Override
                                public void finish() {
                                    updateCalendarDatePicker();
                                }
                            });
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
        int red = ContextCompat.getColor(getContext(), android.R.color.holo_red_light);
        mDatePicker.setSelectedDayBackgroundColor(red);
        // No day-click listener is given here; setCalendarListener attaches one later.
        MyMultipleSelectionManager manager = new MyMultipleSelectionManager(null);
        mDatePicker.setSelectionManager(manager);
        // Marks the initial days, or only attaches the click listener when there is no device.
        updateCalendarDatePicker();

        //time_picker
        mLayout_timepicker = getLayoutInflater(savedInstanceState).inflate(R.layout.timepicker, null);
        mTimePicker = (TimePicker) mLayout_timepicker.findViewById(R.id.timePicker);
        // Any change of hour or minute rechecks the "NO DATA" label and the wheel colors against
        // mHasTimeSet.
        mTimePicker.setOnTimeChangedListener(new TimePicker.OnTimeChangedListener() {
            @Override
            public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                updateTimeUI();
                updateTimeColors();
            }
        });
        mTV_isTimeHasData = (TextView) mLayout_timepicker.findViewById(R.id.tvIsTimeHasData);
        //hide_AM/PM_picker
        mTimePicker.setIs24HourView(true);

        // setHour()/setMinute() are only available from API 23 on
        if (Build.VERSION.SDK_INT > 22) {
            mTimePicker.setHour(PreferenceUtils.getUserPickedPlaybackHour(mContext));
            mTimePicker.setMinute(PreferenceUtils.getUserPickedPlaybackMinute(mContext));
        } else {
            mTimePicker.setCurrentHour(PreferenceUtils.getUserPickedPlaybackHour(mContext));
            mTimePicker.setCurrentMinute(PreferenceUtils.getUserPickedPlaybackMinute(mContext));
        }

        return view;
    }

    /**
     * A day click stores that day, jumps to the time page and starts the hour query for it.
     */
    private void setCalendarListener() {
        MyMultipleSelectionManager manager = (MyMultipleSelectionManager) mDatePicker.getSelectionManager();
        manager.setOnDayClickedListener(new MyMultipleSelectionManager.OnDayClickedListener() {
            @Override
            public void onDayClicked(Day day) {
                mSelectedDate = day.getCalendar();
                mViewPager.setCurrentItem(1);
                try {
                    // Calendar.DATE is the day of month; the month is made 1-based for the
                    // request.
                    queryHasDataTime(mSelectedDate.get(Calendar.YEAR), mSelectedDate.get(Calendar.MONTH) + 1, mSelectedDate.get(Calendar.DATE));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * With no device there is nothing to mark, so only the click listener is attached.
     */
    private void updateCalendarDatePicker() {
        if (mDevice == null) {
            setCalendarListener();
        } else
            mContext.runOnUiThread(new Runnable() {
                @SuppressWarnings("unchecked")
                @Override
                public void run() {
                    ((MyMultipleSelectionManager) mDatePicker.getSelectionManager()).setOnDayClickedListener(null);
                    // The day listener is detached and old marks are cleared before this month's
                    // days are toggled on, then the listener is reattached.
                    mDatePicker.clearSelections();

                    Set hasPlaybackDataDateSet = mActivity.mHasPlaybackDataDateSet;
                    Iterator<Long> iterator = hasPlaybackDataDateSet.iterator();
                    while (iterator.hasNext()) {
                        // Each set entry is epoch milliseconds and becomes one calendar Day to
                        // mark.
                        Date date = new Date(iterator.next());
                        Day day = new Day(date);
                        mDatePicker.getSelectionManager().toggleDay(day);
                    }
                    setCalendarListener();
                }
            });
    }

    public void setOnDateSetListener(OnDateSetListener listener) {
        this.mListener = listener;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a VideoActivity makes this cast throw ClassCastException outside the
        // try below.
        this.mActivity = (VideoActivity) activity;
        try {
            // Use the parent fragment if there's one, to receive events.
            mListener = (OnDateSetListener) getTargetFragment();
            // But if there's an activity, it gets precedence...
            if (activity instanceof OnDateSetListener) {
                // An activity that implements the interface replaces any target fragment as the
                // listener.
                mListener = (OnDateSetListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnDateSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so no result is delivered to a detached host.
        mListener = null;
    }

    /**
     * Builds the camera's event-map URL for one day and fills mHasTimeSet asynchronously. It
     * declares UnsupportedEncodingException because of the getBytes("UTF-8") call below.
     */
    private void queryHasDataTime(final int year, final int month, final int day) throws UnsupportedEncodingException {
        if (mDevice != null) {
            // Emptied before the request so hours from a previously clicked day never count for
            // this one.
            mHasTimeSet.clear();

            // A new client with a 5-second connect timeout is built for each query.
            OkHttpClient mClient = new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build();

            // When Utils.isUID accepts the host name, the request goes to the loopback address on
            // the port TUTK_p2p gives for this device; otherwise it goes straight to the host and
            // its HTTP port.
            boolean isP2P = Utils.isUID(mDevice.getHostName());
            String ip = isP2P ? "127.0.0.1" : mDevice.getHostName();
            int port = isP2P ? TUTK_p2p.getInstance().httpPortForDevice(mDevice) : mDevice.getHttpPort();
            // Numbers are not zero-padded, so the fifth day of the third month is sent as
            // month=3&day=5.
            String url = "http://" + ip + ":" + port + "/txt_rec_map.cgi"
                    + "?year=" + year + "&month=" + month + "&day=" + day;
            // Basic credentials are the Base64 of "account:password" in UTF-8; NO_WRAP keeps the
            // header value on one line.
            String auth = "Basic " + Base64.encodeToString((mDevice.getUserAccount() + ":" + mDevice.getUserPassword()).getBytes("UTF-8"), Base64.NO_WRAP);

            Request request = new Request.Builder().url(url).addHeader("AUTHORIZATION", auth).build();
            // enqueue runs the callbacks on an OkHttp thread, which is why both UI updates post to
            // the UI thread.
            mClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // The set was cleared above, so no hour of this day shows data.
                    updateTimeUI();
                    updateTimeColors();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    try {
                        // A body that is not JSON, or has no "event" array, throws JSONException;
                        // the catch below then leaves the set empty or partly filled.
                        JSONObject object = new JSONObject(response.body().string());
                        JSONArray array = object.getJSONArray("event");

                        for (int i = 0; i < array.length(); ++i) {
                            JSONObject data = array.getJSONObject(i);
                            // Only entries whose "F" equals "R" count. "U" is in seconds and
                            // becomes milliseconds, and the long literal keeps the product out of
                            // int range (1,700,000,000 × 1000 would overflow an int).
                            if (data.get("F").equals("R")) {
                                mHasTimeSet.add(data.getInt("U") * 1000L);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Runs after a parse failure as well, so the label and colors always reflect
                    // the set as it stands.
                    updateTimeUI();
                    updateTimeColors();
                }
            });
        }
    }

    /**
     * Wheel colors touch views, so the work is posted to the UI thread.
     */
    private void updateTimeColors() {
        this.mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setTimePickerTextColor();
            }
        });
    }

    /**
     * Shows 'NO DATA' if there isn't data for that time.
     */
    private void updateTimeUI() {
        this.mContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Only the hour is compared, in the device's default time zone, so any event
                // within the picked hour clears the label whatever minute is chosen.
                boolean isThereData = false;

                // mHasTimeSet is concurrent: the network callback may fill it while it is iterated here
                Iterator<Long> iterator = mHasTimeSet.iterator();
                while (iterator.hasNext()) {
                    Date date = new Date(iterator.next());
                    Calendar c = Calendar.getInstance();
                    c.setTime(date);

                    // TimePicker.getHour exists from API 23; older levels use getCurrentHour.
                    if (Build.VERSION.SDK_INT >= 23) {
                        if (c.get(Calendar.HOUR_OF_DAY) == mTimePicker.getHour()) {
                            isThereData = true;
                            break;
                        }
                    } else {
                        if (c.get(Calendar.HOUR_OF_DAY) == mTimePicker.getCurrentHour()) {
                            isThereData = true;
                            break;
                        }
                    }
                }

                // An empty string blanks the label when the hour has data.
                String noData = isThereData ? "" : "NO DATA";
                mTV_isTimeHasData.setText(noData);
            }
        });
    }

    /**
     * Compares each stored event's hour with the hour the picker currently shows and returns true
     * on the first match, so every call in one recolor pass gives the same answer.
     */
    private boolean didTheHourHaveData(int selectedHour) {
        Iterator<Long> iterator = mHasTimeSet.iterator();
        while (iterator.hasNext()) {
            Date date = new Date(iterator.next());
            Calendar c = Calendar.getInstance();
            c.setTime(date);

            if (c.get(Calendar.HOUR_OF_DAY) == mTimePicker.getCurrentHour()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Finds the platform's hour and minute NumberPickers by their system ids and, through
     * reflection, sets their wheel paint and edit-field text to dark red when the shown hour has
     * data and to gray otherwise. Returns true once a child has been colored; returns false when
     * the context is gone or nothing was colored.
     */
    private boolean setTimePickerTextColor() {
        Resources systemResources = Resources.getSystem();
        // getIdentifier returns 0 when the platform has no such id.
        int hourNumberPickerId = systemResources.getIdentifier("hour", "id", "android");
        int minuteNumberPickerId = systemResources.getIdentifier("minute", "id", "android");
        NumberPicker n_hour = (NumberPicker) mTimePicker.findViewById(hourNumberPickerId);
        NumberPicker n_minute = (NumberPicker) mTimePicker.findViewById(minuteNumberPickerId);
        final int count = n_hour.getChildCount();

        for (int i = 0; i < count; i++) {
            boolean hasData = didTheHourHaveData(i);

            Context tempContext = getContext();
            // After detach getContext is null, so coloring stops with false.
            if (tempContext == null)
                return false;

            // color
            int color = hasData ? ContextCompat.getColor(tempContext, android.R.color.holo_red_dark) : ContextCompat.getColor(tempContext, android.R.color.darker_gray);

            final View child = n_hour.getChildAt(i);
            final View child_minute = n_minute.getChildAt(i);

            if (child instanceof EditText) {
                try {
                    // mSelectorWheelPaint is a private field of NumberPicker; the reflection
                    // exceptions are logged and the loop moves on to the next child.
                    Field selectorWheelPaintField = n_hour.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField.setAccessible(true);

                    ((Paint) selectorWheelPaintField.get(n_hour)).setColor(color);
                    ((EditText) child).setTextColor(color);
                    n_hour.invalidate();

                    Field selectorWheelPaintField_minute = n_minute.getClass().getDeclaredField("mSelectorWheelPaint");
                    selectorWheelPaintField_minute.setAccessible(true);

                    ((Paint) selectorWheelPaintField_minute.get(n_minute)).setColor(color);
                    ((EditText) child_minute).setTextColor(color);
                    n_minute.invalidate();

                    // Returns after the first EditText child is handled, since the same color
                    // applies to both wheels.
                    return true;
                } catch (NoSuchFieldException e) {
                    Log.e("qqq", e.toString());
                } catch (IllegalAccessException e) {
                    Log.e("qqq", e.toString());
                } catch (IllegalArgumentException e1) {
                    Log.e("qqq", e1.toString());
                }
            }
        }

        return false;
    }

    /**
     * Interface
     */
    public interface OnDateSetListener {
        /**
         * monthOfYear is 1–12 and hourOfDay is 0–23, as built in the OK handler.
         */
        void onDateSet(int code, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute);
    }

/**
     * pagerAdapter
     */

    private class PickerPagerAdapter extends PagerAdapter {

        /**
         * Hands out the two views built in onCreateView: the calendar at position 0 and the time
         * layout at any other position.
         */
        @Override
        public Object instantiateItem(ViewGroup collection, int position) {

            View layout = null;

            if (position == 0) {
                // The calendar is inserted at index 0 so it stays the first child of the pager.
                collection.addView(mDatePicker, 0);
                layout = mDatePicker;
            } else {
                collection.addView(mLayout_timepicker);
                layout = mLayout_timepicker;
            }

            return layout;
        }

        @Override
        public void destroyItem(ViewGroup collection, int position, Object view) {
            // Always removes the pager's first child, whatever the position.
            collection.removeViewAt(0);
        }

        @Override
        public int getCount() {
            // Exactly two pages: calendar and time picker.
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object returned by instantiateItem is the view itself.
            return view == object;
        }
    }


}

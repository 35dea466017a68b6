/*
 * Shows a dialog that lets the user pick a date and then a time on two pages of a pager, starting
 * from a millisecond time passed in its arguments. The first OK press moves from the date page to
 * the time page. The second reads both pickers, optionally stores the chosen moment as the
 * playback time preference, reports the result with a 1-based month and the caller's code to the
 * listener found in onAttach, and closes the dialog. Both pickers are built in onCreateView, and
 * the adapter only places them in the pager.
 */
package com.selvetix.ipcam.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.view.ContextThemeWrapper;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.selvetix.common.WrapContentViewPager;
import com.selvetix.ipcam.R;
import com.selvetix.ipcam.util.PreferenceUtils;

import java.util.Calendar;

public class DateTimePickerFragmentOld extends DialogFragment {
    /**
     * Set in onAttach and cleared in onDetach; while it is null the result is not reported, though
     * the preference may still be written.
     */
    private OnDateSetListener mListener;

    public interface OnDateSetListener {
        /**
         * @param month 1-based month of year
         */
        void onDateSet(int code, int year, int month, int day, int hour, int min);
    }

    private static final String ARG_CODE = "code";
    private static final String ARG_MILLIS = "millis";
    private static final String ARG_SET_PREFERENCE = "preference";
    private Button mOkBtn, mCancelBtn;

    private WrapContentViewPager mViewPager;
    /**
     * Index of the page on screen, kept by the page-change listener; 0 is the date page, 1 the
     * time page, and it decides what OK does.
     */
    private int mCurrentIndex = 0;
    private PickerPagerAdapter mPickerPagerAdapter;
    private DatePicker mDatePicker;
    private TimePicker mTimePicker;

    /**
     * Copied from the arguments in onCreate: mCode is echoed back to the listener so one listener
     * can tell several dialogs apart, mMillis seeds both pickers, and mSetPreference decides
     * whether OK writes the playback time.
     */
    private int mCode;
    private long mMillis;
    private boolean mSetPreference;

    /**
     * Use the saved playback time, and update the preference.
     */
    public static DateTimePickerFragmentOld newInstance(Context context, int code) {
        // Reads the stored playback time and asks for it to be written back when OK is pressed on
        // the time page.
        return newInstance(code, PreferenceUtils.getPlaybackMillis(context), true);
    }

    /**
     * Use custom time, won't update preference.
     */
    public static DateTimePickerFragmentOld newInstance(int code, long millis) {
        return newInstance(code, millis, false);
    }

    /**
     * All settings travel in the arguments bundle so they are restored with the fragment; onCreate
     * reads them back.
     */
    public static DateTimePickerFragmentOld newInstance(int code, long millis, boolean setPreference) {
        DateTimePickerFragmentOld fragment = new DateTimePickerFragmentOld();
        Bundle args = new Bundle();
        args.putInt(ARG_CODE, code);
        args.putLong(ARG_MILLIS, millis);
        args.putBoolean(ARG_SET_PREFERENCE, setPreference);
        fragment.setArguments(args);
        return fragment;
    }

    public DateTimePickerFragmentOld() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPickerPagerAdapter = new PickerPagerAdapter();

        Bundle args = getArguments();
        if (args != null) {
            mCode = args.getInt(ARG_CODE);
            mMillis = args.getLong(ARG_MILLIS);
            mSetPreference = args.getBoolean(ARG_SET_PREFERENCE);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Drops the title bar; a window feature has to be requested before the dialog's content is
        // set, which is why this comes first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        View view = inflater.inflate(R.layout.fragment_date_time_picker_old, container, false);
        mViewPager = (WrapContentViewPager) view.findViewById(R.id.pager);
        mOkBtn = (Button) view.findViewById(R.id.okBtn);
        mCancelBtn = (Button) view.findViewById(R.id.cancelBtn);

        // The adapter is attached before the pickers exist, so the pager must not ask for its
        // pages before the code below has built both pickers.
        mViewPager.setAdapter(mPickerPagerAdapter);

        mViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                mCurrentIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        mOkBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On the date page OK only advances to the time page, so the result is never sent
                // from the first page.
                if (mCurrentIndex == 0) {
                    mViewPager.setCurrentItem(1);
                } else {
                    int year = mDatePicker.getYear();
                    // DatePicker months start at 0, so 1 is added to meet the listener's 1-based
                    // contract; for March, getMonth gives 2 and month becomes 3.
                    int month = mDatePicker.getMonth() + 1;
                    int day = mDatePicker.getDayOfMonth();
                    int hour = mTimePicker.getCurrentHour();
                    int min = mTimePicker.getCurrentMinute();

                    if (mSetPreference) {
                        Calendar calendar = Calendar.getInstance();
                        // Calendar wants the 0-based month again, so month 3 goes back in as 2;
                        // seconds are zeroed.
                        calendar.set(year, month - 1, day, hour, min, 0);
                        PreferenceUtils.setPlaybackMillis(getActivity(), calendar.getTimeInMillis());
                    }

                    if (mListener != null) {
                        mListener.onDateSet(mCode, year, month, day, hour, min);
                    }

                    dismiss();
                }
            }
        });

        mCancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        Context context = getActivity();
        Calendar calendar = Calendar.getInstance();

        // Both pickers start from this moment, split into fields in the device's default time
        // zone.
        calendar.setTimeInMillis(mMillis);



        // Inflated without a parent because the adapter adds it to the pager itself.
        mDatePicker = (DatePicker) getLayoutInflater(savedInstanceState).inflate(R.layout.datepicker_old, null);
        // The calendar view is turned off so only the date spinners show; the call is made only
        // from HONEYCOMB_MR1 up.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            mDatePicker.setCalendarViewShown(false);
        }
        mDatePicker.updateDate(calendar.get(Calendar.YEAR),
                calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));

        // Built in code with a Holo light dialog theme, which sets the picker's look; it has no
        // parent until the adapter adds it.
        mTimePicker = new TimePicker(new ContextThemeWrapper(getActivity(),
                android.R.style.Theme_Holo_Light_Dialog_NoActionBar));
        // Follows the device's 12/24-hour setting.
        mTimePicker.setIs24HourView(DateFormat.is24HourFormat(context));
        // setHour and setMinute exist only above LOLLIPOP_MR1; lower levels use the setCurrentHour
        // and setCurrentMinute forms.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            mTimePicker.setHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setMinute(calendar.get(Calendar.MINUTE));
        } else {
            mTimePicker.setCurrentHour(calendar.get(Calendar.HOUR_OF_DAY));
            mTimePicker.setCurrentMinute(calendar.get(Calendar.MINUTE));
        }

        return view;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The target fragment is tried first, and a host activity that implements the
            // interface replaces it. A target fragment that does not implement it makes this cast
            // throw, which is rethrown below; a null target gives a null listener.
            mListener = (OnDateSetListener) getTargetFragment();
            if (activity instanceof OnDateSetListener) {
                mListener = (OnDateSetListener) activity;
            }
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnDateSetListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * Serves the two ready-made pickers: position 0 is the date picker, any other position the
     * time picker, and pages are matched by identity.
     */
    private class PickerPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            if (position == 0) {
                // Added at index 0 so the date picker comes first among the container's children.
                container.addView(mDatePicker, 0);
                return mDatePicker;
            } else {
                container.addView(mTimePicker);
                return mTimePicker;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeViewAt(0);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }
    }
}

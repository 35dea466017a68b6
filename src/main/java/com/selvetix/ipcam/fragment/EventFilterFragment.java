/*
 * Edits an event filter for one camera: four event-type switches, a start and an end time, an
 * all-channels switch and one check box per camera channel. The filter comes from the arguments,
 * else from the saved preference string, else a default one, and updateViews and
 * appendChannelCheckBoxes copy it into the widgets. From then on the widgets hold the edits, and
 * getEventFilter copies them back into the same filter object, parsing the times from the text
 * shown. Each time row opens the date-time dialog with this fragment as its target, and the result
 * comes back through onDateSet.
 */
package com.selvetix.ipcam.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvetix.ipcam.EventFilter;
import com.selvetix.ipcam.R;
import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.PreferenceUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class EventFilterFragment extends Fragment implements
        DateTimePickerFragmentOld.OnDateSetListener {
    private static final String TAG = EventFilterFragment.class.getSimpleName();

    /**
     * Codes passed to the dialog and echoed back in onDateSet to tell which time row to update.
     */
    private static final int CODE_START = 0;
    private static final int CODE_END = 1;

    private EventFilter mEventFilter;
    private CameraRecord mCameraRecord;
    /**
     * Pattern shared by display and parsing: updateViews formats with it, onDateSet writes text in
     * the same shape, and getEventFilter parses that text back, so changing one side breaks the
     * round trip.
     */
    private SimpleDateFormat mDateTimeFormatter;

    private SwitchCompat mRecordingSwitch;
    private SwitchCompat mAlarmSwitch;
    private SwitchCompat mMovingSwitch;
    private SwitchCompat mLostSwitch;
    private TextView mStartTimeSummary;
    private TextView mEndTimeSummary;
    private SwitchCompat mAllChannels;
    private LinearLayout mChannelContainer;

    /**
     * Index i holds the box for channel i + 1.
     */
    private CheckBox[] mChannelCheckBoxes;

    public static EventFilterFragment newInstance(EventFilter filter, CameraRecord cameraRecord) {
        EventFilterFragment fragment = new EventFilterFragment();
        Bundle args = new Bundle();
        args.putParcelable("event_filter", filter);
        args.putSerializable("device", cameraRecord);
        fragment.setArguments(args);
        return fragment;
    }

    public EventFilterFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mDateTimeFormatter = new SimpleDateFormat("yyyy/MM/dd HH:mm");

        Bundle args = getArguments();
        mEventFilter = args.getParcelable("event_filter");
        // no filter passed in, try the one saved in preference
        if (mEventFilter == null) {
            String filter = PreferenceUtils.getEventFilter(getActivity());
            if (!TextUtils.isEmpty(filter)) {
                mEventFilter = new EventFilter(filter);
            } else {
               mEventFilter = new EventFilter();
            }
        }

        mCameraRecord = (CameraRecord) args.getSerializable("device");
        // The array has no boxes until onCreateView runs, so getEventFilter must not be called
        // before the view exists.
        mChannelCheckBoxes = new CheckBox[mCameraRecord.getTotalChannel()];
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_event_filter, container, false);

        mRecordingSwitch = (SwitchCompat) view.findViewById(R.id.recording_toggle);
        mAlarmSwitch = (SwitchCompat) view.findViewById(R.id.alarm_toggle);
        mMovingSwitch = (SwitchCompat) view.findViewById(R.id.moving_toggle);
        mLostSwitch = (SwitchCompat) view.findViewById(R.id.lost_toggle);
        mStartTimeSummary = (TextView) view.findViewById(R.id.start_time_summary);
        mEndTimeSummary = (TextView) view.findViewById(R.id.end_time_summary);
        mAllChannels = (SwitchCompat) view.findViewById(R.id.all_channels_toggle);
        mChannelContainer = (LinearLayout) view.findViewById(R.id.channel_container);

        view.findViewById(R.id.start_time_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                // getEventFilter runs first so the dialog opens at the time now shown, not the one
                // last stored in the filter; it also writes every other widget into the filter.
                DateTimePickerFragmentOld dialogFragment = DateTimePickerFragmentOld.newInstance(CODE_START,
                        getEventFilter().getStartTime());
                // The target fragment is how the dialog's onAttach finds this fragment as its
                // listener.
                dialogFragment.setTargetFragment(EventFilterFragment.this, 0);
                dialogFragment.show(fm, "start time");
            }
        });

        view.findViewById(R.id.end_time_item).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FragmentManager fm = getActivity().getSupportFragmentManager();
                DateTimePickerFragmentOld dialogFragment = DateTimePickerFragmentOld.newInstance(CODE_END,
                        getEventFilter().getEndTime());
                dialogFragment.setTargetFragment(EventFilterFragment.this, 0);
                dialogFragment.show(fm, "end time");
            }
        });

        // The switches are set here, and the all-channels listener is attached only at the end of
        // appendChannelCheckBoxes, so this initial setChecked triggers nothing.
        updateViews();
        appendChannelCheckBoxes();

        return view;
    }

    private void updateViews() {
        mRecordingSwitch.setChecked(mEventFilter.isRecordingEnabled());
        mAlarmSwitch.setChecked(mEventFilter.isAlarmEnabled());
        mMovingSwitch.setChecked(mEventFilter.isMovingDetectionEnabled());
        mLostSwitch.setChecked(mEventFilter.isImageLostEnabled());
        mStartTimeSummary.setText(mDateTimeFormatter.format(new Date(mEventFilter.getStartTime())));
        mEndTimeSummary.setText(mDateTimeFormatter.format(new Date(mEventFilter.getEndTime())));
        mAllChannels.setChecked(mEventFilter.isAllChannelsEnabled());
    }

    @Override
    public void onDateSet(int code, int year, int month, int day, int hour, int min) {
        // Matches the formatter pattern so getEventFilter can parse it back; the month arrives
        // 1-based, and month 3, day 5, hour 9, minute 7 give 03/05 09:07 after the year.
        String dateTime = String.format("%d/%02d/%02d %02d:%02d", year, month, day,
                hour, min);
        // Any code other than CODE_START updates the end time row.
        if (code == CODE_START) {
            mStartTimeSummary.setText(dateTime);
        } else {
            mEndTimeSummary.setText(dateTime);
        }
    }

    /**
     * Returns the same filter instance, updated in place from the widgets, so every caller shares
     * it.
     */
    public EventFilter getEventFilter() {
        mEventFilter.setRecordingEnabled(mRecordingSwitch.isChecked());
        mEventFilter.setAlarmEnabled(mAlarmSwitch.isChecked());
        mEventFilter.setMovingDetectionEnabled(mMovingSwitch.isChecked());
        mEventFilter.setImageLostEnabled(mLostSwitch.isChecked());
        // A parse failure is only logged: the setter that failed and any after it in this block
        // leave the filter's old time, while the other fields are still updated.
        try {
            mEventFilter.setStartTime(mDateTimeFormatter.parse(mStartTimeSummary.getText().toString()).getTime());
            mEventFilter.setEndTime(mDateTimeFormatter.parse(mEndTimeSummary.getText().toString()).getTime());
        } catch (ParseException e) {
            Log.e(TAG, e.getMessage());
        }

        mEventFilter.setAllChannelsEnabled(mAllChannels.isChecked());
        // The channel list is rebuilt from scratch: the list getChannels returns is cleared and
        // each checked box adds the channel number in its tag, so only channel 2 checked gives a
        // list holding just 2.
        ArrayList<Integer> channels = mEventFilter.getChannels();
        channels.clear();

        for (CheckBox checkBox : mChannelCheckBoxes) {
            if (checkBox.isChecked()) {
                mEventFilter.addChannel((Integer) checkBox.getTag());
            }
        }

        return mEventFilter;
    }

    private void appendChannelCheckBoxes() {
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        for (int i = 0, num = mCameraRecord.getTotalChannel(); i < num; ++i) {
            int channelNum = i + 1;
            View view = inflater.inflate(R.layout.check_box, null);
            ((TextView) view.findViewById(R.id.name)).setText(getString(R.string.event_channel, channelNum));
            mChannelCheckBoxes[i] = (CheckBox) view.findViewById(R.id.channel);
            // A box starts checked when the filter covers all channels or lists this 1-based
            // channel; the change listener is attached after this, so the initial state fires
            // nothing.
            mChannelCheckBoxes[i].setChecked(mEventFilter.isAllChannelsEnabled() || mEventFilter.getChannels().contains(channelNum));
            mChannelCheckBoxes[i].setOnCheckedChangeListener(mChannelCheckedChangeListener);
            // The tag carries the 1-based channel number that getEventFilter reads back.
            mChannelCheckBoxes[i].setTag(channelNum);

            if (i == num - 1) {
                // hide divider on last item
                view.findViewById(R.id.divider).setVisibility(View.GONE);
            }

            mChannelContainer.addView(view);
        }

        // Attached only now because its listener walks the whole box array, which is full only
        // after the loop.
        mAllChannels.setOnCheckedChangeListener(mAllChannelsCheckedChangeListener);
    }

    /**
     * Only an uncheck matters: once any channel is off, not all channels are selected.
     */
    private CompoundButton.OnCheckedChangeListener mChannelCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            if (!isChecked) {
                // when one of the channel is unchecked, uncheck toggle button
                mAllChannels.setOnCheckedChangeListener(null);
                // The all-channels listener is detached around this call, since otherwise
                // switching it off would uncheck every channel box.
                mAllChannels.setChecked(false);
                mAllChannels.setOnCheckedChangeListener(mAllChannelsCheckedChangeListener);
            }
        }
    };

    private CompoundButton.OnCheckedChangeListener mAllChannelsCheckedChangeListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Turning the switch on checks every box and turning it off clears every box; each
            // box's own listener then fires but acts only on uncheck, finding the switch already
            // off.
            for (CheckBox checkBox : mChannelCheckBoxes) {
                checkBox.setChecked(isChecked);
            }
        }
    };
}

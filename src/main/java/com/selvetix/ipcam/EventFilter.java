package com.selvetix.ipcam;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Which events the event list shows: the event types, a time range in milliseconds and the
 * channels (1-based, as the camera numbers them). toString() gives the form that
 * EventFilter(String) reads back and PreferenceUtils keeps.
 */
public class EventFilter implements Parcelable {
    private static final long DEFAULT_RANGE_MILLIS = 24L * 60 * 60 * 1000;

    private boolean recordingEnabled = true;
    private boolean alarmEnabled = true;
    private boolean movingDetectionEnabled = true;
    private boolean imageLostEnabled = true;
    private long startTime;
    private long endTime;
    private boolean allChannelsEnabled = true;
    private ArrayList<Integer> channels = new ArrayList<>();

    /** Every type and every channel, over the day that ends now. */
    public EventFilter() {
        endTime = System.currentTimeMillis();
        startTime = endTime - DEFAULT_RANGE_MILLIS;
    }

    /** Reads what toString() wrote: "recording,alarm,moving,lost,start,end,all,ch;ch;...". */
    public EventFilter(String filter) {
        String[] fields = filter.split(",", -1);
        recordingEnabled = Boolean.parseBoolean(fields[0]);
        alarmEnabled = Boolean.parseBoolean(fields[1]);
        movingDetectionEnabled = Boolean.parseBoolean(fields[2]);
        imageLostEnabled = Boolean.parseBoolean(fields[3]);
        startTime = Long.parseLong(fields[4]);
        endTime = Long.parseLong(fields[5]);
        allChannelsEnabled = Boolean.parseBoolean(fields[6]);
        if (!fields[7].isEmpty()) {
            for (String channel : fields[7].split(";")) {
                channels.add(Integer.parseInt(channel));
            }
        }
    }

    private EventFilter(Parcel in) {
        this(in.readString());
    }

    public boolean isRecordingEnabled() {
        return recordingEnabled;
    }

    public void setRecordingEnabled(boolean recordingEnabled) {
        this.recordingEnabled = recordingEnabled;
    }

    public boolean isAlarmEnabled() {
        return alarmEnabled;
    }

    public void setAlarmEnabled(boolean alarmEnabled) {
        this.alarmEnabled = alarmEnabled;
    }

    public boolean isMovingDetectionEnabled() {
        return movingDetectionEnabled;
    }

    public void setMovingDetectionEnabled(boolean movingDetectionEnabled) {
        this.movingDetectionEnabled = movingDetectionEnabled;
    }

    public boolean isImageLostEnabled() {
        return imageLostEnabled;
    }

    public void setImageLostEnabled(boolean imageLostEnabled) {
        this.imageLostEnabled = imageLostEnabled;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }

    public boolean isAllChannelsEnabled() {
        return allChannelsEnabled;
    }

    public void setAllChannelsEnabled(boolean allChannelsEnabled) {
        this.allChannelsEnabled = allChannelsEnabled;
    }

    /** The list itself, so that callers may clear and refill it. */
    public ArrayList<Integer> getChannels() {
        return channels;
    }

    public void addChannel(int channel) {
        channels.add(channel);
    }

    @Override
    public String toString() {
        return recordingEnabled + "," + alarmEnabled + "," + movingDetectionEnabled + ","
                + imageLostEnabled + "," + startTime + "," + endTime + "," + allChannelsEnabled
                + "," + TextUtils.join(";", channels);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof EventFilter && toString().equals(o.toString());
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(toString());
    }

    public static final Creator<EventFilter> CREATOR = new Creator<EventFilter>() {
        @Override
        public EventFilter createFromParcel(Parcel in) {
            return new EventFilter(in);
        }

        @Override
        public EventFilter[] newArray(int size) {
            return new EventFilter[size];
        }
    };
}

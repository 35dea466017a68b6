package com.selvetix.ipcam;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.orm.SugarRecord;
import com.selvetix.common.DoubleClickListener;
import com.selvetix.common.MicrophonePlayer;
import com.selvetix.common.MyPercentRelativeLayout;
import com.selvetix.common.PermissionManager;
import com.selvetix.common.Slider;
import com.selvetix.ipcam.fragment.ChannelSelectDialogFragment;
import com.selvetix.ipcam.fragment.DateTimePickerFragment;
import com.selvetix.ipcam.fragment.PageSelectDialogFragment;
import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.AudioPlayer;
import com.selvetix.ipcam.util.CommonUtils;
import com.selvetix.ipcam.util.PtzControl;
import com.selvetix.ipcam.util.Utils;
import com.tutk.IOTC.TUTK_p2p;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * A camera's video: pages of VIDEO_COUNT channels in the camera's channel sequence, or one channel
 * alone; live or played back from a time; PTZ, listen and talk for the shown channel.
 */
public class VideoActivity extends AppCompatActivity implements DateTimePickerFragment.OnDateSetListener {
    private static final int VIDEO_COUNT = 4;
    private static final int REQUEST_MICROPHONE = 1;
    private static final int REQUEST_ARCHIVE = 2;
    private static final int REQUEST_EVENTS = 3;
    private static final int CODE_PLAYBACK = 0;
    private static final long TICK_MILLIS = 500;
    private static final int SLIDER_STEP_SECONDS = 10 * 60;

    public static boolean isVideoActivityInStack = false;

    /** Days of the shown month that have recordings, in epoch milliseconds. */
    public Set<Long> mHasPlaybackDataDateSet = new TreeSet<>();

    public interface IQueryDataDateFinish {
        void finish();
    }

    private CameraRecord mCameraRecord;
    private final ArrayList<Integer> mChannelSequence = new ArrayList<>();
    private List<String> mTitles = new ArrayList<>();
    private int mPage;
    private int mCurrentChannel;
    private boolean mSingleChannel;
    private boolean mZoomedIn;
    /** Where playback is, in epoch seconds; -1 while live. */
    private long mPlaybackSeconds = -1;
    private long mPlaybackDayStart;
    private boolean mPaused;
    private boolean mSeeking;
    private String mArchivePath;
    private final AtomicBoolean mUserLevelIsEnough = new AtomicBoolean(false);

    private AudioPlayer mAudioPlayer;
    private MicrophonePlayer mMicrophonePlayer;
    private PtzControl mPtzControl;
    /** The channel views, in page order. */
    private View[] mCells;
    private Slider mSlider;
    private TextView mPlaybackTime;
    private TextView mArchiveText;
    private final Handler mHandler = new Handler();

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case NativeCalls.NotificationGotDecodedVideo: {
                    View cell = cellOf(intent.getIntExtra("channel", -1));
                    if (cell != null) {
                        Bitmap bitmap = intent.getParcelableExtra("message");
                        ((ImageView) cell.findViewById(R.id.video)).setImageBitmap(bitmap);
                    }
                    break;
                }
                case NativeCalls.NotificationRtspOpenConnectionTimeOut:
                    Toast.makeText(context, R.string.error_rtsp_timeout, Toast.LENGTH_SHORT).show();
                    break;
                case NativeCalls.NotificationRtspOpenConnectionInvalidData:
                    Toast.makeText(context, R.string.error_rtsp_invalid_data, Toast.LENGTH_SHORT).show();
                    break;
                case NativeCalls.NotificationRtspOpenConnectionUNAUTHORIZED:
                    Toast.makeText(context, R.string.error_rtsp_unauthorized, Toast.LENGTH_SHORT).show();
                    break;
                case NativeCalls.NotificationAvsArchiveCompleted:
                    mArchiveText.setText(getString(R.string.text_archive_completed, mArchivePath));
                    Toast.makeText(context, mArchiveText.getText(), Toast.LENGTH_LONG).show();
                    mArchivePath = null;
                    break;
            }
        }
    };

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            if (mPlaybackSeconds >= 0 && !mSeeking) {
                long seconds = (long) NativeCalls.getCurrentSeconds();
                mSlider.setProgress((int) ((seconds - mPlaybackDayStart) / SLIDER_STEP_SECONDS));
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(seconds * 1000);
                mPlaybackTime.setText(CommonUtils.formatDisplayDate(calendar) + " " + CommonUtils.formatDisplayTime(calendar));
            }
            if (mArchivePath != null) {
                mArchiveText.setText(getString(R.string.text_archive_progress, (int) (NativeCalls.getArchiveProgress() * 100)));
            }
            mHandler.postDelayed(this, TICK_MILLIS);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        isVideoActivityInStack = true;

        mCameraRecord = SugarRecord.findById(CameraRecord.class, getIntent().getLongExtra("KEY_ID", -1));
        setTitle(mCameraRecord.getName());
        String sequence = mCameraRecord.getmChannelSequence();
        if (!TextUtils.isEmpty(sequence)) {
            for (String id : sequence.split(",")) {
                mChannelSequence.add(Integer.parseInt(id.trim()));
            }
        } else {
            for (int id = 0; id < Math.max(mCameraRecord.getTotalChannel(), 1); id++) {
                mChannelSequence.add(id);
            }
        }

        mAudioPlayer = new AudioPlayer(this);
        mMicrophonePlayer = new MicrophonePlayer(this);
        mPtzControl = (PtzControl) findViewById(R.id.ptzControl);
        mCells = new View[]{findViewById(R.id.cell1), findViewById(R.id.cell2), findViewById(R.id.cell3), findViewById(R.id.cell4)};
        mSlider = (Slider) findViewById(R.id.slider);
        // The playback day in steps of SLIDER_STEP_SECONDS, few enough that the thumb, which
        // Slider only lets a drag start from, is within a finger's reach.
        mSlider.setMax(24 * 60 * 60 / SLIDER_STEP_SECONDS);
        mPlaybackTime = (TextView) findViewById(R.id.tvPlaybackTime);
        mArchiveText = (TextView) findViewById(R.id.tvArchive);

        // From a push or the event list: the device's 1-based channel number, 0 for none.
        int channelId = getIntent().getIntExtra("channel_id", 0);
        mSingleChannel = channelId > 0;
        selectChannel(channelId > 0 ? channelId - 1 : mChannelSequence.get(0));

        for (View cell : mCells) {
            cell.setOnClickListener(new DoubleClickListener() {
                @Override
                public void onSingleClick(View v) {
                    selectChannel((Integer) v.getTag());
                }

                @Override
                public void onDoubleClick(View v) {
                    mSingleChannel = !mSingleChannel;
                    selectChannel((Integer) v.getTag());
                    savePlaybackPosition();
                    restartStreaming();
                }
            });
        }

        ((MyPercentRelativeLayout) findViewById(R.id.videoRoot)).setOnGestureListener(new MyPercentRelativeLayout.OnMyGestureListener() {
            @Override
            public void onSwipeRight() {
                if (mPage > 0) {
                    pageSelected(mPage - 1);
                }
            }

            @Override
            public void onSwipeLeft() {
                if ((mPage + 1) * VIDEO_COUNT < mChannelSequence.size()) {
                    pageSelected(mPage + 1);
                }
            }

            @Override
            public void onZoomIn() {
                if (!mZoomedIn) {
                    // Only the zoomed channel streams while ZoomInActivity is in front.
                    mZoomedIn = true;
                    savePlaybackPosition();
                    restartStreaming();
                    Intent intent = new Intent(VideoActivity.this, ZoomInActivity.class);
                    intent.putExtra(ZoomInActivity.KEY_Channel, mCurrentChannel);
                    startActivity(intent);
                }
            }
        });

        setUpButtons();

        Utils.getCameraTitlesWithDevice(mCameraRecord, new Utils.GetTitlesCallback() {
            @Override
            public void result(final ArrayList<String> titles) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mTitles = titles;
                        showChannels();
                    }
                });
            }
        });
        Utils.getUserLevelWithDevice(mCameraRecord, mUserLevelIsEnough);
    }

    private void setUpButtons() {
        findViewById(R.id.buttonPage).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PageSelectDialogFragment.newInstance(mChannelSequence, VIDEO_COUNT)
                        .show(getSupportFragmentManager(), PageSelectDialogFragment.getFragmentTag());
            }
        });
        findViewById(R.id.buttonChannel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ChannelSelectDialogFragment.newInstance(mCameraRecord, mCurrentChannel)
                        .show(getSupportFragmentManager(), ChannelSelectDialogFragment.getFragmentTag());
            }
        });
        findViewById(R.id.buttonPtz).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPtzControl.getVisibility() == View.VISIBLE) {
                    mPtzControl.setVisibility(View.GONE);
                } else if (mUserLevelIsEnough.get()) {
                    mPtzControl.setVisibility(View.VISIBLE);
                } else {
                    Toast.makeText(VideoActivity.this, R.string.error_ptz_not_allowed, Toast.LENGTH_SHORT).show();
                }
            }
        });
        findViewById(R.id.buttonSpeaker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    stopSpeaker();
                } else {
                    NativeCalls.startSpeaker(8000);
                    mAudioPlayer.open(mCurrentChannel);
                    v.setSelected(true);
                }
            }
        });
        findViewById(R.id.buttonMic).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.isSelected()) {
                    stopTalking();
                } else if (PermissionManager.needStoragePermissionGranted(VideoActivity.this,
                        Manifest.permission.RECORD_AUDIO, REQUEST_MICROPHONE)) {
                    startTalking();
                }
            }
        });
        findViewById(R.id.buttonPlayback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateTimePicker();
            }
        });
        findViewById(R.id.buttonEvents).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(VideoActivity.this, EventActivity.class);
                intent.putExtra("device", mCameraRecord);
                startActivityForResult(intent, REQUEST_EVENTS);
            }
        });
        setUpPlaybackButtons();
    }

    private void setUpPlaybackButtons() {
        final Button pause = (Button) findViewById(R.id.buttonPause);
        pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mPaused) {
                    NativeCalls.resumeStreaming();
                } else {
                    NativeCalls.pauseStreaming();
                }
                mPaused = !mPaused;
                pause.setText(mPaused ? R.string.text_resume : R.string.text_pause);
            }
        });
        findViewById(R.id.buttonRewind).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeCalls.rewindStreaming();
            }
        });
        findViewById(R.id.buttonFastForward).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                NativeCalls.fastForwardStreaming();
            }
        });
        findViewById(R.id.buttonLive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mPlaybackSeconds = -1;
                findViewById(R.id.playbackBar).setVisibility(View.GONE);
                NativeCalls.stopSeekStreaming();
                restartStreaming();
            }
        });
        findViewById(R.id.buttonArchive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (PermissionManager.needStoragePermissionGranted(VideoActivity.this,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_ARCHIVE)) {
                    startArchive();
                }
            }
        });
        mSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mSeeking = true;
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                mSeeking = false;
                mPlaybackSeconds = mPlaybackDayStart + seekBar.getProgress() * (long) SLIDER_STEP_SECONDS;
                seekPlayback();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction(NativeCalls.NotificationGotDecodedVideo);
        filter.addAction(NativeCalls.NotificationRtspOpenConnectionTimeOut);
        filter.addAction(NativeCalls.NotificationRtspOpenConnectionInvalidData);
        filter.addAction(NativeCalls.NotificationRtspOpenConnectionUNAUTHORIZED);
        filter.addAction(NativeCalls.NotificationAvsArchiveCompleted);
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, filter);
        mZoomedIn = false;
        restartStreaming();
        mHandler.post(mTick);
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mHandler.removeCallbacks(mTick);
        savePlaybackPosition();
        if (!mZoomedIn) {
            NativeCalls.stopStreaming();
        }
        stopSpeaker();
        stopTalking();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isVideoActivityInStack = false;
        mAudioPlayer.release();
    }

    /** The channels on screen: the shown page of the sequence, or the shown channel alone. */
    private List<Integer> shownChannels() {
        if (mSingleChannel) {
            return Collections.singletonList(mCurrentChannel);
        }
        int start = mPage * VIDEO_COUNT;
        return mChannelSequence.subList(start, Math.min(start + VIDEO_COUNT, mChannelSequence.size()));
    }

    private View cellOf(int channel) {
        for (View cell : mCells) {
            if (cell.getVisibility() == View.VISIBLE && Integer.valueOf(channel).equals(cell.getTag())) {
                return cell;
            }
        }
        return null;
    }

    private void showChannels() {
        List<Integer> shown = shownChannels();
        findViewById(R.id.videoRow2).setVisibility(mSingleChannel ? View.GONE : View.VISIBLE);
        for (int i = 0; i < mCells.length; i++) {
            View cell = mCells[i];
            if (i >= shown.size()) {
                cell.setVisibility(mSingleChannel ? View.GONE : View.INVISIBLE);
                cell.setTag(null);
                continue;
            }
            int channel = shown.get(i);
            if (!Integer.valueOf(channel).equals(cell.getTag())) {
                ((ImageView) cell.findViewById(R.id.video)).setImageDrawable(null);
            }
            cell.setTag(channel);
            cell.setVisibility(View.VISIBLE);
            cell.setSelected(channel == mCurrentChannel);
            String title = channel < mTitles.size() ? mTitles.get(channel) : "";
            ((TextView) cell.findViewById(R.id.title)).setText(TextUtils.isEmpty(title)
                    ? getString(R.string.event_channel, channel + 1) : title);
        }
    }

    /** Makes channel the one that PTZ, listen, playback and the channel dialog act on. */
    private void selectChannel(int channel) {
        mCurrentChannel = channel;
        mPage = Math.max(mChannelSequence.indexOf(channel), 0) / VIDEO_COUNT;
        mPtzControl.setChannel(mCameraRecord, channel);
        mAudioPlayer.changeChannel(channel);
        showChannels();
    }

    private void restartStreaming() {
        NativeCalls.stopStreaming();
        boolean isP2P = Utils.isUID(mCameraRecord.getHostName());
        String uri = "rtsp://" + (isP2P ? "127.0.0.1" : mCameraRecord.getHostName()) + ":"
                + (isP2P ? TUTK_p2p.getInstance().rtspPortForDevice(mCameraRecord) : mCameraRecord.getRtspPort());
        List<Integer> channels = mZoomedIn ? Collections.singletonList(mCurrentChannel) : shownChannels();
        for (int channel : channels) {
            NativeCalls.startStreaming(channel, mCameraRecord.getUserAccount(), mCameraRecord.getUserPassword(),
                    uri, 0, mCameraRecord.isSecondaryStream());
        }
        if (mPlaybackSeconds >= 0) {
            seekPlayback();
        }
    }

    /** Plays back from mPlaybackSeconds on, running: the pause button says so. */
    private void seekPlayback() {
        NativeCalls.startSeekStreaming((int) mPlaybackSeconds);
        mPaused = false;
        ((Button) findViewById(R.id.buttonPause)).setText(R.string.text_pause);
    }

    /** Keeps where playback is now, for a restart to go on from there. */
    private void savePlaybackPosition() {
        if (mPlaybackSeconds >= 0) {
            mPlaybackSeconds = (long) NativeCalls.getCurrentSeconds();
        }
    }

    public void reorderToChannel(int channelId) {
        // The picked channel takes the place of the shown one, which takes the picked one's.
        int shownIndex = mChannelSequence.indexOf(mCurrentChannel);
        int pickedIndex = mChannelSequence.indexOf(channelId);
        mChannelSequence.set(shownIndex, channelId);
        mChannelSequence.set(pickedIndex, mCurrentChannel);
        mCameraRecord.setmChannelSequence(TextUtils.join(",", mChannelSequence));
        mCameraRecord.save();
        selectChannel(channelId);
        savePlaybackPosition();
        restartStreaming();
    }

    public void pageSelected(int page) {
        mSingleChannel = false;
        mPage = page;
        selectChannel(mChannelSequence.get(page * VIDEO_COUNT));
        savePlaybackPosition();
        restartStreaming();
    }

    private void stopSpeaker() {
        View speaker = findViewById(R.id.buttonSpeaker);
        if (speaker.isSelected()) {
            mAudioPlayer.close();
            NativeCalls.stopSpeaker();
            speaker.setSelected(false);
        }
    }

    private void startTalking() {
        boolean isP2P = Utils.isUID(mCameraRecord.getHostName());
        mMicrophonePlayer.start(isP2P ? "127.0.0.1" : mCameraRecord.getHostName(),
                isP2P ? TUTK_p2p.getInstance().httpPortForDevice(mCameraRecord) : mCameraRecord.getHttpPort(),
                mCameraRecord.getUserAccount(), mCameraRecord.getUserPassword());
        findViewById(R.id.buttonMic).setSelected(true);
    }

    private void stopTalking() {
        View mic = findViewById(R.id.buttonMic);
        if (mic.isSelected()) {
            mMicrophonePlayer.stop(false);
            mic.setSelected(false);
        }
    }

    private void startArchive() {
        File dir = getExternalFilesDir(null);
        long seconds = (long) NativeCalls.getCurrentSeconds();
        String fileName = mCameraRecord.getName() + "_CH" + CommonUtils.formatTwoDigitNumber(mCurrentChannel + 1)
                + "_" + CommonUtils.formatSimpleDateTime(seconds * 1000) + ".mp4";
        mArchivePath = new File(dir, fileName).getPath();
        mArchiveText.setText(getString(R.string.text_archive_progress, 0));
        NativeCalls.startArchive(dir.getPath(), fileName, seconds);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if (requestCode == REQUEST_MICROPHONE) {
                startTalking();
            } else if (requestCode == REQUEST_ARCHIVE) {
                startArchive();
            }
        }
    }

    private void showDateTimePicker() {
        // The month the picker opens on is asked first, so that its days are marked.
        Calendar now = Calendar.getInstance();
        try {
            queryHasDataDate(mCameraRecord, now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, new IQueryDataDateFinish() {
                @Override
                public void finish() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            DateTimePickerFragment picker = DateTimePickerFragment.newInstance(VideoActivity.this, CODE_PLAYBACK);
                            picker.getArguments().putSerializable("device", mCameraRecord);
                            picker.show(getSupportFragmentManager(), "playback");
                        }
                    });
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDateSet(int code, int year, int monthOfYear, int dayOfMonth, int hourOfDay, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(year, monthOfYear - 1, dayOfMonth, hourOfDay, minute, 0);
        showPlayback(calendar.getTimeInMillis() / 1000);
        restartStreaming();
    }

    /** Plays the shown channel alone from seconds on, once streaming (re)starts. */
    private void showPlayback(long seconds) {
        mPlaybackSeconds = seconds;
        mSingleChannel = true;
        Calendar day = Calendar.getInstance();
        day.setTimeInMillis(seconds * 1000);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        mPlaybackDayStart = day.getTimeInMillis() / 1000;
        findViewById(R.id.playbackBar).setVisibility(View.VISIBLE);
        showChannels();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_EVENTS && resultCode == RESULT_OK && data != null) {
            // The event's channel is the device's 1-based number; onResume starts the playback.
            selectChannel(data.getIntExtra("channel_id", 1) - 1);
            String dateTime = data.getStringExtra("date_time");
            showPlayback(CommonUtils.parseSimpleDateTime(dateTime).getTimeInMillis() / 1000);
        }
    }

    public void queryHasDataDate(CameraRecord cameraRecord, int year, int month, final IQueryDataDateFinish callback)
            throws UnsupportedEncodingException {
        boolean isP2P = Utils.isUID(cameraRecord.getHostName());
        String ip = isP2P ? "127.0.0.1" : cameraRecord.getHostName();
        int port = isP2P ? TUTK_p2p.getInstance().httpPortForDevice(cameraRecord) : cameraRecord.getHttpPort();
        String url = "http://" + ip + ":" + port + "/txt_rec_map.cgi?year=" + year + "&month=" + month;
        String auth = "Basic " + Base64.encodeToString((cameraRecord.getUserAccount() + ":"
                + cameraRecord.getUserPassword()).getBytes("UTF-8"), Base64.NO_WRAP);
        Request request = new Request.Builder().url(url).addHeader("AUTHORIZATION", auth).build();
        new OkHttpClient.Builder().connectTimeout(5, TimeUnit.SECONDS).build().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.finish();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                try {
                    JSONArray array = new JSONObject(response.body().string()).getJSONArray("event");
                    for (int i = 0; i < array.length(); ++i) {
                        JSONObject data = array.getJSONObject(i);
                        if (data.get("F").equals("R")) {
                            mHasPlaybackDataDateSet.add(data.getInt("U") * 1000L);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                callback.finish();
            }
        });
    }
}

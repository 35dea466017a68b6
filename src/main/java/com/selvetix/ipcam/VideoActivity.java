package com.selvetix.ipcam;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.selvetix.ipcam.model.CameraRecord;

import java.io.UnsupportedEncodingException;
import java.util.Set;
import java.util.TreeSet;

public class VideoActivity extends AppCompatActivity {
    public static boolean isVideoActivityInStack = false;

    /** Days of the shown month that have recordings, in epoch milliseconds. */
    public Set<Long> mHasPlaybackDataDateSet = new TreeSet<>();

    public interface IQueryDataDateFinish {
        void finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isVideoActivityInStack = true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isVideoActivityInStack = false;
    }

    public void reorderToChannel(int channelId) {
    }

    public void pageSelected(int page) {
    }

    public void queryHasDataDate(CameraRecord cameraRecord, int year, int month, IQueryDataDateFinish callback)
            throws UnsupportedEncodingException {
    }
}

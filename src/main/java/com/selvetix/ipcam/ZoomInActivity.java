/*
 * Shows decoded video frames full screen in a pinch-zoomable view. The view starts zoomed in and
 * the activity closes itself once the user zooms back out to 1.0 or less. Frames arrive as local
 * broadcasts from NativeCalls.gotDecodedVideo, and only while the activity is resumed.
 */
package com.selvetix.ipcam;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.WindowManager;

import com.selvetix.common.TouchImageView;

public class ZoomInActivity extends AppCompatActivity{
    public static final String KEY_Channel = "KEY_Channel";
    TouchImageView imageView;
    private int mChannel;
    /**
     * Displays every decoded-frame broadcast it receives without checking the channel extra, so
     * frames from whichever stream is sending appear here.
     */
    private BroadcastReceiver mVideoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            switch (intent.getAction()) {
                case NativeCalls.NotificationGotDecodedVideo: {
                    Bitmap bitmap = intent.getParcelableExtra("message");
                    imageView.setImageBitmap(bitmap);
                    break;
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_zoomin);

        // A missing extra gives -1.
        mChannel = getIntent().getIntExtra(KEY_Channel, -1);

        imageView = (TouchImageView)findViewById(R.id.imageView);
        getSupportActionBar().hide();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Starting at 1.8 keeps the onMove check from closing the activity on the first touch. Any
        // zoom at or below 1.0 counts as zoomed out.
        imageView.setZoom(1.8f);
        imageView.setOnTouchImageViewListener(new TouchImageView.OnTouchImageViewListener() {
            @Override
            public void onMove() {
                if(imageView.getCurrentZoom() <= 1.0f) {
                    finish();
                }
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(NativeCalls.NotificationGotDecodedVideo);
        // Registered here and removed in onPause, so frames are only drawn while the activity is
        // in the foreground. Pairing the two callbacks matches each register with exactly one
        // unregister.
        LocalBroadcastManager.getInstance(this).registerReceiver(mVideoReceiver, intentFilter);
    }

    @Override
    protected void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mVideoReceiver);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean returnValue = false;
        switch (item.getItemId()) {
            case android.R.id.home: {
                // Up navigation reports RESULT_CANCELED to the caller; other items fall through to
                // the superclass.
                setResult(Activity.RESULT_CANCELED);
                finish();
                returnValue = true;
            }
            break;
        }

        if (!returnValue) {
            returnValue = super.onOptionsItemSelected(item);
        }

        return returnValue;
    }
}

package com.selvetix.ipcam;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.selvetix.ipcam.fragment.EventFilterFragment;
import com.selvetix.ipcam.fragment.EventListFragment;
import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.PreferenceUtils;

/**
 * A camera's events, started for result from the video screen with the camera as "device". A
 * tapped event ends it with channel_id and date_time. The filter action shows the filter over the
 * list; applying saves the filter and hands it to the list.
 */
public class EventActivity extends AppCompatActivity {
    private static final String TAG_LIST = "event_list";
    private static final String TAG_FILTER = "event_filter";

    private CameraRecord mCameraRecord;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        setTitle(R.string.text_events);
        mCameraRecord = (CameraRecord) getIntent().getSerializableExtra("device");
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, EventListFragment.newInstance(mCameraRecord), TAG_LIST)
                    .commit();
        }
        getSupportFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                supportInvalidateOptionsMenu();
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_event, menu);
        boolean filtering = getSupportFragmentManager().getBackStackEntryCount() > 0;
        menu.findItem(R.id.action_filter).setVisible(!filtering);
        menu.findItem(R.id.action_apply).setVisible(filtering);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        FragmentManager fm = getSupportFragmentManager();
        EventListFragment list = (EventListFragment) fm.findFragmentByTag(TAG_LIST);
        switch (item.getItemId()) {
            case R.id.action_filter:
                // The filter fragment edits the filter it is given, so it gets a copy: the list
                // compares the applied filter with its own.
                EventFilter copy = new EventFilter(list.getEventFilter().toString());
                fm.beginTransaction()
                        .hide(list)
                        .add(R.id.container, EventFilterFragment.newInstance(copy, mCameraRecord), TAG_FILTER)
                        .addToBackStack(null)
                        .commit();
                return true;
            case R.id.action_apply:
                EventFilter filter = ((EventFilterFragment) fm.findFragmentByTag(TAG_FILTER)).getEventFilter();
                PreferenceUtils.setEventFilter(this, filter.toString());
                fm.popBackStack();
                list.updateEventFilter(this, filter);
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}

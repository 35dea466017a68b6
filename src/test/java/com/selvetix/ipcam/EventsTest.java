/*
 * Tests EventActivity: loading the event list from the camera, the filter screen and its date and
 * time picker, and returning a chosen event to VideoActivity for playback. The @Before step gives
 * the camera seven events and stores a filter for 1 to 3 December in preferences, which the
 * activity uses when it loads. Rows load in the background, so assertRows polls the list through
 * Wait rather than checking once. Times from at() are in the default time zone, as are the times
 * the list shows.
 */
package com.selvetix.ipcam;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selvetix.ipcam.host.CameraStandIn;
import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class EventsTest extends CameraTest {
    /**
     * These are the rows expected under the stored filter: each date label, then its events in
     * order. The 30 November event falls before the start and the type X event is not shown, so
     * five events under two date labels make the seven rows.
     */
    private static final String[] ALL = {"2026/12/01", "Recording on CH01 10:00:00", "2026/12/02", "Alarm on CH02 10:00:00",
            "Motion detected on CH03 11:00:00", "Video lost on CH04 12:00:00", "Recording on CH01 13:00:00"};

    /**
     * Calendar months count from 0, hence month - 1; clear() zeroes the seconds and milliseconds,
     * so each time is an exact hour.
     */
    private static long at(int month, int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2026, month - 1, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    private void event(String channel, String type, long millis) {
        // Each event is a channel, a type letter and a time in the camera's format from
        // cameraTime.
        camera.events.add(new String[]{channel, type, CameraStandIn.cameraTime(millis)});
    }

    @Before
    public void eventsAndFilter() {
        camera.channels = 4;
        event("1", "R", at(11, 30, 10));
        event("1", "R", at(12, 1, 10));
        event("2", "A", at(12, 2, 10));
        event("3", "M", at(12, 2, 11));
        event("4", "V", at(12, 2, 12));
        event("1", "R", at(12, 2, 13));
        event("2", "X", at(12, 2, 14));
        EventFilter filter = new EventFilter();
        // The filter runs from 1 Dec 00:00 to 3 Dec 00:00, and its string form is what goes into
        // preferences.
        filter.setStartTime(at(12, 1, 0));
        filter.setEndTime(at(12, 3, 0));
        PreferenceUtils.setEventFilter(RuntimeEnvironment.getApplication(), filter.toString());
    }

    private ActivityController<EventActivity> openEvents(CameraRecord record) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), EventActivity.class);
        // The record travels as an extra, so changes made to it without a save still reach the
        // activity.
        intent.putExtra("device", record);
        return Robolectric.buildActivity(EventActivity.class, intent).setup();
    }

    /** What the list shows, a row a string: a date label, or the event's title and time. */
    private static List<String> rows(EventActivity events) {
        RecyclerView list = events.findViewById(R.id.recycler_view);
        List<String> rows = new ArrayList<>();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            // A row not yet laid out has no holder; the rows gathered so far are returned and the
            // wait tries again.
            if (holder == null) break;
            TextView date = holder.itemView.findViewById(R.id.date);
            // Date rows have a date view and event rows have none, so for an event row the title
            // and time are joined with a space.
            rows.add(date != null ? date.getText().toString() : ((TextView) holder.itemView.findViewById(R.id.title)).getText()
                    + " " + ((TextView) holder.itemView.findViewById(R.id.time)).getText());
        }
        return rows;
    }

    /** Waits until the list, loaded in the background, shows these rows. */
    private static void assertRows(EventActivity events, String... expected) {
        Wait.until("rows " + Arrays.toString(expected), 5000, () -> Arrays.asList(expected).equals(rows(events)));
    }

    private static View row(EventActivity events, int position) {
        return ((RecyclerView) events.findViewById(R.id.recycler_view)).findViewHolderForAdapterPosition(position).itemView;
    }

    private static String empty(EventActivity events) {
        return ((TextView) events.findViewById(android.R.id.empty)).getText().toString();
    }

    @Test
    public void theListShowsEachTypeUnderItsDateWithARedChannel() {
        CameraRecord record = VideoTest.saveCamera(camera);
        EventActivity events = openEvents(record).get();
        assertRows(events, ALL);
        // The icons are indexed by row position; the zeros sit at date rows 0 and 2, which the
        // loop skips.
        int[] icons = {0, R.drawable.ic_play_arrow_w_24dp, 0, R.drawable.ic_warning_24px, R.drawable.ic_run_24px, R.drawable.ic_error_24dp};
        for (int i : new int[]{1, 3, 4, 5}) {
            assertEquals(icons[i], shadowOf(((ImageView) row(events, i).findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        }
        Spanned title = (Spanned) ((TextView) row(events, 3).findViewById(R.id.title)).getText();
        // Only the channel part of the alarm title, "CH02", carries the red span.
        ForegroundColorSpan red = title.getSpans(0, title.length(), ForegroundColorSpan.class)[0];
        assertEquals(Color.RED, red.getForegroundColor());
        assertEquals("CH02", title.subSequence(title.getSpanStart(red), title.getSpanEnd(red)).toString());

        camera.events.clear();
        EventActivity none = openEvents(record).get();
        Wait.until("no events", 5000, () -> empty(none).equals("No events"));

        // Port 1 is not the camera's port. The unsaved change still goes with the extra, and the
        // failed download sets the empty text.
        record.setHttpPort(1);
        EventActivity unreachable = openEvents(record).get();
        Wait.until("download error", 10000, () -> empty(unreachable).equals("Unable to download events"));
    }

    private static View pickerDialog(EventActivity events) {
        idleMainLooper();
        // Idling the looper lets the fragment transaction commit before the picker is looked up by
        // its tag.
        DialogFragment picker = (DialogFragment) events.getSupportFragmentManager().findFragmentByTag("start time");
        return picker.getDialog().getWindow().getDecorView();
    }

    @Test
    public void theAppliedFilterChangesTheListAndIsKept() throws Exception {
        CameraRecord record = VideoTest.saveCamera(camera);
        ActivityController<EventActivity> controller = openEvents(record);
        EventActivity events = controller.get();
        assertRows(events, ALL);
        shadowOf(events).clickMenuItem(R.id.action_filter);
        idleMainLooper();
        ((SwitchCompat) events.findViewById(R.id.alarm_toggle)).performClick();
        // Turning alarms off and clearing the third channel, CH03, leaves the all-channels switch
        // off.
        ViewGroup channels = events.findViewById(R.id.channel_container);
        channels.getChildAt(2).findViewById(R.id.channel).performClick();
        assertFalse(((SwitchCompat) events.findViewById(R.id.all_channels_toggle)).isChecked());

        events.findViewById(R.id.start_time_item).performClick();
        View dialog = pickerDialog(events);
        // DatePicker months count from 0, so 11 is December. The first OK moves the picker to its
        // time page, and the second one closes it.
        PlaybackTest.first(dialog, DatePicker.class).updateDate(2026, 11, 2);
        dialog.findViewById(R.id.okBtn).performClick();
        TimePicker time = PlaybackTest.first(dialog, TimePicker.class);
        time.setHour(9);
        time.setMinute(30);
        dialog.findViewById(R.id.okBtn).performClick();
        idleMainLooper();
        assertEquals("2026/12/02 09:30", ((TextView) events.findViewById(R.id.start_time_summary)).getText().toString());

        shadowOf(events).clickMenuItem(R.id.action_apply);
        // The shown list changes on the UI thread only, not while the new one loads.
        Thread.sleep(500);
        // Thread.sleep does not run the main looper, so the adapter still holds the seven old
        // rows.
        assertEquals(ALL.length, ((RecyclerView) events.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        // From 2 Dec 09:30, Alarm CH02 at 10:00 is dropped by the alarm switch and Motion CH03 at
        // 11:00 by the channel, leaving two events under one date.
        String[] filtered = {"2026/12/02", "Video lost on CH04 12:00:00", "Recording on CH01 13:00:00"};
        assertRows(events, filtered);
        assertEquals(View.VISIBLE, events.findViewById(R.id.recycler_view).getVisibility());

        // A new activity loads with the same filter, which shows the applied one was stored.
        assertRows(openEvents(record).get(), filtered);

        // Turned while its time page shows, the picker comes back on that page.
        shadowOf(events).clickMenuItem(R.id.action_filter);
        idleMainLooper();
        events.findViewById(R.id.start_time_item).performClick();
        // This OK only leaves the date page. After recreate the fragment is found again on its
        // time page, and the minutes keep their 30.
        pickerDialog(events).findViewById(R.id.okBtn).performClick();
        events = controller.recreate().get();
        dialog = pickerDialog(events);
        PlaybackTest.first(dialog, TimePicker.class).setHour(8);
        dialog.findViewById(R.id.okBtn).performClick();
        idleMainLooper();
        assertEquals("2026/12/02 08:30", ((TextView) events.findViewById(R.id.start_time_summary)).getText().toString());
    }

    @Test
    public void tappingAnEventPlaysItsChannelBackFromItsTime() {
        CameraRecord record = VideoTest.saveCamera(camera);
        // EventActivity is reached from the video screen's events button, which starts it for a
        // result; the result is passed back by hand below.
        ActivityController<VideoActivity> controller = VideoTest.open(record, 0);
        VideoActivity video = controller.get();
        video.findViewById(R.id.buttonEvents).performClick();
        ShadowActivity.IntentForResult request = shadowOf(video).getNextStartedActivityForResult();
        controller.pause();

        EventActivity events = Robolectric.buildActivity(EventActivity.class, request.intent).setup().get();
        assertRows(events, ALL);
        // Row 5 is Video lost on CH04 at 12:00, and tapping it finishes with RESULT_OK.
        row(events, 5).performClick();
        assertTrue(events.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(events).getResultCode());

        shadowOf(video).receiveResult(request.intent, shadowOf(events).getResultCode(), shadowOf(events).getResultIntent());
        controller.resume();
        // After resume the streaming list is [3] for the CH04 event, and the playback time lies
        // within 2 s of 2 Dec 12:00.
        assertEquals(Arrays.asList(3), VideoTest.streaming());
        assertEquals(at(12, 2, 12) / 1000, NativeCalls.getCurrentSeconds(), 2);
        assertEquals(View.VISIBLE, video.findViewById(R.id.playbackBar).getVisibility());
    }
}

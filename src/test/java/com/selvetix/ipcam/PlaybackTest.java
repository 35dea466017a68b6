/*
 * Robolectric tests that drive VideoActivity through recorded-video playback against the camera
 * held by CameraTest: the picker dialog that marks days with recordings and starts playback from a
 * picked time, the pause, rewind, fast-forward, slider and live controls, and the archive download
 * to external storage. Recordings are seeded through camera.recordings as epoch seconds before the
 * activity opens, and the picked hour and minute come from PreferenceUtils.
 * NativeCalls.getCurrentSeconds() serves as the playback clock in every check, with 0 meaning
 * live, and VideoTest.streaming() reports which channels are being streamed. The helpers below
 * open the picker, find views in its dialog and start playback without the picker.
 */
package com.selvetix.ipcam;

import android.Manifest;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import com.applikeysolutions.cosmocalendar.view.CalendarView;
import com.selvetix.common.Slider;
import com.selvetix.ipcam.host.ShadowNativeCalls;
import com.selvetix.ipcam.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends CameraTest {

    /**
     * Depth-first search that checks the view itself before its children, so a matching root is
     * returned at once; null when nothing in the tree is an instance of type.
     */
    @SuppressWarnings("unchecked")
    static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return (T) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The click does not hand back the dialog, so this polls for up to 5000 ms until a fragment
     * tagged "playback" is attached and then returns it.
     */
    private static DialogFragment openPicker(VideoActivity video) {
        video.findViewById(R.id.buttonPlayback).performClick();
        Wait.until("the picker", 5000, () -> video.getSupportFragmentManager().findFragmentByTag("playback") != null);
        return (DialogFragment) video.getSupportFragmentManager().findFragmentByTag("playback");
    }

    /**
     * Idles the main looper first so pending calendar redraws are applied, then treats a day as
     * marked only when its cell's background is a ColorDrawable in holo_red_light; any other color
     * counts as unmarked.
     */
    private static boolean marked(CalendarView calendar, String day) {
        idleMainLooper();
        ColorDrawable background = (ColorDrawable) Wait.find(calendar, day).getBackground();
        return background.getColor() == calendar.getContext().getColor(android.R.color.holo_red_light);
    }

    /** Playback of the shown channel from this local time, as the picker starts it. */
    static long startPlayback(VideoActivity video, int hour) {
        // onDateSet is given a 1-based month, hence MONTH + 1; minute 0 matches the seconds
        // computed below.
        Calendar today = Calendar.getInstance();
        video.onDateSet(0, today.get(Calendar.YEAR), today.get(Calendar.MONTH) + 1, today.get(Calendar.DAY_OF_MONTH), hour, 0);
        today.set(Calendar.HOUR_OF_DAY, hour);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        // Milliseconds are left as they are and dropped by the division, so for hour 12 this is
        // today's local noon in whole epoch seconds.
        return today.getTimeInMillis() / 1000;
    }

    @Test
    public void thePickerMarksRecordedDaysAndPlaysBackFromThePickedTime() {
        // Seeds two recordings: the 1st of this month at 10:00 and the 15th of last month at
        // 09:00. The local name first does not hide the static method first, because Java keeps
        // variables and methods apart.
        Calendar first = Calendar.getInstance();
        first.set(Calendar.DAY_OF_MONTH, 1);
        first.set(Calendar.HOUR_OF_DAY, 10);
        Calendar lastMonth = (Calendar) first.clone();
        lastMonth.add(Calendar.MONTH, -1);
        lastMonth.set(Calendar.DAY_OF_MONTH, 15);
        lastMonth.set(Calendar.HOUR_OF_DAY, 9);
        camera.recordings.addAll(Arrays.asList(first.getTimeInMillis() / 1000, lastMonth.getTimeInMillis() / 1000));
        // The saved pick of 14:20 is where the time picker starts, so the 15th first shows no
        // data; the minute 20 carries over into the expected playback start below.
        PreferenceUtils.setUserPickedPlaybackHour(RuntimeEnvironment.getApplication(), 14);
        PreferenceUtils.setUserPickedPlaybackMinute(RuntimeEnvironment.getApplication(), 20);
        ActivityController<VideoActivity> controller = VideoTest.open(VideoTest.saveCamera(camera), 0);
        VideoActivity video = controller.get();
        // Choosing cell2 makes channel index 1 the shown channel, which is the only channel left
        // streaming after OK.
        video.findViewById(R.id.cell2).performClick();

        DialogFragment picker = openPicker(video);
        picker.getDialog().findViewById(R.id.cancelBtn).performClick();
        idleMainLooper();
        assertNull(video.getSupportFragmentManager().findFragmentByTag("playback"));
        // Cancel removes the picker and leaves all four channels streaming live.
        assertEquals(Arrays.asList(0, 1, 2, 3), VideoTest.streaming());

        picker = openPicker(video);
        View dialog = picker.getDialog().getWindow().getDecorView();
        CalendarView calendar = first(dialog, CalendarView.class);
        assertTrue(marked(calendar, "1"));
        assertTrue(!marked(calendar, "2"));
        Wait.find(calendar, "<").performClick();
        // Last month's recordings are loaded after the page turns, so the mark on the 15th is
        // polled for rather than checked once.
        Wait.until("last month's day marked", 5000, () -> marked(calendar, "15"));

        Wait.find(calendar, "15").performClick();
        TextView hasData = dialog.findViewById(R.id.tvIsTimeHasData);
        // At 14:00 the 15th has no recording, because its only one starts at 09:00.
        Wait.until("NO DATA at 14:00", 5000, () -> hasData.getText().toString().equals("NO DATA"));
        TimePicker time = dialog.findViewById(R.id.timePicker);
        time.setHour(9);
        // The day's recordings may still be on their way: the mark clears once they are in.
        Wait.until("data at 09:00", 5000, () -> hasData.getText().toString().isEmpty());

        // OK should start playback at the 15th of last month, 09:20:00; the clock may have moved
        // by up to 2 s and the stored millis by up to 1000 ms.
        dialog.findViewById(R.id.okBtn).performClick();
        idleMainLooper();
        lastMonth.set(Calendar.MINUTE, 20);
        lastMonth.set(Calendar.SECOND, 0);
        lastMonth.set(Calendar.MILLISECOND, 0);
        assertEquals(Arrays.asList(1), VideoTest.streaming());
        assertEquals(lastMonth.getTimeInMillis() / 1000, NativeCalls.getCurrentSeconds(), 2);
        assertEquals(lastMonth.getTimeInMillis(), PreferenceUtils.getPlaybackMillis(video), 1000);
        assertEquals(View.VISIBLE, video.findViewById(R.id.playbackBar).getVisibility());

        // Turned while its time page shows, the picker comes back on that page.
        Wait.find(first(openPicker(video).getDialog().getWindow().getDecorView(), CalendarView.class), "2").performClick();
        video = controller.recreate().get();
        idleMainLooper();
        picker = (DialogFragment) video.getSupportFragmentManager().findFragmentByTag("playback");
        assertTrue(picker.getDialog().findViewById(R.id.timePicker).isShown());
    }

    /** The pause button says Pause and the playback clock runs. */
    private static void assertPlaying(VideoActivity video) throws InterruptedException {
        assertEquals("Pause", ((TextView) video.findViewById(R.id.buttonPause)).getText().toString());
        // Over a 300 ms sleep the clock must gain more than 0.2 s, which leaves room for
        // scheduling delay.
        double at = NativeCalls.getCurrentSeconds();
        Thread.sleep(300);
        assertTrue(NativeCalls.getCurrentSeconds() > at + 0.2);
    }

    @Test
    public void pauseRewindForwardSliderAndLive() throws Exception {
        ActivityController<VideoActivity> controller = VideoTest.open(VideoTest.saveCamera(camera), 0);
        VideoActivity video = controller.get();
        // noon is the epoch second that playback starts from and anchors the slider arithmetic
        // below.
        long noon = startPlayback(video, 12);
        video.findViewById(R.id.buttonPause).performClick();
        assertEquals("Resume", ((TextView) video.findViewById(R.id.buttonPause)).getText().toString());
        double paused = NativeCalls.getCurrentSeconds();
        Thread.sleep(300);
        // While paused the clock must not move by more than a millisecond.
        assertEquals(paused, NativeCalls.getCurrentSeconds(), 0.001);
        video.findViewById(R.id.buttonPause).performClick();
        Thread.sleep(300);
        assertTrue(NativeCalls.getCurrentSeconds() > paused + 0.2);

        video.findViewById(R.id.buttonRewind).performClick();
        double rewound = NativeCalls.getCurrentSeconds();
        Thread.sleep(300);
        // Rewinding runs the clock backwards faster than real time, more than 0.8 s lost in 300
        // ms.
        assertTrue(NativeCalls.getCurrentSeconds() < rewound - 0.8);
        video.findViewById(R.id.buttonFastForward).performClick();
        double forwarded = NativeCalls.getCurrentSeconds();
        Thread.sleep(300);
        assertTrue(NativeCalls.getCurrentSeconds() > forwarded + 0.8);
        // Fast forward must carry the clock at least 3 s past the starting second before the
        // layout taps.
        Wait.until("fast forward past noon", 5000, () -> NativeCalls.getCurrentSeconds() > noon + 3);
        // A tap, then two double taps (four channels, then one again): playback goes on from where it is.
        for (int tap = 0; tap < 3; tap++) {
            double before = NativeCalls.getCurrentSeconds();
            video.findViewById(R.id.cell1).performClick();
            assertEquals(before, NativeCalls.getCurrentSeconds(), 0.5);
        }

        Slider slider = video.findViewById(R.id.slider);
        // Advancing the looper 500 ms lets the slider catch up with the clock before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        video.findViewById(R.id.buttonPause).performClick();
        // The slider has six steps per hour, so noon sits at 12 * 6 = 72, within one step.
        assertEquals(12 * 6, slider.getProgress(), 1);
        int available = slider.getWidth() - slider.getPaddingLeft() - slider.getPaddingRight();
        float thumb = slider.getPaddingLeft() + available * 0.5f;
        // With the day spread across the padded width, the quarter point is 06:00 and the middle
        // is noon; the drag passes through the midpoint and ends at the same spot twice.
        float sixAm = slider.getPaddingLeft() + available * 0.25f;
        float y = slider.getHeight() / 2f;
        VideoTest.gesture(slider, new float[]{thumb, y}, new float[]{(thumb + sixAm) / 2, y}, new float[]{sixAm, y}, new float[]{sixAm, y});
        assertEquals(6 * 6, slider.getProgress(), 1);
        // Each step is 600 s; if the drag lands one step late at 37, playback should be at noon -
        // 21600 + 600.
        assertEquals(noon - 6 * 3600 + (slider.getProgress() - 6 * 6) * 600, NativeCalls.getCurrentSeconds(), 2);
        // The drag resumes playback even though the pause button was pressed just before it.
        assertPlaying(video);
        video.findViewById(R.id.buttonPause).performClick();
        assertEquals("Resume", ((TextView) video.findViewById(R.id.buttonPause)).getText().toString());
        video.findViewById(R.id.buttonEvents).performClick();
        // After the events screen, pausing and resuming the activity leaves playback running.
        controller.pause().resume();
        assertPlaying(video);

        video.findViewById(R.id.buttonLive).performClick();
        assertEquals(View.GONE, video.findViewById(R.id.playbackBar).getVisibility());
        // Going live hides the playback bar, resets the clock to 0 and streams channel 0 alone.
        assertEquals(0, NativeCalls.getCurrentSeconds(), 0);
        assertEquals(Arrays.asList(0), VideoTest.streaming());
    }

    @Test
    public void archiveNeedsStorageThenWritesTheFileWithProgress() {
        VideoActivity video = VideoTest.open(VideoTest.saveCamera(camera), 0).get();
        startPlayback(video, 8);
        File dir = video.getExternalFilesDir(null);
        video.findViewById(R.id.buttonArchive).performClick();
        // Without the storage permission the button only shows a toast and writes nothing.
        assertEquals("Need Permission", ShadowToast.getTextOfLatestToast());
        assertEquals(0, dir.list().length);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        video.findViewById(R.id.buttonArchive).performClick();
        TextView progress = video.findViewById(R.id.tvArchive);
        // The first progress text is set while the click is handled; completion is polled for up
        // to 10 s.
        assertEquals("Downloading 0%", progress.getText().toString());
        Wait.until("archive completed", 10000, () -> progress.getText().toString().startsWith("Saved to "));
        File file = new File(progress.getText().toString().substring("Saved to ".length()));
        assertEquals(dir, file.getParentFile());
        assertTrue(file.getName().startsWith("Porch_CH01_"));
        // The archive is 20 frames of ShadowNativeCalls.frame(0), written one after another.
        assertEquals(20L * ShadowNativeCalls.frame(0).length, file.length());
        assertEquals(progress.getText().toString(), ShadowToast.getTextOfLatestToast());
    }
}

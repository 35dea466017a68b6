/*
 * Robolectric tests of the live-view activity. Each test saves a six-channel camera record that
 * points at the test camera's ports and password, and opens VideoActivity with an intent. It then
 * checks which channel indices are streaming, what the grid cells show, and the dialogs, toasts,
 * started activities and stored channel order that follow. The gesture helpers build one- or
 * two-finger MotionEvent sequences, dispatch them to a view and run the main looper, so assertions
 * see the result straight after a swipe or pinch.
 */
package com.selvetix.ipcam;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvetix.ipcam.host.CameraStandIn;
import com.selvetix.ipcam.host.ShadowNativeCalls;
import com.orm.SugarRecord;
import com.selvetix.common.TouchImageView;
import com.selvetix.ipcam.model.CameraRecord;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoTest extends CameraTest {
    /**
     * Runs before every test. Six channels give two pages, one of four and one of two. The null
     * third title lets the first test check the fallback label "CH03".
     */
    @Before
    public void sixChannels() {
        camera.channels = 6;
        camera.titles.addAll(Arrays.asList("Door", "Yard", null, "Hall", "Back", "Side"));
    }

    /**
     * Starts from CameraListTest.saveCamera and copies the camera's ports and password so the
     * activity connects to it. The second save persists them, which later findById and reopen
     * calls read back.
     */
    static CameraRecord saveCamera(CameraStandIn camera) {
        CameraRecord record = CameraListTest.saveCamera("Porch", 0, camera.channels);
        record.setHttpPort(camera.httpPort);
        record.setRtspPort(camera.rtspPort);
        record.setUserPassword(camera.password);
        record.save();
        return record;
    }

    /**
     * A channelId of 0 or less leaves out "channel_id", so the activity opens on its pages.
     * setup() takes it through create, start and resume. The extra is one-based:
     * aChannelIdOpensThatChannelAlone passes 3 and expects index 2 to stream.
     */
    static ActivityController<VideoActivity> open(CameraRecord record, int channelId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class);
        intent.putExtra("KEY_ID", record.getId());
        if (channelId > 0) intent.putExtra("channel_id", channelId);
        return Robolectric.buildActivity(VideoActivity.class, intent).setup();
    }

    /**
     * The list is copied while holding ShadowNativeCalls.class's monitor, so each assertion
     * compares a snapshot rather than a list that can change during the comparison.
     */
    static List<Integer> streaming() {
        synchronized (ShadowNativeCalls.class) {
            return new ArrayList<>(ShadowNativeCalls.streaming);
        }
    }

    /**
     * Gives null until the cell's ImageView holds a BitmapDrawable, which is what the frame waits
     * poll for.
     */
    static Bitmap frame(View cell) {
        ImageView video = cell.findViewById(R.id.video);
        return video.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) video.getDrawable()).getBitmap() : null;
    }

    static String title(View cell) {
        return ((TextView) cell.findViewById(R.id.title)).getText().toString();
    }

    @Test
    public void liveViewStreamsTheFirstPageWithFramesAndTitles() {
        ActivityController<VideoActivity> controller = open(saveCamera(camera), 0);
        VideoActivity video = controller.get();
        assertTrue(VideoActivity.isVideoActivityInStack);
        // The first page streams indices 0 to 3, and the last address recorded must use the
        // camera's RTSP port.
        assertEquals(Arrays.asList(0, 1, 2, 3), streaming());
        assertEquals("rtsp://127.0.0.1:" + camera.rtspPort, ShadowNativeCalls.addresses.get(ShadowNativeCalls.addresses.size() - 1));

        View[] cells = {video.findViewById(R.id.cell1), video.findViewById(R.id.cell2),
                video.findViewById(R.id.cell3), video.findViewById(R.id.cell4)};
        // Frames and titles arrive asynchronously, so this polls for up to 5 s until both the
        // fourth cell's frame and the first cell's title are present.
        Wait.until("frames and titles", 5000, () -> frame(cells[3]) != null && title(cells[0]).equals("Door"));
        assertEquals("Yard", title(cells[1]));
        // The null title falls back to "CH" plus the one-based, two-digit channel number.
        assertEquals("CH03", title(cells[2]));
        assertEquals("Hall", title(cells[3]));
        // Different pixels at the same spot show that the two cells draw different channels'
        // frames.
        assertNotEquals(frame(cells[0]).getPixel(5, 5), frame(cells[1]).getPixel(5, 5));

        // Pausing alone stops every stream, while the in-stack flag is cleared only once the
        // activity is destroyed.
        controller.pause();
        assertTrue(streaming().isEmpty());
        controller.stop().destroy();
        assertFalse(VideoActivity.isVideoActivityInStack);
    }

    /** A touch gesture of one or two pointers: each step gives x, y pairs, one per pointer down. */
    static void gesture(View view, float[]... steps) {
        // Every event shares this down time, which makes them one gesture; event times advance 20
        // ms per step.
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < steps.length; i++) {
            int count = steps[i].length / 2;
            int previous = i == 0 ? 0 : steps[i - 1].length / 2;
            int next = i + 1 < steps.length ? steps[i + 1].length / 2 : 0;
            // The action comes from the pointer counts around each step. For a pinch, with counts
            // 1,2,2,2,2,2,2,2,1, this gives DOWN, POINTER_DOWN for index 1, five MOVEs, POINTER_UP
            // for index 1, then UP. For a swipe, with counts 1,1,1, it gives DOWN, MOVE, UP. Only
            // index 1 is ever added or lifted, so a gesture has at most two fingers.
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : count > previous ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : i == steps.length - 1 ? MotionEvent.ACTION_UP
                    : next < count && count > 1 ? MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT)
                    : MotionEvent.ACTION_MOVE;
            MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
            MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
            for (int p = 0; p < count; p++) {
                properties[p] = new MotionEvent.PointerProperties();
                properties[p].id = p;
                properties[p].toolType = MotionEvent.TOOL_TYPE_FINGER;
                coords[p] = new MotionEvent.PointerCoords();
                coords[p].x = steps[i][p * 2];
                coords[p].y = steps[i][p * 2 + 1];
                coords[p].pressure = 1;
                coords[p].size = 1;
            }
            // The trailing arguments are metaState, buttonState, xPrecision, yPrecision, deviceId,
            // edgeFlags, source and flags.
            MotionEvent event = MotionEvent.obtain(down, down + i * 20L, action, count, properties, coords,
                    0, 0, 1, 1, 0, 0, 0, 0);
            view.dispatchTouchEvent(event);
            // The event is dispatched synchronously before it goes back to the pool.
            event.recycle();
        }
        // Runs what the touch handling posted, so callers can assert right away.
        idleMainLooper();
    }

    /** Two fingers about (x, y) moving from one span to another. */
    static void pinch(View view, float x, float y, float fromSpan, float toSpan) {
        // Nine steps: one finger down, seven two-finger steps, then one finger left.
        float[][] steps = new float[9][];
        steps[0] = new float[]{x - fromSpan / 2, y};
        for (int i = 1; i < 8; i++) {
            // (i - 1) / 6 runs from 0 at i = 1 to 1 at i = 7. For 60 to 300 the spans are 60, 100,
            // 140, 180, 220, 260 and 300.
            float span = fromSpan + (toSpan - fromSpan) * (i - 1) / 6;
            steps[i] = new float[]{x - span / 2, y, x + span / 2, y};
        }
        // Sets the last two-finger step to toSpan exactly rather than the computed float.
        steps[7] = new float[]{x - toSpan / 2, y, x + toSpan / 2, y};
        // The second finger lifts first, so the first finger stays where the two-finger steps left
        // it.
        steps[8] = new float[]{x - toSpan / 2, y};
        gesture(view, steps);
    }

    static void swipe(View view, float fromX, float toX) {
        // A three-step horizontal drag a quarter of the way down the view.
        float y = view.getHeight() / 4f;
        gesture(view, new float[]{fromX, y}, new float[]{(fromX + toX) / 2, y}, new float[]{toX, y});
    }

    @Test
    public void connectionErrorsShowTheirMessage() throws Exception {
        CameraRecord record = saveCamera(camera);
        // Saving a wrong password makes the next connection fail authorisation.
        record.setUserPassword("wrong");
        record.save();
        ActivityController<VideoActivity> controller = open(record, 0);
        Wait.until("unauthorized", 5000, () -> ShadowToast.showedToast("Wrong account or password"));
        controller.pause().stop().destroy();

        // With the camera closed, reopening must end in a time-out, hence the longer 10 s wait.
        camera.close();
        open(record, 0);
        Wait.until("time-out", 10000, () -> ShadowToast.showedToast("Connection timed out"));
    }

    @Test
    public void pagesSwipesDoubleTapsAndTheChannelDialog() {
        CameraRecord record = saveCamera(camera);
        ActivityController<VideoActivity> controller = open(record, 0);
        VideoActivity video = controller.get();
        View root = video.findViewById(R.id.videoRoot);

        video.findViewById(R.id.buttonPage).performClick();
        idleMainLooper();
        AlertDialog pages = (AlertDialog) ShadowDialog.getLatestDialog();
        // The page dialog lists channels in groups of four, one-based, with the "CH" prefix only
        // on the first number.
        assertEquals("CH01, 02, 03, 04", pages.getListView().getAdapter().getItem(0));
        assertEquals("CH05, 06", pages.getListView().getAdapter().getItem(1));
        shadowOf(pages).clickOnItem(1);
        assertEquals(Arrays.asList(4, 5), streaming());
        // The second page holds two channels, so the third cell is hidden.
        assertEquals(View.INVISIBLE, video.findViewById(R.id.cell3).getVisibility());

        // Swiping right moves back to the first page, and swiping left returns to the second.
        swipe(root, 50, 300);
        assertEquals(Arrays.asList(0, 1, 2, 3), streaming());
        swipe(root, 300, 50);
        assertEquals(Arrays.asList(4, 5), streaming());

        View cell2 = video.findViewById(R.id.cell2);
        // Two clicks on the second cell show its channel, 5, alone and hide that cell. Two clicks
        // on the first cell then restore the page.
        cell2.performClick();
        cell2.performClick();
        assertEquals(Arrays.asList(5), streaming());
        assertEquals(View.GONE, cell2.getVisibility());
        video.findViewById(R.id.cell1).performClick();
        video.findViewById(R.id.cell1).performClick();
        assertEquals(Arrays.asList(4, 5), streaming());

        video.findViewById(R.id.buttonChannel).performClick();
        idleMainLooper();
        AlertDialog channels = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(5, channels.getListView().getAdapter().getCount());
        assertEquals("CH05", channels.getListView().getAdapter().getItem(4));
        shadowOf(channels).clickOnItem(1);
        // Picking item 1 swaps channels 5 and 1. The page now streams 4 and 1, and the swap is
        // saved in the record's channel sequence.
        assertEquals(Arrays.asList(4, 1), streaming());
        assertEquals("0,5,2,3,4,1", SugarRecord.findById(CameraRecord.class, record.getId()).getmChannelSequence());
        controller.pause().stop().destroy();

        // Reopening reads the saved sequence, so the first page shows 0, 5, 2, 3.
        open(record, 0);
        assertEquals(Arrays.asList(0, 5, 2, 3), streaming());
    }

    @Test
    public void pinchingZoomsTheChannelInAndPinchingBackCloses() {
        ActivityController<VideoActivity> controller = open(saveCamera(camera), 0);
        VideoActivity video = controller.get();
        View root = video.findViewById(R.id.videoRoot);
        video.findViewById(R.id.cell2).performClick();
        // The pinch is centred on the top-left quarter of the root and spreads from 60 to 300. The
        // test expects this to start ZoomInActivity for channel 1.
        pinch(root, root.getWidth() / 4f, root.getHeight() / 4f, 60, 300);

        Intent intent = shadowOf(video).getNextStartedActivity();
        assertEquals(ZoomInActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(1, intent.getIntExtra(ZoomInActivity.KEY_Channel, -1));
        controller.pause();
        // After pausing, only the zoomed channel keeps streaming.
        assertEquals(Arrays.asList(1), streaming());

        ZoomInActivity zoom = Robolectric.buildActivity(ZoomInActivity.class, intent).setup().get();
        TouchImageView image = zoom.findViewById(R.id.imageView);
        assertEquals(1.8f, image.getCurrentZoom(), 0.001f);
        Wait.until("zoomed frames", 5000, () -> image.getDrawable() != null);
        // Pinching inward from 600 to 200 must finish the zoom activity.
        pinch(image, image.getWidth() / 2f, image.getHeight() / 2f, 600, 200);
        assertTrue("zoom " + image.getCurrentZoom(), zoom.isFinishing());

        // Resuming restarts the first page's four streams.
        controller.resume();
        assertEquals(Arrays.asList(0, 1, 2, 3), streaming());
    }

    @Test
    public void aChannelIdOpensThatChannelAlone() {
        CameraRecord record = saveCamera(camera);
        VideoActivity video = open(record, 3).get();
        // channel_id 3 streams only index 2. The first cell is tagged with that index, and the
        // second row is removed from the layout.
        assertEquals(Arrays.asList(2), streaming());
        assertEquals(2, video.findViewById(R.id.cell1).getTag());
        assertEquals(View.GONE, video.findViewById(R.id.videoRow2).getVisibility());
    }
}

/*
 * Robolectric tests of VideoActivity's camera controls against the camera held by CameraTest: PTZ
 * buttons and presets, a user level that denies PTZ, listening to a channel's audio, talking into
 * the camera after the record-audio permission, and a direct check of the mu-law encoder. The
 * camera records what it receives in ptzCommands, audioPackets and audioConnectionClosed, and its
 * userLevel decides whether PTZ is offered. Audio output is observed through a ShadowAudioTrack
 * listener and by counting threads running AudioPlayer code. Timing checks use short sleeps
 * followed by polling with Wait.until.
 */
package com.selvetix.ipcam;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.selvetix.common.UlawEncoderInputStream;
import com.selvetix.ipcam.host.ShadowNativeCalls;
import com.selvetix.ipcam.util.AudioPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class VideoControlsTest extends CameraTest {
    /**
     * A touch down and up at (5, 5) without moving, which a PTZ button answers with a start and
     * then a stop command.
     */
    static void press(View view) {
        VideoTest.gesture(view, new float[]{5, 5}, new float[]{5, 5});
    }

    /**
     * Opens the preset dialog with fnf, types number and presses the given button; positive goes
     * to the preset and negative sets it, as the expected commands below show.
     */
    private static void preset(VideoActivity video, String number, int button) {
        video.findViewById(R.id.fnf).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText(number);
        dialog.getButton(button).performClick();
        idleMainLooper();
    }

    @Test
    public void ptzSendsStartAndStopAndPresetsForTheShownChannel() {
        VideoActivity video = VideoTest.open(VideoTest.saveCamera(camera), 0).get();
        // cell2 shows channel index 1, which the commands carry as ch=1.
        video.findViewById(R.id.cell2).performClick();
        View ptz = video.findViewById(R.id.ptzControl);
        // PTZ is offered only once the account's level is known, so the button is clicked again on
        // each poll until the panel shows.
        Wait.until("PTZ allowed", 5000, () -> {
            if (ptz.getVisibility() != View.VISIBLE) video.findViewById(R.id.buttonPtz).performClick();
            return ptz.getVisibility() == View.VISIBLE;
        });
        // A direction, zoom, focus, iris and preset show different marks, as do the two of a pair.
        Set<String> marks = new HashSet<>();
        for (int id : new int[]{R.id.ptz_overlay_Up, R.id.ptz_overlay_ZoomIN, R.id.ptz_overlay_ZoomOut,
                R.id.fna, R.id.fnb, R.id.fnc, R.id.fnd, R.id.fne, R.id.fnf}) {
            ImageButton button = video.findViewById(id);
            // A button's mark is its drawable width together with its tint; nine distinct marks
            // mean no two buttons look alike.
            marks.add(button.getDrawable().getIntrinsicWidth() + " " + button.getImageTintList().getDefaultColor());
        }
        assertEquals(9, marks.size());

        press(video.findViewById(R.id.ptz_overlay_Up));
        press(video.findViewById(R.id.fnc));
        preset(video, "5", DialogInterface.BUTTON_POSITIVE);
        // An empty preset number sends nothing, which is why six commands are expected and not
        // seven.
        preset(video, "", DialogInterface.BUTTON_POSITIVE);
        preset(video, "7", DialogInterface.BUTTON_NEGATIVE);
        Wait.until("PTZ commands", 5000, () -> camera.ptzCommands.size() == 6);
        assertEquals(Arrays.asList(
                "ch=1&cmd=up&action=start&speed=2", "ch=1&cmd=up&action=stop&speed=2",
                "ch=1&cmd=iris_plus&action=start&speed=2", "ch=1&cmd=iris_plus&action=stop&speed=2",
                "ch=1&cmd=go&preset_id=5&action=start&speed=2", "ch=1&cmd=set&preset_id=7&action=start&speed=2"),
                camera.ptzCommands);
    }

    @Test
    public void anAccountWithoutPtzIsToldSo() throws Exception {
        camera.userLevel = 0;
        VideoActivity video = VideoTest.open(VideoTest.saveCamera(camera), 0).get();
        // The sleep and idle give the account level time to arrive before the button is tried.
        Thread.sleep(500);
        idleMainLooper();
        video.findViewById(R.id.buttonPtz).performClick();
        assertEquals("This account may not use PTZ", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, video.findViewById(R.id.ptzControl).getVisibility());
    }

    /** The threads that play the speaker's PCM. */
    private static long players() {
        // startsWith also matches nested classes of AudioPlayer, so a thread counts if any frame
        // of its stack runs that code.
        return Thread.getAllStackTraces().values().stream().filter(stack -> Arrays.stream(stack)
                .anyMatch(frame -> frame.getClassName().startsWith(AudioPlayer.class.getName()))).count();
    }

    @Test
    public void listeningPlaysTheShownChannelsPcmUntilTurnedOff() throws Exception {
        List<byte[]> written = Collections.synchronizedList(new ArrayList<byte[]>());
        AudioTrack[] played = new AudioTrack[1];
        // Keeps the last track written to and a copy of each buffer, so the checks below can read
        // the data later.
        ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> {
            played[0] = track;
            written.add(data.clone());
        };
        ShadowAudioTrack.addAudioDataListener(listener);
        long playersBefore = players();
        try {
            ActivityController<VideoActivity> controller = VideoTest.open(VideoTest.saveCamera(camera), 0);
            VideoActivity video = controller.get();
            video.findViewById(R.id.cell2).performClick();
            View speaker = video.findViewById(R.id.buttonSpeaker);
            speaker.performClick();
            Wait.until("audio written", 5000, () -> !written.isEmpty());
            byte[] first = written.get(0);
            // Samples are 16-bit little-endian, so bytes 2 and 3 form the second sample; a 400 Hz
            // tone at 8000 Hz with amplitude 8000 gives (short)(8000 * sin(0.1 * pi)) = 2472.
            short secondSample = (short) ((first[2] & 0xff) | (first[3] << 8));
            assertEquals((short) (8000 * Math.sin(2 * Math.PI * 400 / 8000.0)), secondSample);

            // Off and at once on again: one player goes on.
            speaker.performClick();
            speaker.performClick();
            Thread.sleep(100);
            // Turning off and at once back on must leave exactly one more player thread than
            // before the test.
            assertEquals(playersBefore + 1, players());

            speaker.performClick();
            assertFalse(ShadowNativeCalls.isSpeakerOn());
            assertEquals(AudioTrack.PLAYSTATE_STOPPED, played[0].getPlayState());
            Thread.sleep(100);
            int count = written.size();
            Thread.sleep(300);
            // After 100 ms for writes already under way, nothing more may be written over the next
            // 300 ms.
            assertEquals(count, written.size());
            controller.pause().stop().destroy();
            // Destroying the activity releases the track, leaving it uninitialized.
            assertEquals(AudioTrack.STATE_UNINITIALIZED, played[0].getState());
        } finally {
            // The listener is static in the shadow, so it is removed even if an assertion fails.
            ShadowAudioTrack.removeAudioDataListener(listener);
        }
    }

    @Test
    public void talkingNeedsThePermissionThenSendsMuLawUntilTurnedOff() throws Exception {
        VideoActivity video = VideoTest.open(VideoTest.saveCamera(camera), 0).get();
        View mic = video.findViewById(R.id.buttonMic);
        mic.performClick();
        assertEquals("Need Permission", ShadowToast.getTextOfLatestToast());
        ShadowActivity.PermissionsRequest request = shadowOf(video).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.RECORD_AUDIO}, request.requestedPermissions);
        Thread.sleep(300);
        // Without the permission nothing may reach the camera, even after 300 ms.
        assertEquals(0, camera.audioPackets.get());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Granting alone does not start talking; the result callback has to be delivered to the
        // activity.
        video.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Wait.until("mu-law packets", 5000, () -> camera.audioPackets.get() > 2);

        mic.performClick();
        Wait.until("connection closed", 5000, () -> camera.audioConnectionClosed);
        assertFalse(mic.isSelected());
    }

    @Test
    public void muLawEncodingFollowsG711() {
        short[] samples = {0, 1000, -1000, 32767};
        // Samples are packed little-endian from offset 1, so byte 0 is unused and the encoder's
        // input offset is exercised.
        byte[] pcm = new byte[samples.length * 2 + 1];
        for (int i = 0; i < samples.length; i++) {
            pcm[1 + 2 * i] = (byte) samples[i];
            pcm[2 + 2 * i] = (byte) (samples[i] >> 8);
        }
        byte[] ulaw = new byte[samples.length + 1];
        UlawEncoderInputStream.encode(pcm, 1, ulaw, 1, samples.length, -1);
        // The output byte at index 0 must be left alone; 0 encodes to 0xFF, 1000 to 0xCE, -1000 to
        // 0x4E (the same code with the sign bit cleared) and 32767 to 0x80.
        assertArrayEquals(new byte[]{0, (byte) 0xFF, (byte) 0xCE, 0x4E, (byte) 0x80}, ulaw);
    }
}

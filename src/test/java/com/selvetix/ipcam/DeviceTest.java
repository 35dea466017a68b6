/*
 * Tests adding, editing, online polling and opening video, moving between MainActivity and
 * AddOrEditDeviceActivity under Robolectric against the camera that CameraTest starts on this
 * machine. The next activity is built from the intent MainActivity started. MainActivity is paused
 * in between and resumed afterwards, and its list then reflects the saved change. Online state is
 * read from the row's dot drawable through isGreen, and background work is awaited with Wait
 * rather than asserted at once.
 */
package com.selvetix.ipcam;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.orm.SugarRecord;
import com.selvetix.ipcam.model.CameraRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest extends CameraTest {
    private static void type(AddOrEditDeviceActivity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    private static View row(MainActivity main, int position, int id) {
        idleMainLooper();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private static boolean isGreen(MainActivity main) {
        // Only row 0 is checked, so the tests that use this keep a single camera.
        return shadowOf(((ImageView) row(main, 0, R.id.isOnline)).getDrawable()).getCreatedFromResId() == R.drawable.green_circle;
    }

    @Test
    public void addingSavesTheCameraAtTheTopOfTheList() {
        CameraListTest.saveCamera("Old", 5, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The add menu item starts the editor; its intent is captured to build that screen here.
        shadowOf(main.get()).clickMenuItem(R.id.action_add);
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();

        AddOrEditDeviceActivity screen = Robolectric.buildActivity(AddOrEditDeviceActivity.class, intent).setup().get();
        // Saving with every field empty sets an error on the host name and leaves the screen open.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertEquals("A host name is required", ((EditText) screen.findViewById(R.id.etHostName)).getError().toString());
        assertFalse(screen.isFinishing());

        type(screen, R.id.etName, "Porch");
        type(screen, R.id.etHostName, "127.0.0.1");
        type(screen, R.id.etHttpPort, String.valueOf(camera.httpPort));
        type(screen, R.id.etAccount, "admin");
        type(screen, R.id.etPassword, "admin");
        // No RTSP port is typed, yet the saved record has 554. Its sort id is one more than the
        // highest existing one, 5 + 1 = 6, which keeps it at the top of the descending list.
        shadowOf(screen).clickMenuItem(R.id.action_save);
        assertTrue(screen.isFinishing());

        main.resume();
        assertEquals("Porch", CameraListTest.rowText(main.get(), 0, R.id.tvName));
        CameraRecord saved = SugarRecord.listAll(CameraRecord.class, "sort_Id DESC").get(0);
        assertEquals(6, saved.getSortId());
        assertEquals(camera.httpPort, saved.getHttpPort());
        assertEquals(554, saved.getRtspPort());
        // The create time is stamped at save, so it lies within the last minute.
        assertTrue(System.currentTimeMillis() - saved.getmCreateTime() < 60000);
    }

    @Test
    public void editingSavesTheChangedValues() {
        CameraRecord record = CameraListTest.saveCamera("Garage", 0, 1);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The row's info button opens the same editor, prefilled from the record.
        row(main.get(), 0, R.id.buttonInfo).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        main.pause();

        AddOrEditDeviceActivity screen = Robolectric.buildActivity(AddOrEditDeviceActivity.class, intent).setup().get();
        assertEquals("Garage", ((EditText) screen.findViewById(R.id.etName)).getText().toString());
        type(screen, R.id.etName, "Shed");
        type(screen, R.id.etRtspPort, "8554");
        shadowOf(screen).clickMenuItem(R.id.action_save);

        main.resume();
        assertEquals("Shed", CameraListTest.rowText(main.get(), 0, R.id.tvName));
        CameraRecord saved = SugarRecord.findById(CameraRecord.class, record.getId());
        assertEquals("Shed", saved.getName());
        assertEquals(8554, saved.getRtspPort());
        // Saving an edit updates the record with the same id, and the count stays 1, so no second
        // row is added.
        assertEquals(1, SugarRecord.count(CameraRecord.class));
    }

    @Test
    public void onlineStateFollowsTheCameraOverHttp() throws Exception {
        CameraRecord record = CameraListTest.saveCamera("Garage", 0, 1);
        // saveCamera points at port 1; this moves the record onto the running camera before
        // MainActivity starts polling.
        record.setHttpPort(camera.httpPort);
        record.save();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Wait.until("online", 5000, () -> isGreen(main));
        assertTrue(SugarRecord.findById(CameraRecord.class, record.getId()).isOnline());

        camera.close();
        // Closing the camera turns the dot red only at a later poll, hence the longer wait; the
        // stored isOnline follows it.
        Wait.until("offline after the next poll", 20000, () -> !isGreen(main));
        assertFalse(SugarRecord.findById(CameraRecord.class, record.getId()).isOnline());
    }

    @Test
    public void openingVideoNeedsOnlineAndAKnownSupportedModel() {
        // With zero channels and no model name, the first video tap while online has to fetch
        // device info first.
        CameraRecord record = CameraListTest.saveCamera("Garage", 0, 0);
        camera.modelName = "EX-1600";
        camera.channels = 16;
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        View root = main.getWindow().getDecorView();
        // Port 1 is not the camera's port, so the row is offline and the tap only shows "Offline".
        row(main, 0, R.id.buttonVideo).performClick();
        assertTrue(Wait.shows(root, "Offline"));

        // The port change is saved while paused, so after resume polling finds the camera.
        controller.pause();
        record.setHttpPort(camera.httpPort);
        record.save();
        controller.resume();
        Wait.until("online", 5000, () -> isGreen(main));
        row(main, 0, R.id.buttonVideo).performClick();
        // With no model stored, the tap shows the getting-model-name message and fetches info: 16
        // channels as set on the camera, plus the Alarmout_num and HD_MAX values.
        assertTrue(Wait.shows(root, main.getString(R.string.getting_model_name_now)));
        Wait.until("device info", 5000, () -> SugarRecord.findById(CameraRecord.class, record.getId()).getModelName() != null);
        CameraRecord saved = SugarRecord.findById(CameraRecord.class, record.getId());
        assertEquals(16, saved.getTotalChannel());
        assertEquals(1, saved.getAlarmout_num());
        assertEquals("1080P", saved.getHD_MAX());

        row(main, 0, R.id.buttonVideo).performClick();
        // With model EX-1600 stored, the tap shows this message and starts nothing.
        assertTrue(Wait.shows(root, "無法連線此DVR/NVR機種"));
        assertNull(shadowOf(main).getNextStartedActivity());

        controller.pause();
        saved = SugarRecord.findById(CameraRecord.class, record.getId());
        // After the stored model becomes NVR-1600, the tap starts VideoActivity with the record id
        // under KEY_ID.
        saved.setModelName("NVR-1600");
        saved.save();
        controller.resume();
        Wait.until("online", 5000, () -> isGreen(main));
        row(main, 0, R.id.buttonVideo).performClick();
        Intent video = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(record.getId(), (Long) video.getLongExtra("KEY_ID", -1));
    }
}

/*
 * Robolectric tests of push notifications: turning a camera's push on and off through the edit
 * screen, unregistering before a camera is deleted, building notifications from incoming push
 * messages, opening a camera from a tapped notification, and choosing the notification sound.
 * Before each test a server from PushServerStandIn is started, the push base URL preference is
 * pointed at it and the app's token is read, so registeredMacs(token) shows what the app
 * registered; the server is closed afterwards. Pushes are delivered by starting
 * MyGcmListenerService with a receive intent and reading the notification back from the
 * NotificationManager shadow. Cameras are saved through CameraListTest and reached through
 * MainActivity's list.
 */
package com.selvetix.ipcam;

import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.widget.EditText;

import com.google.android.gms.gcm.GcmListenerService;
import com.orm.SugarRecord;
import com.selvetix.ipcam.gcm.GcmUtils;
import com.selvetix.ipcam.gcm.MyGcmListenerService;
import com.selvetix.ipcam.host.CameraStandIn;
import com.selvetix.ipcam.host.PushServerStandIn;
import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.PreferenceUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * Stored upper case, while pushes send it lower case, so the tests check that a push still
     * finds this camera.
     */
    private static final String MAC = "00:11:22:AA:BB:CC";
    private final Application app = RuntimeEnvironment.getApplication();
    private PushServerStandIn server;
    private String token;

    @Before
    public void startServer() throws Exception {
        server = PushServerStandIn.start();
        PreferenceUtils.setPushServerBaseUrl(app, server.baseUrl());
        // The token keys the server's registrations, so registeredMacs(token) shows only this
        // app's MACs.
        token = GcmUtils.getToken(app);
    }

    @After
    public void stopServer() {
        server.close();
    }

    /**
     * mac may be null, which aCameraWithoutMacCannotTurnPushOn relies on; the push flag is saved
     * along with it.
     */
    private static CameraRecord saveCameraWithMac(String mac, boolean pushOn) {
        CameraRecord camera = CameraListTest.saveCamera("Garage", 0, 4);
        camera.setMac(mac);
        camera.setPushOn(pushOn);
        camera.save();
        return camera;
    }

    /**
     * Opens the edit screen the way a user does: the list is idled so row 0 exists, its info
     * button is clicked, and the intent MainActivity started is used to build the edit activity.
     * Row 0 must be the camera the test saved.
     */
    private AddOrEditDeviceActivity openEditScreen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idleMainLooper();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.buttonInfo).performClick();
        return Robolectric.buildActivity(AddOrEditDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private Notification deliverPush(String type) {
        // The default channel field "p1":"2" is what becomes channel_id 2 in the tap intent.
        return deliverPush(type, "\"p1\":\"2\",");
    }

    private Notification deliverPush(String type, String channelField) {
        Intent message = new Intent(GcmListenerService.ACTION_RECEIVE);
        message.putExtra("from", "sender");
        message.putExtra("title", "Motion on CH02");
        // channelField must end with a comma or be empty, since it sits between two fields; with
        // the defaults the data reads
        // {"mac":"00:11:22:aa:bb:cc","p1":"2","type":"M001","txt":"Motion","utc":"0"}.
        message.putExtra("data", "{\"mac\":\"" + MAC.toLowerCase() + "\"," + channelField + "\"type\":\"" + type
                + "\",\"txt\":\"Motion\",\"utc\":\"0\"}");
        // The service is created and given the message as a start command; the posted notification
        // is then read back by the id R.string.app_name.
        Robolectric.buildService(MyGcmListenerService.class, message).create().startCommand(0, 1);
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.string.app_name);
    }

    @Test
    public void theSoundChosenInSettingsIsTheNotificationsSound() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The info menu item opens SettingActivity, which is built from the intent MainActivity
        // started.
        shadowOf(main).clickMenuItem(R.id.action_info);
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // The sound file must exist: once it is deleted the notification falls back to
        // DEFAULT_ALL.
        File sound = File.createTempFile("bell", ".ogg");
        ((EditText) settings.findViewById(R.id.etSoundPath)).setText(sound.getPath());
        shadowOf(settings).clickMenuItem(R.id.action_save);
        assertEquals(sound.getPath(), PreferenceUtils.getCustomNotificationSoundPath(app));
        assertEquals(Uri.parse(sound.getPath()), deliverPush("M001").sound);

        sound.delete();
        assertEquals(Notification.DEFAULT_ALL, deliverPush("M001").defaults);
        settings = Robolectric.buildActivity(SettingActivity.class).setup().get();
        // The default-sound button stores the literal "Default" once saved.
        settings.findViewById(R.id.buttonDefaultSound).performClick();
        shadowOf(settings).clickMenuItem(R.id.action_save);
        assertEquals("Default", PreferenceUtils.getCustomNotificationSoundPath(app));
    }

    @Test
    public void pushSwitchRegistersAndUnregistersTheMac() {
        saveCameraWithMac(MAC, false);
        AddOrEditDeviceActivity screen = openEditScreen();
        SwitchCompat push = screen.findViewById(R.id.switchPush);

        // Left with Up, no Save: the saved camera follows what the server took, on and then off.
        push.setChecked(true);
        // Up leaves the screen without Save, yet the switch change alone must reach the server and
        // the saved record.
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Wait.until("registered and kept", 5000, () -> server.registeredMacs(token).contains(MAC)
                && SugarRecord.first(CameraRecord.class).isPushOn());

        screen = openEditScreen();
        push = screen.findViewById(R.id.switchPush);
        assertTrue(push.isChecked());
        push.setChecked(false);
        shadowOf(screen).clickMenuItem(android.R.id.home);
        Wait.until("unregistered and kept", 5000, () -> !server.registeredMacs(token).contains(MAC)
                && !SugarRecord.first(CameraRecord.class).isPushOn());
        // The old screen's switch is read after the server round trip and must still show off.
        assertFalse(push.isChecked());

        // A server that answers with an error status took nothing: the switch goes back.
        SwitchCompat finalPush = push;
        // Changing the path makes the server answer with an error status, which must count as a
        // failed register.
        PreferenceUtils.setPushServerBaseUrl(app, server.baseUrl().replace("/PushMessage/", "/Elsewhere/"));
        push.setChecked(true);
        Wait.until("switched back on an error status", 10000, () -> !finalPush.isChecked());
        assertFalse(SugarRecord.first(CameraRecord.class).isPushOn());

        // With the server closed the request cannot connect; this failure also reverts the switch
        // and shows error_push_register.
        server.close();
        push.setChecked(true);
        Wait.until("switched back", 10000, () -> !finalPush.isChecked());
        assertEquals(screen.getString(R.string.error_push_register), ShadowToast.getTextOfLatestToast());
        assertFalse(SugarRecord.first(CameraRecord.class).isPushOn());
    }

    @Test
    public void aCameraWithoutMacCannotTurnPushOn() {
        saveCameraWithMac(null, false);
        AddOrEditDeviceActivity screen = openEditScreen();
        SwitchCompat push = screen.findViewById(R.id.switchPush);
        push.setChecked(true);
        // Without a MAC there is nothing to register, so the switch turns itself back off and the
        // server gets nothing.
        Wait.until("switched back", 5000, () -> !push.isChecked());
        assertTrue(server.registeredMacs(token).isEmpty());
    }

    private void swipeAndConfirm(MainActivity main) throws Exception {
        idleMainLooper();
        RecyclerView list = main.findViewById(R.id.recycler_view);
        // Swipes row 0 left through the list's touch callback, then confirms the delete dialog
        // with its positive button.
        CameraListTest.touchCallback(list).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void deletingACameraWithPushOnUnregistersItFirst() throws Exception {
        saveCameraWithMac(MAC, true);
        // Registers directly so the server knows the MAC before the list opens; the callback
        // result is ignored.
        GcmUtils.register(app, MAC, success -> { });
        Wait.until("registered", 5000, () -> server.registeredMacs(token).contains(MAC));

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Closing the server before the swipe makes the unregister fail, and the camera must then
        // be kept.
        server.close();
        swipeAndConfirm(main);
        Wait.until("failure", 10000, () -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Failed to unregister Push Notification. Please try again later.", ShadowToast.getTextOfLatestToast());
        assertEquals(1, SugarRecord.count(CameraRecord.class));
        assertEquals("Garage", CameraListTest.rowText(main, 0, R.id.tvName));

        // A new server starts with no registrations and may have a new base URL, so both the URL
        // and the registration are set again.
        server = PushServerStandIn.start();
        PreferenceUtils.setPushServerBaseUrl(app, server.baseUrl());
        GcmUtils.register(app, MAC, success -> { });
        Wait.until("registered", 5000, () -> server.registeredMacs(token).contains(MAC));
        swipeAndConfirm(main);
        Wait.until("deleted", 5000, () -> SugarRecord.count(CameraRecord.class) == 0);
        // The delete goes through only after the MAC is gone from the server.
        assertFalse(server.registeredMacs(token).contains(MAC));
    }

    @Test
    public void aPushPostsANotificationThatOpensTheCamera() {
        Notification notification = deliverPush("M003");
        assertEquals(app.getString(R.string.app_title), shadowOf(notification).getContentTitle().toString());
        assertEquals("Motion on CH02", shadowOf(notification).getContentText().toString());
        assertEquals(Notification.DEFAULT_ALL, notification.defaults);
        // The tap intent opens MainActivity with the lower-case MAC, channel 2 from p1, and the
        // notification flag.
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(MAC.toLowerCase(), open.getStringExtra("EXTRA_DEVICE_MAC"));
        assertEquals(2, open.getIntExtra("channel_id", 0));
        assertTrue(open.getBooleanExtra("notification", false));

        // Types that carry no channel field still notify.
        assertNull(deliverPush("T001", "").contentIntent);
        assertFalse(shadowOf(deliverPush("X001", "").contentIntent).getSavedIntent().hasExtra("channel_id"));
    }

    @Test
    public void tappingTheNotificationOpensTheCameraOnceOnline() throws Exception {
        CameraRecord record = saveCameraWithMac(MAC, false);
        record.setModelName("NVR-0400");
        record.save();
        // Its row is the last, below the screen.
        for (int i = 1; i <= 15; i++) CameraListTest.saveCamera("Other " + i, i, 0);
        PendingIntent tap = deliverPush("M001").contentIntent;

        // A VideoActivity that is only created stands for a camera already on screen; while it
        // exists the tap must not show a wait dialog.
        ActivityController<VideoActivity> video = Robolectric.buildActivity(VideoActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VideoActivity.class).putExtra("KEY_ID", record.getId())).create();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(tap).getSavedIntent()).setup();
        MainActivity main = controller.get();
        idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        video.destroy();
        // Once that activity is destroyed, 200 ms of main looper time lets the list show its
        // ProgressDialog while the camera is unreachable.
        idleMainLooper(200, java.util.concurrent.TimeUnit.MILLISECONDS);
        Dialog wait = ShadowDialog.getLatestDialog();
        assertTrue(wait instanceof ProgressDialog && wait.isShowing());

        try (CameraStandIn camera = CameraStandIn.start()) {
            // The port is changed between pause and resume, so the waiting list finds the camera
            // that CameraStandIn.start() brought up.
            controller.pause();
            record.setHttpPort(camera.httpPort);
            record.save();
            controller.resume();
            Wait.until("video", 5000, () -> shadowOf(main).peekNextStartedActivity() != null);
        }
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(VideoActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(record.getId(), (Long) started.getLongExtra("KEY_ID", -1));
        assertEquals(2, started.getIntExtra("channel_id", 0));
        // Opening the video must also dismiss the wait dialog.
        assertFalse(wait.isShowing());
    }

    private static long timerThreads() {
        // java.util.Timer names its thread Timer-N by default, so this counts live timers of any
        // owner; the tests compare against a count taken beforehand.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    @Test
    public void closingTheListWhileItWaitsForTheCameraStopsTheWait() {
        saveCameraWithMac(MAC, false);
        long timers = timerThreads();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                shadowOf(deliverPush("M001").contentIntent).getSavedIntent()).setup();
        idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        controller.pause().stop().destroy();
        // Destroying the list while its wait dialog shows must end the timer behind the wait
        // within 2 s.
        Wait.until("no timer left", 2000, () -> timerThreads() == timers);
    }

    @Test
    public void aNotificationForAnUnknownMacDoesNothing() {
        // Only a camera with a different MAC is saved, so the tap finds no match.
        saveCameraWithMac("00:00:00:00:00:01", false);
        PendingIntent tap = deliverPush("M001").contentIntent;
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(tap).getSavedIntent()).setup().get();
        idleMainLooper();
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(main).getNextStartedActivity());
    }
}

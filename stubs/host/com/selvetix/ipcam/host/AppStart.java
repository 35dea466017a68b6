/*
 * The app's start here: Robolectric, the host that stands in for an Android device, launches the
 * manifest's launcher activity (MainActivity) with a camera stand-in on this machine and prints
 * what the screen shows. With -Dcamera=NAME it first adds a camera of that name, pointing at the
 * stand-in, through the app's own add screen.
 */
package com.selvetix.ipcam.host;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvetix.ipcam.MainActivity;
import com.selvetix.ipcam.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        try (CameraStandIn camera = CameraStandIn.start()) {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
            MainActivity main = controller.get();
            String name = System.getProperty("camera");
            if (name != null && !name.isEmpty()) {
                shadowOf(main).clickMenuItem(R.id.action_add);
                controller.pause();
                android.app.Activity add = Robolectric.buildActivity(
                        com.selvetix.ipcam.AddOrEditDeviceActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
                ((EditText) add.findViewById(R.id.etName)).setText(name);
                ((EditText) add.findViewById(R.id.etHostName)).setText("127.0.0.1");
                ((EditText) add.findViewById(R.id.etHttpPort)).setText(String.valueOf(camera.httpPort));
                ((EditText) add.findViewById(R.id.etRtspPort)).setText(String.valueOf(camera.rtspPort));
                ((EditText) add.findViewById(R.id.etAccount)).setText(camera.account);
                ((EditText) add.findViewById(R.id.etPassword)).setText(camera.password);
                shadowOf(add).clickMenuItem(R.id.action_save);
                controller.resume();
            }
            // The launch view stays 1.7 s; the first online poll answers meanwhile.
            for (int i = 0; i < 20; i++) {
                idleMainLooper(100, TimeUnit.MILLISECONDS);
                Thread.sleep(100);
            }
            print(main);
        }
    }

    private static void print(MainActivity main) {
        System.out.println("== " + main.getTitle());
        RecyclerView list = main.findViewById(R.id.recycler_view);
        if (main.findViewById(R.id.list_empty).getVisibility() == View.VISIBLE) {
            System.out.println(((TextView) main.findViewById(R.id.list_empty)).getText());
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            boolean online = shadowOf(((ImageView) row.findViewById(R.id.isOnline)).getDrawable())
                    .getCreatedFromResId() == R.drawable.green_circle;
            System.out.println(text(row, R.id.tvName) + " | " + text(row, R.id.tvHost) + " | channels "
                    + text(row, R.id.device_channel_count) + " | added " + text(row, R.id.device_time)
                    + " | " + (online ? "online" : "offline"));
        }
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}

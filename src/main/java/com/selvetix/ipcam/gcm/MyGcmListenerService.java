/*
 * Turns each incoming GCM push into a local notification. onMessageReceived parses the JSON in the
 * data extra for the camera MAC, the event type and an optional channel. It then decides whether
 * tapping should open MainActivity with those values, and passes the title and an optional
 * PendingIntent to sendNotification. sendNotification picks the sound from the path saved in
 * PreferenceUtils. It posts under one fixed id, so a new push replaces the previous notification
 * instead of adding another.
 */
package com.selvetix.ipcam.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.selvetix.ipcam.MainActivity;
import com.selvetix.ipcam.R;
import com.selvetix.ipcam.util.PreferenceUtils;
import com.google.android.gms.gcm.GcmListenerService;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class MyGcmListenerService extends GcmListenerService {
    private static final String TAG = MyGcmListenerService.class.getSimpleName();
    /**
     * Keys inside the data JSON; p1 holds the channel number.
     */
    private static final String KEY_MAC = "mac";
    private static final String KEY_TEXT = "txt";
    private static final String KEY_TYPE = "type";
    private static final String KEY_CHANNEL = "p1";
    private static final String KEY_UTC = "utc";

    @Override
    public void onMessageReceived(String from, Bundle extra) {
        // send notification, which brings user to corresponding device

        String title = extra.getString("title");
        // Both values come from the message bundle. Malformed data makes the JSONObject
        // constructor throw JSONException, which is logged below and no notification is shown.
        String data = extra.getString("data");

        try {
            JSONObject dataObject = new JSONObject(data);
            // getString throws JSONException when mac or type is missing, so both are required.
            // optString returns an empty string when p1 is absent.
            String mac = dataObject.getString(KEY_MAC);
            String channel=dataObject.optString(KEY_CHANNEL);
            String type=dataObject.getString(KEY_TYPE);
            if (type!=null) {
                boolean needPendingIntent = true;
                // Whether a channel is passed on depends on has(), not on the optString result.
                boolean containsChannel = dataObject.has(KEY_CHANNEL);
                switch (type) {
                    // T001 posts a notification that does nothing when tapped.
                    case "T001":
                        needPendingIntent=false;
                        break;
                    case "M001":
                    case "M002":
                    case "M003":
                    case "M004":
                    case "M005":
                        break;
                    case "V001":
                    case "A001":
                        break;
                    // Any type not listed still notifies and opens the device, but the channel is
                    // dropped even when p1 is present.
                    default:
                        containsChannel=false;
                        break;
                }
                PendingIntent pending = null;
                if (needPendingIntent) {
                    Intent intent = new Intent(this, MainActivity.class);
                    intent.putExtra("EXTRA_DEVICE_MAC", mac);
                    if (containsChannel) {
                        // parseInt needs p1 to be a decimal integer; for example "3" gives
                        // channel_id 3.
                        int id = Integer.parseInt(channel);
                        intent.putExtra("channel_id", id);
                    }
                    // Tells MainActivity that this launch came from a notification.
                    intent.putExtra("notification", true);

                    // Request code 0 with FLAG_CANCEL_CURRENT cancels the previous pending intent,
                    // so only the newest notification's tap carries live extras.
                    pending = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                            PendingIntent.FLAG_CANCEL_CURRENT);
                }
                sendNotification(title, pending);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Shows message as the text under the app title. The notification dismisses itself when
     * tapped.
     */
    private void sendNotification(String message, PendingIntent pendingIntent) {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(getString(R.string.app_title))
                .setContentText(message)
                .setAutoCancel(true);

        String soundPath = PreferenceUtils.getCustomNotificationSoundPath(this);
        // Two cases fall back to the system default sound, vibration and lights: the stored value
        // Default, matched ignoring case, and a path to a file that does not exist.
        if (soundPath.equalsIgnoreCase("Default")) {
            builder.setDefaults(Notification.DEFAULT_ALL);
        }else {
            boolean isFileExist = false;
            File customFile = new File(soundPath);
            isFileExist = customFile.exists();
            if (!isFileExist) {
                builder.setDefaults(Notification.DEFAULT_ALL);
            } else {
                builder.setSound(Uri.parse(soundPath));
            }
        }

        // T001 messages arrive here with null, so their notification gets no content intent.
        if (pendingIntent != null) {
            builder.setContentIntent(pendingIntent);
        }

        notificationManager.notify(R.string.app_name, builder.build());
    }
}

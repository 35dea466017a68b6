/*
 * Turns presses on a pan, tilt, zoom, focus and iris button panel into HTTP GET requests to a
 * camera's ptz.cgi endpoint. Press-and-hold buttons send an action of "start" when the finger goes
 * down and "stop" when it lifts or the gesture is cancelled. Two click buttons recall preset 0, or
 * open a dialog that recalls or stores a numbered preset. Each request is built into an
 * ExecutePtzCommandAsyncTask and handed to CommonUtils.executeAsyncTaskSerially. The task reads
 * the device, key and channel that setChannel stores, so commands are dropped until setChannel has
 * been given a non-null device.
 */
package com.selvetix.ipcam.util;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.selvetix.ipcam.R;
import com.selvetix.ipcam.model.CameraRecord;
import com.tutk.IOTC.TUTK_p2p;

import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Compound view whose children come from R.layout.ptz_control, inflated with this layout as the
 * attached parent.
 */
public class PtzControl extends LinearLayout {

    /**
     * Log tag for every message in this class, including those from the inner task.
     */
    public static final String TAG = PtzControl.class.getSimpleName();
    /**
     * Applied only as the OkHttp connect timeout; other timeouts keep the client defaults.
     */
    private static final int DEFAULT_TIMEOUT = 30;  // in seconds

    /**
     * Sent as the ch query parameter; stays 0 until setChannel assigns it.
     */
    private int mChannel;
    /**
     * Lowercase hex MD5 key computed in setChannel; while it is null or empty, doInBackground
     * sends nothing.
     */
    private String mAuthorization;
    /**
     * Camera whose host name and HTTP port address every request; null until setChannel receives a
     * device.
     */
    private CameraRecord mDevice;

    /**
     * Inflates the panel only; no listeners are attached on this path, so its buttons send no
     * commands. The two-argument constructor does the wiring.
     */
    public PtzControl(Context context) {
        super(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ptz_control, this, true);
    }

    /**
     * Used when the view is inflated from XML; after inflating, it looks up each button and
     * attaches the listener that sends its command.
     */
    public PtzControl(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.ptz_control, this, true);

        // Every id must exist in the inflated layout; a missing one makes findViewById return null
        // and the setOn...Listener call below throw.
        ImageButton controlRight = (ImageButton)findViewById(R.id.ptz_overlay_Right);
        ImageButton controlLeft = (ImageButton)findViewById(R.id.ptz_overlay_Left);
        ImageButton controlUp = (ImageButton)findViewById(R.id.ptz_overlay_Up);
        ImageButton controlDown = (ImageButton)findViewById(R.id.ptz_overlay_Down);
        ImageButton controlUL = (ImageButton)findViewById(R.id.ptz_overlay_LeftUp);
        ImageButton controlUR = (ImageButton)findViewById(R.id.ptz_overlay_RightUp);
        ImageButton controlDL = (ImageButton)findViewById(R.id.ptz_overlay_LeftDown);
        ImageButton controlDR = (ImageButton)findViewById(R.id.ptz_overlay_RightDown);
        // Declared final because their anonymous listeners call setSelected on them; the direction
        // buttons are not, since their listeners leave the selected state alone.
        final ImageButton zoomIn = (ImageButton)findViewById(R.id.ptz_overlay_ZoomIN);
        final ImageButton zoomOut = (ImageButton)findViewById(R.id.ptz_overlay_ZoomOut);

        // fna to fnd are press-and-hold focus and iris buttons and are final for the same reason;
        // fne and fnf only get click listeners.
        final ImageButton fna = (ImageButton) findViewById(R.id.fna);
        final ImageButton fnb = (ImageButton) findViewById(R.id.fnb);
        final ImageButton fnc = (ImageButton) findViewById(R.id.fnc);
        final ImageButton fnd = (ImageButton) findViewById(R.id.fnd);
        ImageButton fne = (ImageButton) findViewById(R.id.fne);
        ImageButton fnf = (ImageButton) findViewById(R.id.fnf);

        // ACTION_DOWN sends focus_in with start and highlights the button; ACTION_UP or
        // ACTION_CANCEL sends stop and clears the highlight. Sending stop on cancel keeps the
        // camera from moving on after the gesture is taken away. Any other action, such as
        // ACTION_MOVE, leaves command null, sends nothing and returns false.
        fna.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "focus_in";
                        action = "start";
                        fna.setSelected(true);
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "focus_in";
                        action = "stop";
                        consumeEvent = true;
                        fna.setSelected(false);
                        break;
                }

                // Both strings are non-null only for the three handled actions, so this check is
                // what filters out move and other events.
                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                // Returning true on ACTION_DOWN claims the gesture, so the matching ACTION_UP or
                // ACTION_CANCEL reaches this listener and the stop is sent.
                return consumeEvent;
            }
        });

        // Same press-and-hold pattern as fna, sending focus_out.
        fnb.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "focus_out";
                        action = "start";
                        fnb.setSelected(true);
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "focus_out";
                        action = "stop";
                        consumeEvent = true;
                        fnb.setSelected(false);
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        // Same press-and-hold pattern, sending iris_plus.
        fnc.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "iris_plus";
                        action = "start";
                        fnc.setSelected(true);
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "iris_plus";
                        action = "stop";
                        fnc.setSelected(false);
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        // Same press-and-hold pattern, sending iris_minus.
        fnd.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "iris_minus";
                        action = "start";
                        fnd.setSelected(true);
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "iris_minus";
                        action = "stop";
                        fnd.setSelected(false);
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        // A single click sends one start with no stop to follow.
        fne.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The command carries its own query parameter, so the URL reads
                // ...&cmd=go&preset_id=0&action=start&speed=2 and recalls preset 0.
                String command = "go&preset_id=0";
                String action = "start";
                CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
            }
        });

        // Opens a dialog with a text field; the positive button recalls the entered preset and the
        // negative button stores the current position under it.
        fnf.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                final Context context = getContext();
                // Inflated with a null parent because AlertDialog.Builder.setView attaches it to
                // the dialog.
                View view = LayoutInflater.from(context).inflate(R.layout.dialog_preset, null);
                final EditText input = (EditText) view.findViewById(R.id.input);

                new AlertDialog.Builder(context)
                        .setTitle(R.string.text_preset)
                        .setMessage(R.string.dialog_enter_preset_number)
                        .setView(view)
                        .setPositiveButton(R.string.dialog_apply_preset, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // The text is appended exactly as entered, and the only check is
                                // that it is not empty. For example, "3" becomes go&preset_id=3.
                                // With an empty field the dialog closes and nothing is sent.
                                CharSequence presetNumber = input.getText();
                                if (!TextUtils.isEmpty(presetNumber)) {
                                    String command = "go&preset_id=" + presetNumber;
                                    String action = "start";
                                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                                }
                            }
                        })
                        .setNegativeButton(R.string.dialog_save_as_preset, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Uses the same concatenation as the apply button but with set, so
                                // "3" gives set&preset_id=3, which stores the preset instead of
                                // moving to it.
                                CharSequence presetNumber = input.getText();
                                if (!TextUtils.isEmpty(presetNumber)) {
                                    String command = "set&preset_id=" + presetNumber;
                                    String action = "start";
                                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                                }
                            }
                        })
                        .show();
            }
        });

        // Press-and-hold zoom with the same start, stop and highlight handling as the focus
        // buttons.
        zoomIn.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "zoom_in";
                        action = "start";
                        zoomIn.setSelected(true);
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "zoom_in";
                        action = "stop";
                        zoomIn.setSelected(false);
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        zoomOut.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {
                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "zoom_out";
                        action = "start";
                        zoomOut.setSelected(true);
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "zoom_out";
                        action = "stop";
                        zoomOut.setSelected(false);
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        // The eight direction buttons send start on down and stop on up or cancel, like the
        // others, but never change their selected state. Diagonals use commands such as up_left
        // and down_right.
        controlRight.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                String command = null;
                String action = null;
                boolean consumeEvent = false;
                // Only ACTION_DOWN, ACTION_UP and ACTION_CANCEL set a command. Other actions send
                // nothing and return false.
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "right";
                        action = "start";
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "right";
                        action = "stop";
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        controlLeft.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "left";
                        action = "start";
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "left";
                        action = "stop";
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        controlUp.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "up";
                        action = "start";
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "up";
                        action = "stop";
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        controlDown.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "down";
                        action = "start";
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "down";
                        action = "stop";
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        controlUL.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "up_left";
                        action = "start";
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "up_left";
                        action = "stop";
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        controlUR.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "up_right";
                        action = "start";
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "up_right";
                        action = "stop";
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        controlDL.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "down_left";
                        action = "start";
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "down_left";
                        action = "stop";
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });

        controlDR.setOnTouchListener(new OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent motionEvent) {

                String command = null;
                String action = null;
                boolean consumeEvent = false;
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        command = "down_right";
                        action = "start";
                        consumeEvent = true;
                        break;

                    case MotionEvent.ACTION_CANCEL:
                    case MotionEvent.ACTION_UP:
                        command = "down_right";
                        action = "stop";
                        consumeEvent = true;
                        break;
                }

                if (!TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                    CommonUtils.executeAsyncTaskSerially(new ExecutePtzCommandAsyncTask(command, action));
                }

                return consumeEvent;
            }
        });
    }

    /**
     * Has to be called before any button does anything, because it supplies the device and key
     * that every request depends on. The key is computed here once, so changed credentials take
     * effect only after calling again.
     */
    public void setChannel(CameraRecord device, int channelId) {
        // A null device is ignored, and the previous device, key and channel stay in place.
        if (device != null) {
            mDevice = device;
            // Example: account "admin" and password "pw" hash the string "admin:pw:ptz.cgi", which
            // yields a 32-character hex key.
            mAuthorization = md5(device.getUserAccount() + ":" + device.getUserPassword() + ":ptz.cgi");
            mChannel = channelId;
        }
    }

    /**
     * Returns the lowercase hex MD5 of the UTF-8 bytes of message. If the digest or encoding
     * lookup throws, it returns an empty string, and the task then skips every request.
     */
    private static String md5(String message) {
        StringBuilder sb = new StringBuilder();

        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // A 16-byte digest gives 32 hex characters, because the loop below writes two
            // characters for each byte.
            byte[] array = md.digest(message.getBytes("UTF-8"));
            for (byte b : array) {
                // Masking with 0xff turns the signed byte into 0 to 255. For example, byte -1
                // becomes 255, which is written as "ff".
                if ((b & 0xff) < 16) {
                    sb.append("0");
                }

                // Values under 16 received a leading "0" just above, so byte 0x0a is written as
                // "0a" and not "a". This keeps every byte exactly two characters wide.
                sb.append(Integer.toHexString((b & 0xff)));
            }
        } catch (Exception e) {
            // Only logs the error; the caller receives whatever was appended so far, which is
            // empty when the lookup fails.
            Log.e(TAG, e.toString() + ", " + e.getMessage());
        }

        // The result stays empty on failure, so the isEmpty check in doInBackground blocks any
        // request.
        return sb.toString();
    }

    /**
     * Sends one command and action pair on a background thread. It reads mDevice, mAuthorization
     * and mChannel from the outer view when it runs, not when it is created. So a setChannel call
     * made after a task is queued but before it executes changes where that task goes.
     */
    private class ExecutePtzCommandAsyncTask extends AsyncTask<Object, Object, Object> {

        private String command;
        private String action;

        /**
         * Stores the pair unchanged; an empty or null value makes doInBackground return without
         * sending.
         */
        public ExecutePtzCommandAsyncTask(String command, String action) {
            this.command = command;
            this.action = action;
        }

        /**
         * Runs off the UI thread, so the blocking network call below does not stall touch
         * handling.
         */
        @Override
        protected Object doInBackground(Object... objects) {
            // All four values must be present; otherwise nothing is sent and the method returns
            // null.
            if (mDevice != null && !TextUtils.isEmpty(mAuthorization) && !TextUtils.isEmpty(command) && !TextUtils.isEmpty(action)) {
                try {
                    // A new client is built for every command, so no connection settings carry
                    // over between requests.
                    OkHttpClient client = new OkHttpClient.Builder()
                            .connectTimeout(DEFAULT_TIMEOUT, TimeUnit.SECONDS)
                            .build();

                    boolean isP2P = Utils.isUID(mDevice.getHostName());
                    String url_or_tutk_UID = isP2P ? "127.0.0.1" : mDevice.getHostName();
                    int httpPort = isP2P ? TUTK_p2p.getInstance().httpPortForDevice(mDevice) : mDevice.getHttpPort();

                    String url = "http://" + url_or_tutk_UID + ":" + httpPort
                            + "/ptz.cgi?key=" + mAuthorization + "&ch=" + mChannel
                            + "&cmd=" + command + "&action=" + action + "&speed=2";
                    Request okRequest = new Request.Builder().url(url).build();
                    // The key is derived from the account credentials, so it is masked in the log
                    Log.e(TAG, "Send ptz request: " + url.replace(mAuthorization, "***"));
                    // This is a synchronous call that blocks this worker thread until the response
                    // arrives or the call fails.
                    Response okResponse = client.newCall(okRequest).execute();

                    int httpStatusCode = okResponse.code();
                    // Reads the whole body into memory. The status code and body are only logged;
                    // neither changes what the view does.
                    String bodyString = okResponse.body().string();

                    // Both the status and the body are logged at error level, whatever their
                    // value.
                    Log.e(TAG, "status: " + httpStatusCode);
                    Log.e(TAG, "response: " + bodyString);
                }
                catch (Exception e) {
                    // Any failure, such as a timeout, an unreachable host or a malformed URL, is
                    // logged and swallowed. No error reaches the user.
                    Log.e(TAG, e.getMessage(), e);
                }
            }

            // The task defines no onPostExecute, so nothing runs back on the UI thread after the
            // request.
            return null;
        }
    }
}

/*
 * Registers or unregisters this device with a push server, keyed by a camera MAC, so the device
 * starts or stops getting push messages for it. register and unregister both call transact.
 * transact runs on a pool thread: it fetches the GCM token through getToken, then sends a form
 * request to the stored or built-in base URL with the token added to the end. Registering uses
 * POST and unregistering uses DELETE. The outcome goes to the caller's DDNSCallback, on the UI
 * thread when the Context is an Activity and on a background thread otherwise.
 */
package com.selvetix.ipcam.gcm;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;

import com.selvetix.ipcam.util.PreferenceUtils;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class GcmUtils {
    private static final String TAG = GcmUtils.class.getSimpleName();
    /**
     * Built-in base URL, used only when PreferenceUtils has no saved push-server URL. The token is
     * appended straight onto it, so the base must end with a slash.
     */
    private static final String APP_SERVER_BASE_URL = "https://api.push-server.example/PushMessage/v1/mobile/";

    private static final String FORM_KEY_APP_CODE = "appcode";
    /**
     * Sent unchanged in every request as the appcode form field.
     */
    private static final String FORM_VALUE_APP_CODE_DEFAULT = "APK-N003";
    private static final String FORM_KEY_DEVICE_ID = "deviceID";
    private static final String FORM_KEY_TYPE = "type";
    private static final String FORM_VALUE_TYPE_ANDROID = "Android";

    /**
     * Fetches this app instance's GCM token for the sender and the GCM scope. InstanceID.getToken
     * blocks on network I/O, so this must run off the main thread, as transact does. Returns null
     * when the fetch throws IOException, and transact treats that as having no token.
     */
    public static String getToken(Context context) {
        InstanceID instanceID = InstanceID.getInstance(context);
        String token = null;
        try {
            token = instanceID.getToken("YOUR_GCM_SENDER_ID",
                    GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
        } catch (IOException e) {
            Log.e(TAG, e.getMessage());
        }
        return token;
    }

    /**
     * Adds the device with this MAC for push. cb must not be null, because every path in transact
     * that reports a result calls it.
     */
    public static void register(Context context, String mac, DDNSCallback cb) {
        transact(context, mac, true, cb);
    }

    /**
     * Removes the device with this MAC. It sends the same URL and form as register, but with
     * DELETE.
     */
    public static void unregister(Context context, String mac, DDNSCallback cb) {
        transact(context, mac, false, cb);
    }

    /**
     * Runs on AsyncTask's thread pool rather than the serial executor, so a slow token fetch
     * doesn't hold up other AsyncTasks. context, mac and cb are captured by all the nested
     * callbacks.
     */
    private static void transact(final Context context, final String mac, final boolean register, final DDNSCallback cb) {
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                String token = getToken(context);
                // With no token or a null MAC, no request is sent and cb gets false through the
                // else branch below.
                if (!TextUtils.isEmpty(token) && mac != null) {
                    // The token becomes the last path segment: a base B ending in a slash and a
                    // token T give the URL B followed directly by T.
                    String url = PreferenceUtils.getPushServerBaseUrl(context, APP_SERVER_BASE_URL) + token;
                    FormBody.Builder formBuilder = new FormBody.Builder()
                            .add(FORM_KEY_TYPE, FORM_VALUE_TYPE_ANDROID)
                            .add(FORM_KEY_DEVICE_ID, mac)
                            .add(FORM_KEY_APP_CODE, FORM_VALUE_APP_CODE_DEFAULT);

                    RequestBody requestBody = formBuilder.build();

                    Request.Builder requestBuilder = new Request.Builder();
                    requestBuilder.url(url);
                    // Both methods use the same URL and body; only the HTTP method tells the
                    // server whether to add or remove the device.
                    if (register) {
                        requestBuilder.post(requestBody);
                    } else {
                        requestBuilder.delete(requestBody);
                    }
                    Request request = requestBuilder.build();

                    // A new client is made for each call. enqueue runs the request on OkHttp's own
                    // dispatcher threads, so this pool thread finishes straight away.
                    OkHttpClient client = new OkHttpClient();

                    client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A network failure reports false. With an Activity context the result
                            // is posted to its UI thread, so cb may touch views.
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        cb.isSuccess(false);
                                    }
                                });
                            } else {
                                cb.isSuccess(false);
                            }
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // string() reads the whole body and closes it. The text is only logged
                            // here.
                            String bodyString=response.body().string();
                            Log.e("www test","bodyString="+bodyString);
                            if (context instanceof Activity) {
                                ((Activity) context).runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // isSuccessful is true only for HTTP 2xx codes, so for
                                        // example a 404 or a 500 reports false.
                                        cb.isSuccess(response.isSuccessful());
                                    }
                                });
                            } else {
                                cb.isSuccess(response.isSuccessful());
                            }
                        }
                    });

                } else {
                    if (context instanceof Activity) {
                        ((Activity) context).runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cb.isSuccess(false);
                            }
                        });
                    } else {
                        cb.isSuccess(false);
                    }
                }

                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Receives the result of register or unregister: true only when the server answered with a 2xx
     * code.
     */
    public interface DDNSCallback {
        void isSuccess(boolean success);
    }
}

/*
 * Helpers for a camera app, mostly built around CameraRecord. Four methods build an HTTP URL for a
 * record and send an asynchronous OkHttp request. The URL uses the record's host name and HTTP
 * port, or the loopback address and a port from TUTK_p2p when the host name passes isUID. Results
 * come back on OkHttp's worker thread, not the UI thread, through UpdateCallback,
 * GetTitlesCallback or an AtomicBoolean. updateDeviceInfo fills the record's channel count, which
 * getCameraTitlesWithDevice reads to decide how many titles to collect. md5 supplies the key for
 * the authorization check, and the remaining methods classify status strings and apply fonts.
 */
package com.selvetix.ipcam.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selvetix.ipcam.MyApplication;
import com.selvetix.ipcam.model.CameraRecord;
import com.tutk.IOTC.TUTK_p2p;

import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Credentials;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class Utils {

    /**
     * Matches are exact and case-sensitive against four fixed status strings, and any other text
     * counts as not failed. A null status throws a NullPointerException.
     */
    public static boolean isStatusMeanFail(String status) {
        return status.equals("N/A")
              || status.equals("Unlocked")
              || status.equals("Detached")
              || status.equals("Disk Invalid");
    }

    /**
     * Walks the view tree depth-first and sets the typeface on every TextView it reaches; a
     * ViewGroup is recursed into but never styled itself. Each recursive call has its own try, so
     * an exception while styling one child is swallowed in that child's call and the walk goes on
     * with its siblings.
     */
    public static void overrideFonts(Context context, View v, Typeface typeface) {
        try {
            if (v instanceof ViewGroup) {
                ViewGroup vg = (ViewGroup) v;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    View child = vg.getChildAt(i);
                    overrideFonts(context, child, typeface);
                }
            } else if (v instanceof TextView) {
                ((TextView) v).setTypeface(typeface);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Wraps the whole text, from 0 to its length, in a TypefaceSpan built with the application
     * context. SPAN_EXCLUSIVE_EXCLUSIVE means text later inserted at either end does not take the
     * font.
     */
    public static SpannableString getFontString(String input, String font) {
        SpannableString s = new SpannableString(input);
        s.setSpan(new TypefaceSpan(MyApplication.getAppContext(), font), 0, s.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return s;
    }

    /**
     * Fetches device_info.xml with Basic authentication and a 5-second connect timeout, then
     * copies four tag values into the record and saves it. The callback, if given, gets false when
     * the URL cannot be built, the call fails, or a tag is missing or not a number. It gets true
     * only after save() returns.
     */
    public static void updateDeviceInfo(final CameraRecord mCameraRecord, final UpdateCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.SECONDS)
                .build();
        boolean isP2P = isUID(mCameraRecord.getHostName());
        String url = "http://"
                + (isP2P ? "127.0.0.1" : mCameraRecord.getHostName())
                + ":"
                + (isP2P ? TUTK_p2p.getInstance().httpPortForDevice(mCameraRecord) : mCameraRecord.getHttpPort())
                + "/device_info.xml";
        // Credentials.basic encodes "account:password" in Base64 behind the "Basic " prefix, and
        // the result is sent as the Authorization header.
        String credential = Credentials.basic(mCameraRecord.getUserAccount(), mCameraRecord.getUserPassword());


        final Request okRequest;
        // Request.Builder.url throws IllegalArgumentException for a URL OkHttp cannot parse, such
        // as one built from a malformed host name. That case reports false without any network
        // call.
        try {
            okRequest = new Request.Builder()
                    .url(url)
                    .header("Authorization", credential)
                    .build();
        } catch (Exception e) {

            if (callback != null) {
                callback.onFinished(false);
            }
            return;
        }

        client.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFinished(false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // string() reads the whole body and closes it. The status code is not checked, so
                // an error page without the tags ends in the catch below.
                String strResult = response.body().string();

                try {
                    // Each value is the text between an opening tag and its closing tag: split on
                    // the opening tag and take part [1], then split on the closing tag and take
                    // part [0]. Example: "<TOTAL_CHANNEL>4</TOTAL_CHANNEL>" yields "4" and a total
                    // of 4. A missing tag makes index [1] out of bounds, which the catch turns
                    // into false.
                    String strTotalChannel = strResult.split("<TOTAL_CHANNEL>")[1].split("</TOTAL_CHANNEL>")[0];
                    int totalChannel = Integer.parseInt(strTotalChannel);
                    mCameraRecord.setTotalChannel(totalChannel);

                    String strModelName = strResult.split("<MODEL_NAME>")[1].split("</MODEL_NAME>")[0];
                    mCameraRecord.setModelName(strModelName);

                    String strAlarmOutNum = strResult.split("<ALMOUT_NUM>")[1].split("</ALMOUT_NUM>")[0];
                    mCameraRecord.setAlarmout_num(Integer.parseInt(strAlarmOutNum));

                    String strHD_MAX = strResult.split("<HD_MAX>")[1].split("</HD_MAX>")[0];
                    mCameraRecord.setHD_MAX(strHD_MAX);

                    // The setters run one by one before save(). A failure at a later tag therefore
                    // leaves earlier values changed on the in-memory record but not saved.
                    mCameraRecord.save();

                    if (callback != null) {
                        callback.onFinished(true);
                    }
                } catch (Exception e) {
                    if (callback != null) {
                        callback.onFinished(false);
                    }
                }
            }
        });
    }

    /**
     * Lists the Image parameter group with a 15-second connect timeout and returns one title per
     * channel, from 0 up to the record's total channel count minus one. The callback is called
     * only when a response arrives and must not be null. On a failed call or an unbuildable URL it
     * is never called.
     */
    public static void getCameraTitlesWithDevice(final CameraRecord mCameraRecord, final GetTitlesCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .build();
        boolean isP2P = isUID(mCameraRecord.getHostName());
        String url = "http://"
                + (isP2P ? "127.0.0.1" : mCameraRecord.getHostName())
                + ":"
                + (isP2P ? TUTK_p2p.getInstance().httpPortForDevice(mCameraRecord) : mCameraRecord.getHttpPort())
                + "/param.cgi?action=list&group=Image";
        String credential = Credentials.basic(mCameraRecord.getUserAccount(), mCameraRecord.getUserPassword());

        final Request okRequest;
        try {
            okRequest = new Request.Builder()
                    .url(url)
                    .header("Authorization", credential)
                    .build();
        } catch (Exception e) {

            return;
        }

        client.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {

                String newStr = response.body().string();

                ArrayList<String> tempList = new ArrayList<>();
                // A channel gets an empty string when its "Image.I<n>.Enable=" line is absent or
                // its value is exactly "0", and also when it is enabled but has no Title line.
                // Example: with 2 channels and the text
                // "Image.I0.Enable=1\nImage.I0.Title=Front\n", the list is ["Front", ""]. A total
                // of 0 gives an empty list.
                for(int i = 0; i < mCameraRecord.getTotalChannel(); i++){
                    String strEnable = "Image.I" + i + ".Enable=";
                    if(!newStr.contains(strEnable)) {
                        tempList.add("");
                    }else {
                        // The value is the text after the key up to the next newline. split treats
                        // the key as a regular expression, in which each dot matches any
                        // character.
                        String isEnabled = newStr.split(strEnable)[1].split("\n")[0];
                        if(isEnabled.equals("0")){
                            tempList.add("");
                        }else{
                            String str = "Image.I" + i + ".Title=";
                            String title = newStr.contains(str) ? newStr.split(str)[1].split("\n")[0] : "";
                            tempList.add(title);
                        }
                    }
                }
                callback.result(tempList);
            }
        });
    }

    /**
     * Reports true for any HTTP response, whatever its status code, so the result only says
     * whether the device answered; a connection failure or the 7-second connect timeout reports
     * false. Unlike updateDeviceInfo, an unparsable URL throws out of this method instead of
     * reaching the callback.
     */
    public static void isDeviceOnline(final CameraRecord mCameraRecord, final UpdateCallback callback) {
        OkHttpClient client = new OkHttpClient.Builder()
                .connectTimeout(7, TimeUnit.SECONDS)
                .build();
        boolean isP2P = isUID(mCameraRecord.getHostName());
        String url = "http://"
                + (isP2P ? "127.0.0.1" : mCameraRecord.getHostName())
                + ":"
                + (isP2P ? TUTK_p2p.getInstance().httpPortForDevice(mCameraRecord) : mCameraRecord.getHttpPort())
                + "/device_info.xml";
        String credential = Credentials.basic(mCameraRecord.getUserAccount(), mCameraRecord.getUserPassword());

        Request okRequest = new Request.Builder()
                .url(url)
                .header("Authorization", credential)
                .build();

        client.newCall(okRequest).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                if (callback != null) {
                    callback.onFinished(false);
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // Closing the response releases its connection, as the body is not needed.
                response.close();
                if (callback != null) {
                    callback.onFinished(true);
                }
            }
        });
    }

    public interface UpdateCallback {
        void onFinished(boolean success);
    }

    public interface GetTitlesCallback {
        void result(ArrayList<String> titles);
    }

    /**
     * Returns the MD5 digest of the UTF-8 bytes of s as 32 lower-case hex characters. If
     * getInstance, getBytes or digest throws, the error is logged and an empty string is returned,
     * because the hex loop runs only after hashing succeeds.
     */
    public static String md5(final String s) {
        final String MD5 = "MD5";
        StringBuilder hexString = new StringBuilder();
        try {
            // Create MD5 Hash
            MessageDigest digest = java.security.MessageDigest
                    .getInstance(MD5);
            digest.update(s.getBytes("UTF-8"));
            byte messageDigest[] = digest.digest();


            for (byte aMessageDigest : messageDigest) {
                // Java bytes are signed, so masking with 0xff gives 0 to 255, and values below
                // 0x10 get a leading zero to keep two digits per byte. Example: byte -1 becomes
                // 255 and "ff", and byte 5 becomes "05".
                int b = aMessageDigest;
                b = b&0xff;
                if (b < 0x10) {
                    hexString.append("0");
                }
                hexString.append(Integer.toHexString(b));
            }
            return hexString.toString();
        } catch (Exception e) {
            Log.e("ContentValues", e.getMessage(), e);
        }
        return hexString.toString();
    }

    /**
     * Asks authorize.cgi about the account's rights without an Authorization header; the key
     * parameter is the MD5 of "account:password:authorize.cgi". The flag is only ever set to true,
     * on a 2xx response whose body is not exactly "0", so the caller must start it at false and
     * read it after the asynchronous reply. A failed call, an unbuildable URL or a
     * NullPointerException during setup leaves it unchanged.
     */
    public static void getUserLevelWithDevice(final CameraRecord cameraRecord, final AtomicBoolean userLevelIsEnough) {
        try {
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .build();

            String beforeStr = cameraRecord.getUserAccount() + ":" + cameraRecord.getUserPassword() + ":authorize.cgi";
            String md5 = md5(beforeStr);

            boolean isP2P = isUID(cameraRecord.getHostName());
            String url = "http://"
                    + (isP2P ? "127.0.0.1" : cameraRecord.getHostName())
                    + ":"
                    + (isP2P ? TUTK_p2p.getInstance().httpPortForDevice(cameraRecord) : cameraRecord.getHttpPort())
                    + "/authorize.cgi?key="
                    + md5;

            final Request okRequest;
            try {
                okRequest = new Request.Builder()
                        .url(url)
                        .build();
            } catch (Exception e) {

                return;
            }

            client.newCall(okRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {

                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {

                    String newStr = response.body().string();
                    if(response.isSuccessful() && !newStr.equals("0")){
                        userLevelIsEnough.set(true);
                    }

                }
            });
        } catch (NullPointerException e) {
        }
    }

    public static boolean isUID(String str) {
        if (!str.contains(".") && str.length() >= 20) {
            return true;
        }
        return false;
    }
}

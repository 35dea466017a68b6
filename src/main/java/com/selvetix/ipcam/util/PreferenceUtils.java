/*
 * Reads and writes the app's settings in the default SharedPreferences through static getters and
 * setters, one key each. Each getter and setter calls ensurePreferences before touching
 * sPreferences; ensurePreferences keeps the instance from the first Context it is given in a
 * static field shared by all later calls. Setters use apply(), so getters see a new value at once
 * while the disk write happens later. Most getters have a fixed default. getPushServerBaseUrl
 * instead takes its default from the caller, and getPlaybackMillis defaults to the current time.
 */
package com.selvetix.ipcam.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

public class PreferenceUtils {
    private static final String TAG = PreferenceUtils.class.getSimpleName();

    /**
     * These strings are the stored key names; changing one leaves values already saved under the
     * old name unreachable.
     */
    private static final String KEY_SECRET_KEY = "magic";
    private static final String CustomNotificationSoundPath="CustomNotificationSoundPath";
    private static final String KEY_EVENT_FILTER = "event_filter";
    private static final String KEY_PLAYBACK_TIME_MILLIS = "playback_millis";
    private static final String KEY_HasDoneDatebaseMigrate = "KEY_HasDoneDatebaseMigrate";
    private static final String UserPickedPlaybackHour = "UserPickedPlaybackHour";
    private static final String UserPickedPlaybackMinute = "UserPickedPlaybackMinute";
    private static final String is_Force_4_3 = "_is_Force_4_3";
    private static final String KEY_WIFI_DIRECT_NAME = "KEY_WIFI_DIRECT_NAME";
    private static final String KEY_WIFI_DIRECT_HOST_NAME = "KEY_WIFI_DIRECT_HOST_NAME";
    private static final String KEY_WIFI_DIRECT_USER_ACCOUNT = "KEY_WIFI_DIRECT_USER_ACCOUNT";
    private static final String KEY_WIFI_DIRECT_User_Password = "KEY_WIFI_DIRECT_User_Password";
    private static final String KEY_WIFI_DIRECT_Rtsp_Port = "KEY_WIFI_DIRECT_Rtsp_Port";
    private static final String KEY_WIFI_DIRECT_Http_Port = "KEY_WIFI_DIRECT_Http_Port";
    private static final String KEY_WIFI_DIRECT_Is_Online = "KEY_WIFI_DIRECT_Is_Online";
    private static final String KEY_LANGUAGE_IDNEX = "KEY_LANGUAGE_IDNEX";
    private static final String KEY_PUSH_SERVER_BASE_URL = "KEY_PUSH_SERVER_BASE_URL";
    /**
     * Default SharedPreferences belong to the whole app, so whichever Context arrives first opens
     * the same settings.
     */
    private static SharedPreferences sPreferences = null;
    public static void setSecretKey(Context context, String key) {
        ensurePreferences(context);
        sPreferences.edit().putString(KEY_SECRET_KEY, key).apply();
    }

    public static String getSecretKey(Context context) {
        ensurePreferences(context);
        // Returns null until a value has been saved.
        return sPreferences.getString(KEY_SECRET_KEY, null);
    }

    public static void setKeyWifiDirectName(Context context, String key) {
        ensurePreferences(context);
        sPreferences.edit().putString(KEY_WIFI_DIRECT_NAME, key).apply();
    }

    public static String getKeyWifiDirectName(Context context) {
        ensurePreferences(context);
        // The Wi-Fi direct getters return built-in defaults until the matching setter has saved a
        // value.
        return sPreferences.getString(KEY_WIFI_DIRECT_NAME, "WiFi Adhoc");
    }

    public static void setKeyWifiDirectHostName(Context context, String key) {
        ensurePreferences(context);
        sPreferences.edit().putString(KEY_WIFI_DIRECT_HOST_NAME, key).apply();
    }

    public static String getKeyWifiDirectHostName(Context context) {
        ensurePreferences(context);
        return sPreferences.getString(KEY_WIFI_DIRECT_HOST_NAME, "10.1.1.2");
    }

    public static void setKeyWifiDirectUserAccount(Context context, String key) {
        ensurePreferences(context);
        sPreferences.edit().putString(KEY_WIFI_DIRECT_USER_ACCOUNT, key).apply();
    }

    public static String getKeyWifiDirectUserAccount(Context context) {
        ensurePreferences(context);
        return sPreferences.getString(KEY_WIFI_DIRECT_USER_ACCOUNT, "Admin");
    }

    public static void setKeyWifiDirectUserPassword(Context context, String key) {
        ensurePreferences(context);
        sPreferences.edit().putString(KEY_WIFI_DIRECT_User_Password, key).apply();
    }

    public static String getKeyWifiDirectUserPassword(Context context) {
        ensurePreferences(context);
        return sPreferences.getString(KEY_WIFI_DIRECT_User_Password, "11111111");
    }
    public static void setKeyWifiDirectRtspPort(Context context, int key) {
        ensurePreferences(context);
        sPreferences.edit().putInt(KEY_WIFI_DIRECT_Rtsp_Port, key).apply();
    }

    public static int getKeyWifiDirectRtspPort(Context context) {
        ensurePreferences(context);
        // 554 and 80 are the standard RTSP and HTTP ports.
        return sPreferences.getInt(KEY_WIFI_DIRECT_Rtsp_Port, 554);
    }
    public static void setKeyWifiDirectHttpPort(Context context, int key) {
        ensurePreferences(context);
        sPreferences.edit().putInt(KEY_WIFI_DIRECT_Http_Port, key).apply();
    }

    public static int getKeyWifiDirectHttpPort(Context context) {
        ensurePreferences(context);
        return sPreferences.getInt(KEY_WIFI_DIRECT_Http_Port, 80);
    }
    public static void setKeyWifiDirectIsOnline(Context context, boolean key) {
        ensurePreferences(context);
        sPreferences.edit().putBoolean(KEY_WIFI_DIRECT_Is_Online, key).apply();
    }

    public static boolean getKeyWifiDirectIsOnline(Context context) {
        ensurePreferences(context);
        return sPreferences.getBoolean(KEY_WIFI_DIRECT_Is_Online, false);
    }

    public static void setKeyLanguageIdnex(Context context, int key) {
        ensurePreferences(context);
        sPreferences.edit().putInt(KEY_LANGUAGE_IDNEX, key).apply();
    }

    public static int getKeyLanguageIdnex(Context context) {
        ensurePreferences(context);
        // Returns index 0 when nothing has been saved.
        return sPreferences.getInt(KEY_LANGUAGE_IDNEX, 0);
    }

    public static void setCustomNotificationSoundPath(Context context,String value){
        ensurePreferences(context);
        sPreferences.edit().putString(CustomNotificationSoundPath, value).apply();
    }

    public static String getCustomNotificationSoundPath(Context context){
        ensurePreferences(context);
        // Defaults to the literal text Default. MyGcmListenerService compares it ignoring case and
        // then uses the system sound.
        return sPreferences.getString(CustomNotificationSoundPath, "Default");
    }

    public static void setPushServerBaseUrl(Context context, String url) {
        ensurePreferences(context);
        sPreferences.edit().putString(KEY_PUSH_SERVER_BASE_URL, url).apply();
    }

    /**
     * GcmUtils passes its built-in URL as defaultUrl, so a saved value overrides it. The token is
     * appended to the value directly.
     */
    public static String getPushServerBaseUrl(Context context, String defaultUrl) {
        ensurePreferences(context);
        return sPreferences.getString(KEY_PUSH_SERVER_BASE_URL, defaultUrl);
    }

    public static void setEventFilter(Context context, String key) {
        // Null or empty input is ignored, so this method can't clear a saved filter and
        // getEventFilter keeps returning the old value.
        if(!TextUtils.isEmpty(key)) {
            ensurePreferences(context);
            sPreferences.edit().putString(KEY_EVENT_FILTER, key).apply();
        }
    }

    public static String getEventFilter(Context context) {
        ensurePreferences(context);
        return sPreferences.getString(KEY_EVENT_FILTER, null);
    }

    public static void setPlaybackMillis(Context context, long millis) {
        ensurePreferences(context);
        sPreferences.edit().putLong(KEY_PLAYBACK_TIME_MILLIS, millis).apply();
    }

    public static long getPlaybackMillis(Context context) {
        ensurePreferences(context);
        // With nothing saved, the default is worked out on each call, so two calls a moment apart
        // can return different times.
        return sPreferences.getLong(KEY_PLAYBACK_TIME_MILLIS, System.currentTimeMillis());
    }

    public static void setIsForce4_3(Context context, boolean key) {
        ensurePreferences(context);
        sPreferences.edit().putBoolean(is_Force_4_3,key).apply();
    }

    public static boolean getIsForce4_3(Context context) {
        ensurePreferences(context);
        // Returns false unless a value has been saved.
        return sPreferences.getBoolean(is_Force_4_3, false);
    }

    /**
     * Lazy: the first call sets sPreferences and later calls ignore their context.
     */
    private static void ensurePreferences(Context context) {
        if (sPreferences == null) {
            sPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        }
    }

    public static void setHasDoneDatebaseMigrate(Context context, boolean hasDone) {
        ensurePreferences(context);
        sPreferences.edit().putBoolean(KEY_HasDoneDatebaseMigrate, hasDone).apply();
    }

    public static boolean hasDoneDatebaseMigrate(Context context) {
        ensurePreferences(context);
        // Returns false on a fresh install until setHasDoneDatebaseMigrate(true) has saved a
        // value.
        return sPreferences.getBoolean(KEY_HasDoneDatebaseMigrate, false);
    }

    public static void setUserPickedPlaybackHour(Context context, int hour) {
        ensurePreferences(context);
        sPreferences.edit().putInt(UserPickedPlaybackHour,hour).apply();
    }

    public static int getUserPickedPlaybackHour(Context context) {
        ensurePreferences(context);
        // Hour and minute are stored as separate ints with no range check, and both default to 0.
        return sPreferences.getInt(UserPickedPlaybackHour, 0);
    }

    public static void setUserPickedPlaybackMinute(Context context, int minute) {
        ensurePreferences(context);
        sPreferences.edit().putInt(UserPickedPlaybackMinute,minute).apply();
    }

    public static int getUserPickedPlaybackMinute(Context context) {
        ensurePreferences(context);
        return sPreferences.getInt(UserPickedPlaybackMinute, 0);
    }
}

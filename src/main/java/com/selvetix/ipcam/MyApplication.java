/*
 * Sets up app-wide state when the process starts. It stores the application context for static
 * lookup, initializes Sugar, loads two asset fonts, then copies cameras once from an older SQLite
 * table into Sugar CameraRecord rows. The order in onCreate matters: the migration saves through
 * Sugar and reads preferences through the stored context, so both must be set up first. Native
 * callbacks reach the app through getAppContext, which returns null until onCreate has run.
 */
package com.selvetix.ipcam;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Typeface;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.PreferenceUtils;
import com.selvetix.ipcam.util.SecureUtils;
import com.orm.SugarContext;

public class MyApplication extends Application {
    public static final String myriad_pro_regular = "myriad_pro_regular.ttf";
    public static final String myriad_pro_light = "myriad_pro_light.ttf";

    public static final boolean isDivioEye2 = true;
    /**
     * Set once in onCreate. It is static so code without a Context, such as the native callbacks
     * in NativeCalls, can reach the application.
     */
    private static Context context;

    public Typeface mRegular_font;
    public Typeface mLight_font;

    public MyApplication() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // 取得 Application Context
        context = getApplicationContext();

        SugarContext.init(this);

        // The flag is a compile-time true constant, so both fonts are always loaded. The public
        // fields let activities reuse them instead of reading the assets again.
        if(isDivioEye2) {
            mRegular_font = Typeface.createFromAsset(getAssets(), "fonts/" + myriad_pro_regular);
            mLight_font = Typeface.createFromAsset(getAssets(), "fonts/" + myriad_pro_light);
        }

        migrateSQLite();
    }

    /**
     * Copies rows from the "device" table of "selvetix.db" into Sugar CameraRecord rows, once; the
     * preference flag makes later launches return at once.
     */
    private void migrateSQLite() {
        // Returning early here means the copy runs at most once, until the preference is cleared.
        if(PreferenceUtils.hasDoneDatebaseMigrate(context)) return;

        // The helper opens the file at the last known schema version with empty hooks, since it
        // only reads. If the file is missing it is created empty, and the query below then fails
        // with SQLiteException rather than creating tables.
        final int DEVICE_TABLE_LAST_VERSION = 7;
        SQLiteOpenHelper mSQLiteHelper = new SQLiteOpenHelper(this, "selvetix.db", null, DEVICE_TABLE_LAST_VERSION) {
            @Override
            public void onCreate(SQLiteDatabase db) {

            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

            }
        };
        // The cursor reads below use positions in this array, from index 1 for name through index
        // 13 for channel_sequence. Inserting or reordering entries shifts every read.
        final String[] PROJECTION = {
                BaseColumns._ID,
                "name",
                "ip",
                "port",
                "rtsp_port",
                "user",
                "password",
                "stream",
                "push_enabled",
                "push_registered",
                "create_time",
                "mac",
                "channel_count",
                "channel_sequence"
        };
        SQLiteDatabase dataBase = mSQLiteHelper.getReadableDatabase();
        int sortID = 0;

        try {
            Cursor cursor = dataBase.query("device", PROJECTION, null, null, null, null, null);

            // Rows get descending sort ids: with 3 rows the first gets 2, the next 1 and the last
            // 0.
            sortID = cursor.getCount() - 1;

            while (cursor.moveToNext()) {
                CameraRecord cameraRecord = new CameraRecord();
                cameraRecord.setSortId(sortID);
                cameraRecord.setName(cursor.getString(1));
                cameraRecord.setHostName(cursor.getString(2));
                cameraRecord.setHttpPort(cursor.getInt(3));
                cameraRecord.setRtspPort(cursor.getInt(4));
                cameraRecord.setUserAccount(cursor.getString(5));
                cameraRecord.setUserPassword(SecureUtils.decrypt(context, cursor.getString(6)));
                // These flags are stored as integers, and only 1 maps to true.
                cameraRecord.setSecondaryStream(cursor.getInt(7) == 1);
                cameraRecord.setPushOn(cursor.getInt(8) == 1);
                cameraRecord.setmCreateTime(cursor.getLong(10));
                cameraRecord.setMac(cursor.getString(11));

                int totalChannel = cursor.getInt(12);
                cameraRecord.setTotalChannel(totalChannel);

                // Shift each stored channel sequence id down by one.
                String temp = cursor.getString(13);
                // A null column leaves the record's sequence unset. Otherwise, for example,
                // "1,2,3" becomes "0,1,2".
                if(temp != null) {
                    String[] tempArray = temp.split(",");
                    for (int i = 0; i < tempArray.length; i++) {
                        int id = Integer.parseInt(tempArray[i]);
                        tempArray[i] = "" + (id - 1);
                    }
                    String result = TextUtils.join(",", tempArray);
                    cameraRecord.setmChannelSequence(result);
                }
                // Each record is saved as soon as it is read, so rows saved before a later
                // exception stay in the Sugar table.
                cameraRecord.save();
                sortID--;
            }

            cursor.close();
        } catch (SQLiteException e) {
            Log.e("www", "e="+e.toString());
        } finally {
            // This runs even after a SQLiteException, so a failed or absent old database is not
            // tried again on later launches.
            PreferenceUtils.setHasDoneDatebaseMigrate(context, true);
            mSQLiteHelper.close();
        }
    }

    // 提供外界一個方法可以取得此 Application Context
    public static Context getAppContext() {
        return context;
    }
}

/*
 * Checks the app's start-up under Robolectric. It first expects both fonts loaded and the
 * migration flag already set. It then builds an old selvetix.db by hand, clears the flag and runs
 * onCreate twice. The records read back show that the copy ran once and how each device column
 * maps onto CameraRecord, including the password recovered through the secret key.
 */
package com.selvetix.ipcam;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.orm.SugarRecord;
import com.selvetix.ipcam.model.CameraRecord;
import com.selvetix.ipcam.util.PreferenceUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private final MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startLoadsFontsAndCopiesTheOldDatabaseOnce() throws Exception {
        assertNotNull(app.mRegular_font);
        assertNotNull(app.mLight_font);
        assertTrue(PreferenceUtils.hasDoneDatebaseMigrate(app));

        // Sixteen bytes make an AES-128 key, stored Base64-encoded because SecureUtils.decrypt
        // decodes the secret key before use.
        byte[] key = "0123456789abcdef".getBytes("UTF-8");
        PreferenceUtils.setSecretKey(app, Base64.encodeToString(key, Base64.NO_WRAP));
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
        String encrypted = Base64.encodeToString(cipher.doFinal("pa55".getBytes("UTF-8")), Base64.NO_WRAP);

        SQLiteDatabase db = app.openOrCreateDatabase("selvetix.db", 0, null);
        db.execSQL("CREATE TABLE device (_id INTEGER PRIMARY KEY, name TEXT, ip TEXT, port INTEGER,"
                + " rtsp_port INTEGER, user TEXT, password TEXT, stream INTEGER, push_enabled INTEGER,"
                + " push_registered INTEGER, create_time INTEGER, mac TEXT, channel_count INTEGER,"
                + " channel_sequence TEXT)");
        db.insert("device", null, row("Front", encrypted, "1,3,2", 1));
        db.insert("device", null, row("Back", encrypted, null, 0));
        db.close();

        // Clearing the flag lets the next start copy the old table; the second onCreate checks
        // that the copy is not repeated, so exactly two records must result.
        PreferenceUtils.setHasDoneDatebaseMigrate(app, false);
        app.onCreate();
        app.onCreate();

        // Sorting by sort id descending puts Front, expected to get 1, before Back, expected to
        // get 0.
        List<CameraRecord> cameras = SugarRecord.listAll(CameraRecord.class, "sort_Id DESC");
        assertEquals(2, cameras.size());
        CameraRecord front = cameras.get(0);
        assertEquals("Front", front.getName());
        assertEquals(1, front.getSortId());
        assertEquals("127.0.0.1", front.getHostName());
        assertEquals(8080, front.getHttpPort());
        assertEquals(554, front.getRtspPort());
        assertEquals("admin", front.getUserAccount());
        assertEquals("pa55", front.getUserPassword());
        // The stored sequence 1,3,2 is expected back with each entry one lower.
        assertEquals("0,2,1", front.getmChannelSequence());
        // A flags value of 1 in stream and push_enabled is expected to read back as true.
        assertTrue(front.isSecondaryStream());
        assertTrue(front.isPushOn());
        assertEquals(1234L, front.getmCreateTime());
        assertEquals("00:11:22:33:44:55", front.getMac());
        assertEquals(4, front.getTotalChannel());
        assertEquals("Back", cameras.get(1).getName());
        assertEquals(0, cameras.get(1).getSortId());
        // A null channel_sequence is expected to stay null.
        assertEquals(null, cameras.get(1).getmChannelSequence());
    }

    /**
     * Builds one device row: flags fills both stream and push_enabled, and every other column is
     * fixed, so only name, password, sequence and flags differ.
     */
    private static ContentValues row(String name, String password, String sequence, int flags) {
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("ip", "127.0.0.1");
        values.put("port", 8080);
        values.put("rtsp_port", 554);
        values.put("user", "admin");
        values.put("password", password);
        values.put("stream", flags);
        values.put("push_enabled", flags);
        values.put("push_registered", 0);
        values.put("create_time", 1234L);
        values.put("mac", "00:11:22:33:44:55");
        values.put("channel_count", 4);
        values.put("channel_sequence", sequence);
        return values;
    }
}

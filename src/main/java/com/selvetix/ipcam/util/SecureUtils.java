package com.selvetix.ipcam.util;

import android.content.Context;
import android.util.Base64;
import android.util.Log;

import java.nio.charset.Charset;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the passwords that the old selvetix.db kept: Base64 of AES (ECB, PKCS5 padding) under
 * the key kept, Base64 too, as PreferenceUtils' secret key.
 */
public class SecureUtils {
    private static final String TAG = SecureUtils.class.getSimpleName();
    private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

    /**
     * Returns the plain password, or the stored text itself when there is no key or it does not
     * decrypt with it.
     */
    public static String decrypt(Context context, String encrypted) {
        String secretKey = PreferenceUtils.getSecretKey(context);
        if (encrypted == null || secretKey == null) return encrypted;
        try {
            SecretKeySpec key = new SecretKeySpec(Base64.decode(secretKey, Base64.NO_WRAP), "AES");
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.NO_WRAP));
            return new String(plain, Charset.forName("UTF-8"));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            Log.e(TAG, "decrypt: " + e);
            return encrypted;
        }
    }
}

/*
 * Helpers for the API protocol and the device: a new HTTP client per call, an AES cipher whose
 * output is Base64 text, an MD5 hex digest, and a Base64 SHA digest of the app's signing
 * certificate. encrypt and decrypt both build their Cipher through one private method, so they
 * always use the same key and mode.
 */
package com.mt.platform;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;

public class Util {
    private static final byte[] KEY = "mt.platform.key!".getBytes(StandardCharsets.UTF_8);

    public static HttpClient getNewHttpClient() {
        return new DefaultHttpClient();
    }

    // The request and response cipher that the game's API server shares
    public static String encrypt(String text) throws GeneralSecurityException {
        byte[] sealed = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
        // NO_WRAP keeps the Base64 on one line, so it fits inside JSON strings and form fields.
        return Base64.encodeToString(sealed, Base64.NO_WRAP);
    }

    public static String decrypt(String text) throws GeneralSecurityException {
        byte[] opened = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP));
        return new String(opened, StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(mode, new SecretKeySpec(KEY, "AES"));
        return cipher;
    }

    public static String get_MD5(String text) throws GeneralSecurityException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x prints each byte unsigned with two digits, so -1 gives "ff" and 10 gives "0a";
            // the 16-byte digest always becomes 32 characters.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    // The app's key: a hash of the certificate that the app is signed with
    public static String dapetinkunci(Context context) throws Exception {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
        // Only the first signature is hashed. "SHA" is SHA-1, so its 20 bytes become 28 Base64
        // characters.
        byte[] digest = MessageDigest.getInstance("SHA").digest(info.signatures[0].toByteArray());
        return Base64.encodeToString(digest, Base64.NO_WRAP);
    }
}

/*
 * Static helpers over the JCA and Android APIs: a hex SHA-256 digest, AES-CBC encryption of a
 * string into one Base64 blob, and the bytes of the app's signing certificate. Each failure is
 * logged through AppLog and reported to the caller as null instead of thrown.
 */
package jp.dorravel.framework.maidengine.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Hashing, encryption and signature helpers.
 */
public class Security {

    private static final String HASH_ALGORITHM = "SHA-256";
    private static final String CIPHER_TRANSFORMATION = "AES/CBC/PKCS5Padding";
    /**
     * AES block size in bytes; CBC needs an IV of exactly this length, and the same count marks
     * where the IV ends at the front of the encrypted data.
     */
    private static final int IV_SIZE = 16;

    private Security() {
    }

    /**
     * SHA-256 of the UTF-8 text as 64 lowercase hex digits.
     */
    public static String getHash(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance(HASH_ALGORITHM);
            // A 32-byte digest becomes 64 hex characters through byte2HexStr.
            return byte2HexStr(digest.digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            AppLog.loge("[security] hash failure : %s", e);
            // Reached only if SHA-256 is unavailable, which every Java platform must provide;
            // callers still get null.
            return null;
        }
    }

    /**
     * Encrypts the UTF-8 text with AES under the given key (16, 24 or 32 bytes as UTF-8) and a
     * random IV. The result is Base64 (no line breaks) of the IV followed by the cipher text, so it
     * can travel in a header. Null when the key is not a valid AES key.
     */
    public static String getEncryptData(Context context, String key, String text) {
        try {
            byte[] iv = new byte[IV_SIZE];
            // A fresh random IV per call means the same text and key give different output each
            // time.
            new SecureRandom().nextBytes(iv);
            Cipher cipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
            // init throws InvalidKeyException, a GeneralSecurityException, for a key of another
            // byte length, which lands in the catch below.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(iv));
            // PKCS5 padding rounds up to the next whole block: 20 bytes of text give 32 bytes of
            // cipher text, and exactly 16 bytes also give 32.
            byte[] encrypted = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));

            // A 16-byte IV and 32 cipher bytes make a 48-byte buffer, which Base64 encodes to 64
            // characters.
            byte[] data = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, data, 0, iv.length);
            System.arraycopy(encrypted, 0, data, iv.length, encrypted.length);
            return Base64.encodeToString(data, Base64.NO_WRAP);
        } catch (GeneralSecurityException e) {
            AppLog.loge("[security] encrypt failure : %s", e);
            return null;
        }
    }

    /**
     * The first signing certificate of this app, or null when the package has none.
     */
    public static byte[] getApplicationSignature(Context context) {
        try {
            // GET_SIGNATURES asks the package manager to fill info.signatures; without that flag
            // the array is not filled.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return null;
            }
            // toByteArray gives the encoded certificate; byte2HexStr can turn it into text.
            return signatures[0].toByteArray();
        } catch (PackageManager.NameNotFoundException e) {
            AppLog.loge("[security] package not found : %s", e);
            // Unlikely for the app's own package name, but the checked exception still has to be
            // handled.
            return null;
        }
    }

    /**
     * Two lowercase hex digits per byte; null gives "".
     */
    public static String byte2HexStr(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        if (bytes != null) {
            for (byte b : bytes) {
                // %02x on a byte formats its unsigned value, so -1 becomes "ff" and 10 becomes
                // "0a".
                sb.append(String.format("%02x", b));
            }
        }
        return sb.toString();
    }
}

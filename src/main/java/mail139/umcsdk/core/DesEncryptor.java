/*
 * Encrypts a string with DES under a string key in one call and returns the ciphertext as Base64
 * without line breaks. DESKeySpec uses the first 8 key bytes, and a shorter key throws. Any
 * failure is printed and yields an empty string, not an exception.
 */
package mail139.umcsdk.core;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class DesEncryptor {

    public static String encryptDes(String key, String plain) {
        String result = "";
        byte[] encrypted;
        try {
            encrypted = encryptBytes(plain.getBytes(), key.getBytes());
            result = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    private static byte[] encryptBytes(byte[] bt, byte[] keyData) throws Exception {
        // A fresh SecureRandom is passed to init on every call.
        SecureRandom sr = new SecureRandom();
        DESKeySpec dks = new DESKeySpec(keyData);
        SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
        SecretKey key = keyFactory.generateSecret(dks);
        Cipher cipher = Cipher.getInstance("DES");
        cipher.init(Cipher.ENCRYPT_MODE, key, sr);
        return cipher.doFinal(bt);
    }
}

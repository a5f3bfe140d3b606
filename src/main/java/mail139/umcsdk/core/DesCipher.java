/*
 * Performs DES encryption and decryption under one key, using an encrypting and a decrypting
 * Cipher built once in the constructor with the provider's default mode and padding. The hex
 * variants convert between ciphertext bytes and lowercase two-digit hex text, so encryptHex and
 * decryptHex round-trip a string under the same key.
 */
package mail139.umcsdk.core;

import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * DES对称加密算法， 此类的作用是可以实现加密和解密，使用相同的密钥。
 */
public class DesCipher {
    private static String defaultKey = "1111";
    private Cipher encryptCipher = null;
    private Cipher decryptCipher = null;

    /**
     * 用指定的密钥构造一个DesCipher对象
     */
    public DesCipher(String key) throws Exception {
        // The key bytes come from the platform default charset, and makeKey fits them to DES's 8
        // bytes.
        Key desKey = makeKey(key.getBytes());
        encryptCipher = Cipher.getInstance("DES");
        encryptCipher.init(Cipher.ENCRYPT_MODE, desKey);
        decryptCipher = Cipher.getInstance("DES");
        decryptCipher.init(Cipher.DECRYPT_MODE, desKey);
    }

    public DesCipher() throws Exception {
        this(defaultKey);
    }

    /**
     * 加密
     */
    public byte[] encrypt(byte[] plainText) throws Exception {
        return encryptCipher.doFinal(plainText);
    }

    /**
     * 加密成16进制字符串
     */
    public String encryptHex(String plainText) throws Exception {
        return bytes2hex(encrypt(plainText.getBytes()));
    }

    /**
     * 解密
     */
    public byte[] decrypt(byte[] secretText) throws Exception {
        return decryptCipher.doFinal(secretText);
    }

    /**
     * 解密16进制字符串
     */
    public String decryptHex(String secretText) throws Exception {
        return new String(decrypt(hex2bytes(secretText)));
    }

    /**
     * Copies at most 8 bytes into a zero-filled buffer: a 5-byte key keeps its bytes followed by 3
     * zero bytes, and a 12-byte key loses its last 4.
     */
    private Key makeKey(byte[] keyByte) throws Exception {
        byte[] buf = new byte[8];

        for (int i = 0; i < keyByte.length && i < buf.length; i++) {
            buf[i] = keyByte[i];
        }

        return new SecretKeySpec(buf, "DES");
    }

    private static String bytes2hex(byte[] bytes) throws Exception {
        StringBuffer retString = new StringBuffer();
        int bytesLength = bytes.length;
        retString.ensureCapacity(bytesLength * 2);

        for (int i = 0; i < bytesLength; i++) {
            int temp;

            // Adds 256 until the signed byte is non-negative, so -1 becomes 255 and prints "ff".
            // Values below 16 get a leading "0", so 10 prints "0a".
            for (temp = bytes[i]; temp < 0; temp += 0x100) {
            }

            if (temp < 0x10)
                retString.append("0");

            retString.append(Integer.toString(temp, 16));
        }

        return retString.toString();
    }

    private static byte[] hex2bytes(String hex) throws Exception {
        byte[] bytes = hex.getBytes();
        int bytesLength = bytes.length;
        byte[] buf = new byte[bytesLength / 2];

        // Reads two characters per byte: "ff" parses to 255, which the cast stores as -1. An
        // odd-length string throws on its last, incomplete pair.
        for (int i = 0; i < bytesLength; i += 2) {
            String temp = new String(bytes, i, 2);
            buf[i / 2] = (byte) Integer.parseInt(temp, 16);
        }

        return buf;
    }

}

/*
 * Static crypto helpers: an HMAC-SHA256 over raw bytes, plus string encryption and decryption that
 * delegate to DesCipher. All three report failure by returning null instead of throwing, so
 * callers such as AccountStorage and SdkUtil receive null on any error.
 */
package mail139.umcsdk.core;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CryptoHelper {

	public CryptoHelper() {
		super();
	}

	public static byte[] hmacSha256(byte[] key, byte[] payload) {

		String type = "HmacSHA256";

		Mac mac = null;
		try {
			mac = Mac.getInstance(type);
			SecretKeySpec secret = new SecretKeySpec(key, type);
			mac.init(secret);
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
			return null;
		} catch (InvalidKeyException e) {
			e.printStackTrace();
			return null;
		}

		// Reached only when the Mac was created and initialised; both setup failures return null
		// above.
		return mac.doFinal(payload);
	}

	public static String decrypt(String key, String ciphertext) {
		String result = null;
		// Any exception, including one from the DesCipher constructor, is swallowed and leaves
		// null.
		try {
			DesCipher cipher = new DesCipher(key);
			result = cipher.decryptHex(ciphertext);
		} catch (Exception e) {
		}
		return result;
	}

	public static String encrypt(String key, String cleartext) {
		String result = null;
		try {
			DesCipher cipher = new DesCipher(key);
			result = cipher.encryptHex(cleartext);
		} catch (Exception e) {
		}
		return result;
	}

}

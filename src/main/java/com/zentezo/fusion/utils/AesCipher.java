/*
 * Derives AES-128 keys and encrypts or decrypts text with them. A key is the MD5 digest of
 * purpose:seed, which is 16 bytes, carried as Base64 text. The purposes sdk and omp give two
 * separate keys from one seed. encryptAes and decryptAes decode that text back into the AES key
 * and exchange UTF-8 text as Base64 ciphertext.
 */
package com.zentezo.fusion.utils;

import android.util.Base64;

import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES-128 keys derived from a seed (the app id, or the SDK's own seed), and AES text as Base64.
 * The gateway uses the same derivation for what it sends encrypted.
 */
public class AesCipher {
	private static final String TRANSFORMATION = "AES/ECB/PKCS5Padding";

	private static String makeKey(String purpose, String seed) {
		try {
			// MD5 yields 16 bytes, exactly the size of an AES-128 key. With seed "abc" the text
			// digested is "sdk:abc".
			byte[] key = MessageDigest.getInstance("MD5").digest((purpose + ":" + seed).getBytes("UTF-8"));
			// Base64.DEFAULT appends a line break, which Base64.decode ignores when the key is
			// read back.
			return Base64.encodeToString(key, Base64.DEFAULT);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The key for what the SDK keeps and sends. */
	public static String makeSdkKey(String seed) {
		return makeKey("sdk", seed);
	}

	/** The key for what the open platform sends to the app. */
	public static String makeOmpKey(String seed) {
		return makeKey("omp", seed);
	}

	private static Cipher cipher(int mode, String key) throws Exception {
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		// A key text that does not decode to 16, 24 or 32 bytes makes init throw, and each caller
		// turns that into its own failure.
		cipher.init(mode, new SecretKeySpec(Base64.decode(key, Base64.DEFAULT), "AES"));
		return cipher;
	}

	public static String encryptAes(String key, String data) {
		try {
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(data.getBytes("UTF-8")),
					Base64.DEFAULT);
		} catch (Exception e) {
			// Failures become unchecked, so callers need no try block but must expect
			// IllegalArgumentException.
			throw new IllegalArgumentException("cannot encrypt", e);
		}
	}

	/** The clear text, or "" when data is not AES text of this key. */
	public static String decryptAes(String key, String data) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.decode(data, Base64.DEFAULT)),
					"UTF-8");
		} catch (Exception e) {
			// A wrong key usually fails the padding check, so bad input gives "" rather than an
			// exception.
			return "";
		}
	}
}

/*
 * Computes an MD5 digest and formats it as lower-case hex, with a text overload that hashes the
 * UTF-8 bytes.
 */
package com.zentezo.fusion.utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 as 32 lower-case hex digits.
 */
public class Md5Hex {
	public static String md5Hex(String text) {
		try {
			return md5Hex(text.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// UTF-8 and MD5 are required on every Java platform, so these rethrows are not
			// expected to happen.
			throw new IllegalStateException(e);
		}
	}

	public static String md5Hex(byte[] data) {
		try {
			StringBuilder hex = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
				// Masking with 0xff maps each byte to 0 through 255, and %02x pads to two digits,
				// so byte 10 becomes "0a" and -1 becomes "ff".
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

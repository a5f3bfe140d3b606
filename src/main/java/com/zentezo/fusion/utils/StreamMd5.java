/*
 * Reads the whole stream into memory through Utils.toByteArray, then hashes the bytes with Md5Hex.
 */
package com.zentezo.fusion.utils;

import java.io.IOException;
import java.io.InputStream;

/**
 * The MD5 of a stream's content, or "" when it cannot be read.
 */
public class StreamMd5 {
	public static String streamToMd5(InputStream in) {
		try {
			return Md5Hex.md5Hex(Utils.toByteArray(in));
		} catch (IOException e) {
			return "";
		}
	}
}

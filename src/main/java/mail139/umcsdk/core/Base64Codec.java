package mail139.umcsdk.core;

import android.util.Base64;

/**
 * Base64 as bytes or text; flags as android.util.Base64's (2 is NO_WRAP).
 */
public class Base64Codec {
	public static byte[] encode(byte[] data, int flags) {
		return Base64.encode(data, flags);
	}

	public static String encodeToString(byte[] data, int flags) {
		return Base64.encodeToString(data, flags);
	}
}

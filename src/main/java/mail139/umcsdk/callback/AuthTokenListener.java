/*
 * Reports the signed identity values of a token request.
 */
package mail139.umcsdk.callback;

/**
 * Result of UMCSDK.getAuthToken: "000" with the signed values, "802" with nulls.
 */
public interface AuthTokenListener {
	void onAuthTokenResult(boolean success, String resultCode, String desc, String passId,
			String signature, String randomId, String time, String deviceId);
}
